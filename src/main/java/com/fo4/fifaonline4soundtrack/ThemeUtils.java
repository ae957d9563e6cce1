/*
 * Looks up attributes in a context's theme and turns them into colours or resource ids;
 * getTextColor and getInactiveColor build on resolveColor and on the disabledAlpha attribute.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes to colours and resources.
 */
public final class ThemeUtils {
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// An attribute that points at a resource is read through getColor; an inline colour is
		// held in data, and an attribute the theme lacks leaves data at 0.
		if(value.resourceId != 0) {
			return context.getResources().getColor(value.resourceId);
		}
		return value.data;
	}

	/**
	 * The resource an attribute points at, 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context applyTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of a (themed) context.
	 */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour dimmed to the theme's disabled alpha, for indicators that are off.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedValue value = new TypedValue();
		// Used when the theme sets no disabledAlpha.
		float alpha = 0.38f;
		if(context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
			alpha = value.getFloat();
		}
		// Only the alpha is scaled: an opaque colour (alpha 255) at 0.38 gets alpha round(96.9) =
		// 97, with red, green and blue unchanged.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
