/*
 * Drives the app through an AppHost, the way a user would. It opens MainActivity, prints each
 * entry of its root ListView, and checks there is one per MainActivity.SCREENS. When the screen
 * property names one of those classes by simple name, it clicks that row, opens whatever activity
 * the launcher started through the same host, and prints that screen's action bar title and the
 * titles from its PlaylistAdapter. Last, it lays out the shown window at 480x800 and renders it to
 * a PNG, under native graphics so the Canvas draws real pixels.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: `mvn -q test -Dtest=StartApp [-Dscreen=Audio3603NN]`. Prints the
 * launcher's titles; with -Dscreen opens that screen from the launcher and prints its title and
 * tracks. The window last shown is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		ActivityController<MainActivity> launcher = host.open(MainActivity.class, new Intent(host.app, MainActivity.class));
		// Assumes the launcher's content view holds the ListView as its first child.
		ListView list = (ListView)((ViewGroup)launcher.get().findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher:");
		for(int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// Equal counts mean a list position is also an index into SCREENS, which the lookup below
		// relies on.
		assertEquals(MainActivity.SCREENS.length, list.getCount());
		Activity shown = launcher.get();
		String screen = System.getProperty("screen", "");
		if(screen.length() > 0) {
			int position = -1;
			// No break, so if two classes shared a simple name the last one would win.
			for(int i = 0; i < MainActivity.SCREENS.length; i++) {
				if(MainActivity.SCREENS[i].getSimpleName().equals(screen)) {
					position = i;
				}
			}
			if(position < 0) {
				throw new AssertionError("no screen " + screen + " in the launcher");
			}
			list.performItemClick(list.getChildAt(position), position, position);
			// Robolectric records activity starts rather than running them, so the intent the
			// click produced is taken from the shadow and opened by hand.
			Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
			shown = host.open(screenClass, intent).get();
			System.out.println("Screen: " + ((AppCompatActivity)shown).getSupportActionBar().getTitle());
			PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)shown.findViewById(R.id.recycler)).getAdapter();
			for(int i = 0; i < adapter.getItemCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + ((AudioItem)adapter.getItem(i)).title);
			}
		}
		// Without the screen property this is still the launcher, so the PNG shows whichever
		// window was opened last.
		View root = shown.getWindow().getDecorView();
		// Nothing lays out the view tree here, so it is measured and laid out at a fixed 480x800
		// before drawing; without this the views could have zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, so it resolves against the working directory, which must contain
		// target.
		try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}
}
