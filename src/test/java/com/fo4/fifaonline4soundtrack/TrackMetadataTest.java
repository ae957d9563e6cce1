/*
 * Covers two things. First, TrackMetadata.parse on status lines and on pages that are not status
 * lines. Second, StreamMetadataTask run against a loopback HttpServer. Each task test serves one
 * /7.html body, points the task at /stream on the same host and port, waits for the background
 * work, then idles the main looper so the listener callbacks run. The callbacks are recorded in
 * order as strings and compared: errors as "type:tag", empty metadata as "empty", metadata as
 * "metadata:" plus the title.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The /7.html status line: parsing, and what StreamMetadataTask reports for each kind of page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

	// --- parse ---

	@Test
	public void parsesTheStatusLineInsideTheBody() {
		// Fields run current, status, peak, max, unique, bitrate, then title. Everything after the
		// sixth comma is the title, so "Artist - Song, Part 2" keeps its own comma.
		TrackMetadata m = TrackMetadata.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
		assertNotNull(m);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(40, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song, Part 2", m.getSongTitle());
	}

	@Test
	public void parsesABareLine() {
		// A trailing sixth comma with nothing after it gives an empty title, not null, and the
		// newline is not kept.
		TrackMetadata m = TrackMetadata.parse("0,0,0,32,0,64,\n");
		assertNotNull(m);
		assertEquals(64, m.bitrate);
		assertEquals("", m.getSongTitle());
	}

	@Test
	public void rejectsTooFewFields() {
		// Six numbers with no sixth comma and no title field are rejected.
		assertNull(TrackMetadata.parse("<body>1,1,1,1,1,128</body>"));
	}

	@Test
	public void rejectsNonNumericFields() {
		// One non-numeric field rejects the whole line instead of being defaulted.
		assertNull(TrackMetadata.parse("<body>1,1,x,1,1,128,Song</body>"));
	}

	@Test
	public void rejectsAnOrdinaryHtmlPage() {
		assertNull(TrackMetadata.parse("<html><body><h1>Not Found</h1></body></html>"));
	}

	// --- StreamMetadataTask ---

	private HttpServer server;
	private final List<String> events = new ArrayList<>();
	private final MetadataFetcher.LoadListener listener = new MetadataFetcher.LoadListener() {
		@Override
		public void onTrackMetadata(TrackMetadata m) {
			// Compares by identity, so this relies on TrackMetadata.empty() returning the same
			// instance each time.
			events.add(m == TrackMetadata.empty() ? "empty" : "metadata:" + m.getSongTitle());
		}

		@Override
		public void onLoadError(String tag, int type) {
			events.add(type + ":" + tag);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * A context may be added after start; each test registers /7.html once with its own code and
	 * body.
	 */
	private void serve(int code, String body) {
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, so Content-Length matches what is
			// written even for non-ASCII bodies.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private String fetch(String streamUrl) throws Exception {
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(streamUrl);
		// Waits for doInBackground with a limit, so a hung request fails after 15 seconds instead
		// of blocking the run; the results are then posted to the main looper, which is idled
		// next.
		task.get(15, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(" ", events);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void aStatusPageGivesItsMetadata() throws Exception {
		serve(200, "<html><body>1,1,2,50,1,128,Live Song</body></html>");
		assertEquals("metadata:Live Song", fetch(streamUrl()));
	}

	@Test
	public void anotherPageReportsMinusOneThenEmptyMetadata() throws Exception {
		serve(200, "<html><body>hello</body></html>");
		String url = streamUrl();
		// A page without a status line gives the error callback first, tagged with the stream URL
		// as passed, and then empty metadata.
		assertEquals("-1:" + url + " empty", fetch(url));
	}

	@Test
	public void anHttpErrorReportsMinusThreeThenEmptyMetadata() throws Exception {
		serve(404, "missing");
		String url = streamUrl();
		// An HTTP error status gives -3, against -1 for a page that parses to nothing, and is
		// likewise followed by empty metadata.
		assertEquals("-3:" + url + " empty", fetch(url));
	}

	@Test
	public void aCancelledTaskReportsNothing() throws Exception {
		serve(200, "<body>1,1,2,50,1,128,Live Song</body>");
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(streamUrl());
		// Cancels at once, possibly while the request is already running; true lets the background
		// thread be interrupted.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives the background thread time to end, and the second idle flushes anything
		// it posted, so an empty list means no callback at all, not only no callback yet.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, events.size());
	}
}
