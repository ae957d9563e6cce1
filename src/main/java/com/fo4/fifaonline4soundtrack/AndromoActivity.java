package com.fo4.fifaonline4soundtrack;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the layout through the setContentView() hook, owns the action
 * bar (title, Up to the parent screen) and tells the screen when ads and toolbar colours are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of an activity's parent screens is declared in this app, so Up can reach it.
	 */
	public static class ActivityReachability {
		public boolean isReachable(Activity activity, String style) {
			if(activity instanceof AndromoActivity) {
				return findParent((AndromoActivity)activity) != null;
			}
			return false;
		}
	}

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			if(!isFinishing()) {
				onDelayedAdLoad();
			}
		}
	};

	static String findParent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if(names != null) {
			for(String name : names) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch(PackageManager.NameNotFoundException e) {
					// not declared here, try the next one
				}
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			if(isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		handler.postDelayed(delayedAdLoad, 1000);
	}

	@Override
	protected void onPostCreate(Bundle state) {
		super.onPostCreate(state);
		// No palette is taken from artwork: the toolbar colour is the swatch, and its text colour
		// comes from the toolbar theme (-1).
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, findParent(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called a second after creation, when a late ad load may run; screens reload their ad here.
	 */
	public void onDelayedAdLoad() {
		// The base screen shows no ad of its own.
	}

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
