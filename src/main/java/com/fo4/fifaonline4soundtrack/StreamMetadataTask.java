/*
 * Turns a stream url into its status page url, downloads roughly the first 64 KiB and parses them
 * with TrackMetadata.parse. fetch does the network work and returns a Runnable; the listener is
 * called only when that Runnable runs, with either the metadata or an error code followed by the
 * empty metadata. download stops early when the task is cancelled, and decodes what it has with
 * the charset named in the response header.
 */
package com.fo4.fifaonline4soundtrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches a live stream's Shoutcast status page (scheme://host:port/7.html) and reports it to the
 * listener: the parsed metadata, or the stream url with -1 (not a status page) or -3 (HTTP or IO
 * failure) followed by TrackMetadata.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 64 * 1024;

	private final MetadataFetcher.LoadListener listener;

	public StreamMetadataTask(MetadataFetcher.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Runnable fetch(final String streamUrl) {
		int error;
		try {
			String page = download(statusPageUrl(streamUrl));
			final TrackMetadata metadata = TrackMetadata.parse(page);
			if(metadata != null) {
				return new Runnable() {
					@Override
					public void run() {
						listener.onTrackMetadata(metadata);
					}
				};
			}
			// A page was read but did not parse as a status line.
			error = -1;
		} catch(IOException e) {
			error = -3;
		} catch(RuntimeException e) {
			// A malformed url (no host) or a security refusal counts as a failed request.
			error = -3;
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final int type = error;
		return new Runnable() {
			@Override
			public void run() {
				listener.onLoadError(streamUrl, type);
				// The error is always followed by TrackMetadata.empty(), so the listener gets a
				// metadata call on every path.
				listener.onTrackMetadata(TrackMetadata.empty());
			}
		};
	}

	static URL statusPageUrl(String streamUrl) throws IOException {
		if(streamUrl == null) {
			throw new IOException("No stream url");
		}
		URL stream = new URL(streamUrl);
		if(stream.getHost() == null || stream.getHost().length() == 0) {
			throw new IOException("No host in " + streamUrl);
		}
		// Keeps scheme, host and port and replaces path and query: a stream on port 8000 at
		// /live?x becomes the same host and port with /7.html. getPort gives -1 when no port is
		// set, which the URL constructor treats as the scheme's default port.
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	private String download(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = conn.getResponseCode();
			// Only 200 counts; any other code, including other 2xx codes, becomes an IOException
			// and error -3.
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// The cap is checked before each read, so the page can exceed 64 KiB by less than
				// one 4096-byte buffer; on cancellation the bytes read so far are decoded.
				while(out.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return new String(out.toByteArray(), charsetOf(conn.getContentType()));
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static Charset charsetOf(String contentType) {
		if(contentType != null) {
			for(String part : contentType.split(";")) {
				part = part.trim();
				if(part.toLowerCase(Locale.US).startsWith("charset=")) {
					try {
						// substring(8) skips charset= and quotes are removed, so
						// charset="ISO-8859-1" gives ISO-8859-1; an unknown or illegal name breaks
						// out to UTF-8.
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch(RuntimeException e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
