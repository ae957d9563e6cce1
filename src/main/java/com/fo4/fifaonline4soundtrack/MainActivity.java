/*
 * Shows a plain list of screen titles and starts the matching screen when one is tapped. onCreate
 * turns each string id in TITLES into text and hands the texts to an ArrayAdapter on a ListView
 * built in code. It also registers the activity as the click listener. onItemClick then uses the
 * tapped position as an index into SCREENS.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the titles of the audio screens; a tap opens one. It is the parent screen
 * named in R.array.activity_000_classes, so Up from a screen returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Runs parallel to TITLES: the class at a position is the screen opened for the title at that
	 * position, so both arrays must keep the same length and order.
	 */
	static final Class<?>[] SCREENS = {
		Audio360317.class,
		Audio360319.class,
		Audio360321.class,
		Audio360322.class,
		Audio360324.class,
		Audio360326.class,
		Audio360328.class,
		Audio360330.class,
		Audio360332.class,
		Audio360334.class,
		Audio360340.class,
	};

	static final int[] TITLES = {
		R.string.Audio360317_activity_title,
		R.string.Audio360319_activity_title,
		R.string.Audio360321_activity_title,
		R.string.Audio360322_activity_title,
		R.string.Audio360324_activity_title,
		R.string.Audio360326_activity_title,
		R.string.Audio360328_activity_title,
		R.string.Audio360330_activity_title,
		R.string.Audio360332_activity_title,
		R.string.Audio360334_activity_title,
		R.string.Audio360340_activity_title,
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		String[] titles = new String[TITLES.length];
		for(int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the adapter built from TITLES, so it stays within SCREENS only
		// while the two arrays have equal length.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
