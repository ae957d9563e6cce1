/*
 * Unit tests of Playlist, its PlaylistExpander builder, PlaylistLoader and AudioItem. They cover
 * saving and loading JSON through the app's private files, the Parcel round trip, how next and
 * previous move the current index under each repeat mode and advance reason, and how shuffling
 * changes the order of play without moving any position. They also cover how .m3u entries, read
 * from a string, from the assets or from a local HTTP server, expand into tracks. Most lists are
 * built with the two-argument expander constructor, which takes an id and a path and needs no
 * Context.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of Playlist: JSON round trip, advance and shuffle, .m3u expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String PATH = "Audio360317/playlist_827744_417767_360317";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * File names "track0.wav" and so on serve as both uris and titles, with null descriptions and
	 * types. The shuffle tests pass a null repeatMode and leave the mode to the expander.
	 */
	private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
		String[] files = new String[count];
		for(int i = 0; i < count; i++) {
			files[i] = "track" + i + ".wav";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", PATH);
		expander.repeatMode = repeatMode;
		return expander.addTracks(files, files, null, null).build();
	}

	/**
	 * Collects uris by position, not by order of play, so two lists compare equal here even when
	 * their shuffled orders differ.
	 */
	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for(int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	// --- JSON round trip ---

	@Test
	public void saveThenLoadGivesTheSamePlaylist() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.example.Screen", PATH);
		expander.description = "desc";
		expander.author = "me";
		expander.version = 3;
		expander.createdAt = 1234L;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.addTracks(
				new String[] { "a.wav", "http://h/b.mp3", "http://h:8000/live" },
				new String[] { "A", "B", "Live" },
				new String[] { "da", "db", "dl" },
				new String[] { "asset", "remote", "live" }).build();
		saved.getItem(1).artist = "Artist";
		saved.getItem(1).year = "1999";
		// The current index is part of what is saved and must come back as 2.
		saved.setCurrentIndex(2);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
		saver.save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round.json");
		Playlist loaded = loader.createPlaylist(context);

		assertFalse(loader.hasFailed());
		// savedAt is set when the file is written and read back from it, so loader and saver must
		// agree.
		assertEquals(saver.savedAt, loader.savedAt);
		assertEquals("com.example.Screen", loaded.id);
		// name and audioFolder both come back as the expander's path.
		assertEquals(PATH, loaded.name);
		assertEquals(PATH, loaded.audioFolder);
		assertEquals("desc", loaded.description);
		assertEquals("me", loaded.author);
		assertEquals(3, loaded.version);
		assertEquals(1234L, loaded.createdAt);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		// matchesOrder compares the order of play, and isSameAs compares each item. Description,
		// artist and year are checked separately, and artist and year were set after build, so
		// later edits to items are saved too.
		assertTrue(loaded.matchesOrder(saved));
		for(int i = 0; i < saved.size(); i++) {
			assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals("1999", loaded.getItem(1).year);
	}

	@Test
	public void loadingAMissingFileThrowsFileNotFound() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// A file that was never written raises FileNotFoundException and marks the loader
			// failed.
			loader.load(context, "missing.json");
			fail();
		} catch(FileNotFoundException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void loadingBadJsonThrowsIOException() throws IOException {
		// Malformed JSON must raise a plain IOException. The FileNotFoundException catch has to
		// come first because it is a subclass, and here it would mean the file was not found at
		// all.
		try(OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "bad.json");
			fail();
		} catch(FileNotFoundException e) {
			fail();
		} catch(IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void aCancelledLoaderLoadsNothing() throws IOException {
		new Playlist.PlaylistLoader(tracks(2, null)).save(context, "cancel.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Cancelled before load starts, the loader reads nothing and throws nothing, and
		// createPlaylist gives null.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(context, "cancel.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.createPlaylist(context));
	}

	@Test
	public void anAudioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://h/x.mp3", "X", "dx", AudioItem.Type.REMOTE);
		item.artist = "Ar";
		item.album = "Al";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before reading; without that, createFromParcel would
		// start at the end of the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.isSameAs(item));
		// The four fields are joined with "|" so a single assert shows which of them differs.
		assertEquals("dx|Ar|Al|2001", copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year);
	}

	// --- advance ---

	@Test
	public void nextMovesOnAndStopsAtTheEndWithoutRepeat() {
		Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		// From index 1, a manual next gives item 2. A completion at the last track with repeat off
		// returns null and leaves the index at 2.
		assertSame(playlist.getItem(2), playlist.next(Playlist.AdvanceReason.MANUAL));
		assertNull(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextWrapsToTheFirstTrackWithRepeatAll() {
		Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// With repeat all, completing the last track (index 2) wraps to item 0.
		assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysACompletedTrackButNotASkippedOne() {
		Playlist playlist = tracks(3, Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// With repeat one, a completion replays index 1, while a manual next still moves on to 2.
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void withNoCurrentTrackBothDirectionsStartAtTheFirst() {
		Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
		// A fresh list has no current track, so next gives item 0. setCurrentIndex(-1) clears the
		// current track again, and previous also starts at item 0.
		assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.setCurrentIndex(-1);
		assertSame(playlist.getItem(0), playlist.previous());
	}

	@Test
	public void previousStaysAtTheFirstTrackWithoutRepeatAndWrapsWithRepeatAll() {
		Playlist playlist = tracks(3, Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// Under ONE_TRACK, previous moves from 1 to 0 and then stays at 0. Once the mode is
		// ALL_TRACKS, previous from 0 wraps to the last item, 2.
		playlist.previous();
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertSame(playlist.getItem(2), playlist.previous());
	}

	// --- shuffle ---

	/** The positions that next() visits until it returns null, or count of them. */
	private static List<Integer> playedByNext(Playlist playlist, int count) {
		List<Integer> played = new ArrayList<>();
		// With repeat all, next never returns null, so count is what bounds the loop.
		while(played.size() < count && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
			played.add(playlist.getCurrentIndex());
		}
		return played;
	}

	private static List<Integer> positions(int from, int to) {
		List<Integer> positions = new ArrayList<>();
		for(int i = from; i < to; i++) {
			positions.add(i);
		}
		return positions;
	}

	@Test
	public void shuffleKeepsPositionsAndPlaysEveryTrackOnceFromThePickedOne() {
		// Thirty tracks make it all but impossible for a shuffle to leave the order of play
		// unchanged, so the matchesOrder check below is not flaky.
		Playlist playlist = tracks(30, null);
		Playlist original = tracks(30, null);
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling keeps index 7 current and every uri at its position; only the order of play
		// differs from the original.
		assertEquals(7, playlist.getCurrentIndex());
		assertEquals(uris(original), uris(playlist));
		assertFalse(playlist.matchesOrder(original));
		// A track picked part way through starts the order again.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		playlist.setCurrentIndex(12);
		List<Integer> played = playedByNext(playlist, 30);
		assertEquals(29, played.size());
		played.add(12);
		Collections.sort(played);
		assertEquals(positions(0, 30), played);
	}

	@Test
	public void shuffledOrderWrapsWithRepeatAllGoesBackAndEndsWithSequential() {
		Playlist playlist = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		// Starting at 3 with repeat all, 30 nexts visit the other 29 positions and then wrap back
		// to 3 as the 30th, at index 29. Two previous steps from there land on played[27].
		List<Integer> played = playedByNext(playlist, 30);
		assertEquals(Integer.valueOf(3), played.get(29));
		playlist.previous();
		playlist.previous();
		assertEquals(played.get(27).intValue(), playlist.getCurrentIndex());
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(0);
		// In sequential mode, 29 nexts from 0 visit 1 through 29 in order.
		assertEquals(positions(1, 30), playedByNext(playlist, 29));
	}

	@Test
	public void buildShufflesTheOrderOfPlayInShuffleMode() {
		String[] files = new String[30];
		for(int i = 0; i < files.length; i++) {
			files[i] = "t" + i + ".wav";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", PATH);
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// In shuffle mode, build shuffles the order of play; titles are null here, and positions
		// still match the sequential build.
		Playlist shuffled = expander.addTracks(files, null, null, null).build();
		Playlist sequential = new Playlist.PlaylistExpander("id", PATH).addTracks(files, null, null, null).build();
		assertEquals(uris(sequential), uris(shuffled));
		assertFalse(shuffled.matchesOrder(sequential));
	}

	// --- .m3u expansion ---

	@Test
	public void m3uLinesBecomeTracksTitledByExtinfOrFileName() {
		// The header, blank and comment lines are skipped. The EXTINF title is everything after
		// the first comma, so later commas are kept. Without EXTINF, the title is the last path
		// segment with the query dropped, giving "two.mp3". A relative path becomes ASSET, an
		// https URL becomes REMOTE, and the description is empty rather than null.
		List<AudioItem> items = Playlist.PlaylistExpander.parseM3u(
				"#EXTM3U\n\n#EXTINF:12,First, with comma\nsub/one.wav\n# comment\nhttps://host/dir/two.mp3?x=1\n");
		assertEquals(2, items.size());
		assertEquals("sub/one.wav", items.get(0).uri);
		assertEquals("First, with comma", items.get(0).title);
		assertEquals(AudioItem.Type.ASSET, items.get(0).type);
		assertEquals("two.mp3", items.get(1).title);
		assertEquals(AudioItem.Type.REMOTE, items.get(1).type);
		assertEquals("", items.get(1).description);
	}

	@Test
	public void theScreensPlaylistEntryIsExpandedFromAssets() throws IOException {
		// The screen's types and files arrays must together contain an entry that can be expanded.
		assertTrue(Playlist.isExpandable(context, R.array.Audio360317_track_types, R.array.Audio360317_track_files));
		// As in the app: the activity makes an expander with its Context, and the manager's
		// expander, made without one, opens the .m3u through the Context remembered then.
		new Playlist.PlaylistExpander(context);
		String[] types = context.getResources().getStringArray(R.array.Audio360317_track_types);
		Playlist expanded = new Playlist.PlaylistExpander("id", PATH).addTracks(
				context.getResources().getStringArray(R.array.Audio360317_track_files),
				context.getResources().getStringArray(R.array.Audio360317_track_titles),
				context.getResources().getStringArray(R.array.Audio360317_track_descriptions),
				types).build();
		// Each entry expands into one or more tracks, so the size is at least the entry count. No
		// PLAYLIST item may remain, and every asset must open under audioFolder and yield at least
		// one byte.
		assertNotNull(expanded);
		assertTrue(expanded.size() >= types.length);
		for(int i = 0; i < expanded.size(); i++) {
			AudioItem item = expanded.getItem(i);
			assertFalse(item.type == AudioItem.Type.PLAYLIST);
			if(item.isAsset()) {
				try(InputStream in = context.getAssets().open(expanded.audioFolder + "/" + item.uri)) {
					assertTrue(in.read() >= 0);
				}
			}
		}
	}

	@Test
	public void anM3uAtAUrlIsExpanded() throws IOException {
		// Binds loopback port 0 so the system picks a free port; the .m3u body holds one titled
		// http track and one relative file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTINF:5,Remote one\nhttp://127.0.0.1/a.mp3\nlocal.wav\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			Playlist playlist = new Playlist.PlaylistExpander("id", PATH).addTracks(
					new String[] { "first.wav", url }, null, null, new String[] { "asset", "playlist" }).build();
			assertEquals(3, playlist.size());
			assertEquals("Remote one", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).isRemote());
			assertTrue(playlist.getItem(2).isAsset());
		} finally {
			// Stopped in finally so a failing assert does not leave the server bound.
			server.stop(0);
		}
	}

	@Test
	public void anUnreadableM3uMakesBuildFail() {
		// The Context remembered here makes the expander look for the .m3u among the assets, where
		// it is absent. build then returns null, and isCancelled stays false, which tells a
		// failure apart from a cancel.
		new Playlist.PlaylistExpander(context);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", PATH)
				.addTracks(new String[] { "no_such_list.m3u" }, null, null, new String[] { "playlist" });
		assertNull(expander.build());
		assertFalse(expander.isCancelled());
	}

	@Test
	public void aCancelledExpanderBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", PATH)
				.addTracks(new String[] { "a.wav" }, null, null, null);
		// addTracks leaves the expander queued; cancelling before build makes build return null
		// and marks the expander cancelled.
		assertTrue(expander.isQueued());
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}
}
