/*
 * Checks that AspectRatioImageView measures from its drawable's shape when its parentId names no
 * ancestor of the view.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void anAncestorIdThatNoAncestorCarriesLeavesTheSizeUncapped() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sets flags 1, a width ratio of 0.5 and a parent id that no view above this one carries.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ariv_flags, "1")
				.addAttribute(R.attr.ariv_parentId, "@id/recycler")
				.addAttribute(R.attr.ariv_widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The width is exactly 300 and the height may go up to 1000.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// The 200 by 100 bitmap is 2:1, so a width of 300 gives 300 × 100 / 200 = 150 high, with
		// no cap from an ancestor.
		assertEquals(150, view.getMeasuredHeight());
	}
}
