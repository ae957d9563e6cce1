package com.fo4.fifaonline4soundtrack;

import android.content.Context;

/**
 * Resolves the application's name, used where a share text has nothing else to say.
 */
public final class AppNameResolver {
	/**
	 * The string resource id of the application's label (0 when the label is not a resource).
	 */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int labelRes) {
		if(labelRes > 0) {
			return context.getString(labelRes);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
