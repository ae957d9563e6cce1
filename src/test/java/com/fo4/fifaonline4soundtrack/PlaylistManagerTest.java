/*
 * Runs once per screen class listed in MainActivity.SCREENS, identified by its simple name. The
 * manager class, its actions, the resource arrays and the preference file are all reached by names
 * built from that screen name. The test first sends a PLAY that the service cannot satisfy because
 * the list is not saved yet. It then plays the screen's part: it installs an empty playlist in the
 * manager and starts EXPAND. The pending PLAY may only go ahead once host.settle has let the
 * manager expand the list and hand it back.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each screen's playlist manager driven by the intents its screen sends, with AppHost standing in
 * for the system.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.fo4.fifaonline4soundtrack.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for(Class<?> screen : MainActivity.SCREENS) {
			screens.add(new Object[] {screen.getSimpleName()});
		}
		return screens;
	}

	private final String name;
	private final AppHost host = new AppHost();

	public PlaylistManagerTest(String name) {
		this.name = name;
	}

	private Intent action(String action) throws ClassNotFoundException {
		// For name "Audio360317" this gives the action
		// "com.fo4.fifaonline4soundtrack.Audio360317.PlaylistManager.action.<action>", aimed at
		// class Audio360317_PlaylistManager. Class.forName throws if a screen has no manager class
		// under that name.
		return new Intent(PACKAGE + name + ".PlaylistManager.action." + action, null, host.app, Class.forName(PACKAGE + name + "_PlaylistManager"));
	}

	private int array(String suffix) {
		// Resolves, for example, "Audio360317_track_files" to its array resource id by name;
		// getIdentifier returns 0 when no such array exists.
		return host.app.getResources().getIdentifier(name + "_track_" + suffix, "array", host.app.getPackageName());
	}

	/** The manager's static setter for the playlist it expands, as the screen calls it. */
	private void setManagerPlaylist(Playlist playlist) throws Exception {
		// The setter's name differs between managers, so it is found by shape: the first static
		// method whose name starts with "set" and which takes exactly one Playlist. setAccessible
		// allows it to be non-public.
		for(Method method : Class.forName(PACKAGE + name + "_PlaylistManager").getDeclaredMethods()) {
			if(Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set") && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class) {
				method.setAccessible(true);
				method.invoke(null, playlist);
				return;
			}
		}
		throw new AssertionError("no playlist setter");
	}

	@Test
	public void aPlayWaitingForTheListPlaysAnAddedTrackOnceExpanded() throws Exception {
		// A PLAY for this screen's third track, from outside the screen: the service asks the
		// manager to load the saved list, which does not exist yet.
		String id = PACKAGE + name;
		// The file name follows the "<name>_playlist.json" pattern that ScreenJobsTest also saves
		// under, and no such file exists yet.
		Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", name + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		host.audio.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		host.settle();
		assertTrue(host.audio.isStopped());

		// As the screen does then: an empty list with the screen's id, expanded from its arrays;
		// the third track comes from the .m3u entry.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// For "Audio360317", the substring after "Audio" is "360317", which gives the same folder
		// as FOLDER in AudioServiceTest.
		expander.path = name + "/playlist_827744_417767_" + name.substring("Audio".length());
		expander.id = id;
		setManagerPlaylist(expander.build());
		host.app.startService(action("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", array("files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")));
		host.settle();

		// The manager records its progress in the STATUS key of a private preference file named
		// "<package><name>.PlaylistManager"; after expansion it must read EXPANDED.
		assertEquals(PlaylistStatus.EXPANDED.name(), host.app.getSharedPreferences(PACKAGE + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", ""));
		assertTrue(host.audio.isPlaying());
		// The expanded list has three tracks, so the remembered index 2 exists and is the one
		// playing.
		assertEquals(3, host.audio.getPlaylist().size());
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
	}
}
