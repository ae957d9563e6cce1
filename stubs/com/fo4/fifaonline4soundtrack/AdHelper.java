// Stand-in for the ad service: the ad network's SDK can't be had here, so this loads no ad.
package com.fo4.fifaonline4soundtrack;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	/**
	 * Would load a banner into the layout; with no ad network the layout stays hidden.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if(adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Would refresh the ads when a screen comes back; there is nothing to refresh.
	 */
	public static void reset() {
	}
}
