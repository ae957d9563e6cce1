/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads a flag
 * set, an optional ancestor id and two ratios from XML attributes into final fields. onMeasure
 * takes the offered size minus padding and may cap it to a fraction of a matching ancestor's size.
 * It then passes EXACTLY specs that follow the drawable's intrinsic aspect ratio to
 * ImageView.onMeasure.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * When both flags are set, the image is scaled to fit inside both the width and the height
	 * bounds.
	 */
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * -1 means there is no ancestor cap.
	 */
	private final int parentViewId;
	/**
	 * Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs,
		    int defStyle) {
        super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// attribute 0 is a flag set: bit 1 drives by width, bit 2 drives by height
		widthDriven = (typedArray.getInt(
			R.styleable.AspectRatioImageView_ariv_flags,
			0
		) & 0x01) == 1;
		heightDriven = (typedArray.getInt(
			R.styleable.AspectRatioImageView_ariv_flags,
			0
		) & 0x02) == 2;
		parentViewId = typedArray.getResourceId(
			R.styleable.AspectRatioImageView_ariv_parentId,
			-1
		);
		widthRatio = (double) typedArray.getFloat(
			R.styleable.AspectRatioImageView_ariv_widthRatio,
			1.0f
		);
		heightRatio = (double) typedArray.getFloat(
			R.styleable.AspectRatioImageView_ariv_heightRatio,
			1.0f
		);
		typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// This is the content size left after padding, and the drawable is fitted into it.
		double maxImageWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double maxImageHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

		// clamp the available size to a fraction of the configured ancestor view
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up from the parent and stops at the first ancestor with the matching id; with
			// no match up to the window's root view, no cap applies.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				final View view = (View) parent;
				if (view.getId() == parentViewId) {
					final ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A fixed positive layout width is used as it is; MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) fall back to the ancestor's last measured width.
						// Example: lp.width 1000, widthRatio 0.5 and padding 20 give a cap of 480.
						final double parentWidth = lp.width > 0 ?
								(double) lp.width :
								(double) view.getMeasuredWidth();
						final double parentHeight = lp.height > 0 ?
								(double) lp.height :
								(double) view.getMeasuredHeight();
						final double sizeRatioWidth = parentWidth * widthRatio - paddingWidth;
						final double sizeRatioHeight = parentHeight * heightRatio - paddingHeight;
						// The cap can only shrink the available size, and a non-positive cap is
						// ignored.
						if (sizeRatioWidth > 0 && maxImageWidth > sizeRatioWidth) {
							maxImageWidth = sizeRatioWidth;
						}
						if (sizeRatioHeight > 0 && maxImageHeight > sizeRatioHeight) {
							maxImageHeight = sizeRatioHeight;
						}
					}
					break;
				}
			}
		}

    	Drawable drawable = getDrawable();

    	if (drawable != null) {
    		if (widthDriven && heightDriven) {
    			double intrinsicWidth = (double) drawable.getIntrinsicWidth();
    			double intrinsicHeight = (double) drawable.getIntrinsicHeight();
    			if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
    				// The smaller of the two scales keeps both sides within bounds. Example: a
    				// 200x100 drawable with 400x400 available gives scale min(2, 4) = 2, so
    				// 400x200 plus padding.
    				final double scale = Math.min(
						Math.abs(maxImageWidth / intrinsicWidth),
						Math.abs(maxImageHeight / intrinsicHeight)
					);
    				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicWidth * scale) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicHeight * scale) + paddingHeight, MeasureSpec.EXACTLY));
    			} else {
    				// Drawables without an intrinsic size, which report -1, use the default
    				// measurement.
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else if (widthDriven) {
    			double intrinsicWidth = (double) drawable.getIntrinsicWidth();
    			if (intrinsicWidth > 0.0) {
    				// The width spec is kept and the height follows from it. Example: 300
    				// available width with a 200x100 drawable gives (int)(0.5 + 150) = 150 plus
    				// vertical padding.
    				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxImageWidth * (double) drawable.getIntrinsicHeight() / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else if (heightDriven) {
    			double intrinsicHeight = (double) drawable.getIntrinsicHeight();
    			if (intrinsicHeight > 0.0) {
    				// This mirrors the width-driven case: the width is derived from the available
    				// height and the drawable's proportions.
    				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxImageHeight * (double) drawable.getIntrinsicWidth() / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else {
    			// With no flags set, the view measures like a plain ImageView.
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }

}
