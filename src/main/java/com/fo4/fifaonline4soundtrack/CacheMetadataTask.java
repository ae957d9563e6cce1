/*
 * Reads a track's artist, album and year with MediaMetadataRetriever and wraps the result, or null
 * on failure, in a Runnable for whoever called fetch to run; the callback fires only when that
 * Runnable runs. Missing tags become empty strings, so a null result means only that the source
 * could not be read.
 */
package com.fo4.fifaonline4soundtrack;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from a remote (http or https) or local file; the callback gets null
 * when they cannot be read.
 */
public class CacheMetadataTask extends MetadataTask<String> {

	private final InfoCallback callback;

	public CacheMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Runnable fetch(String uri) {
		TrackInfo info = null;
		if(uri != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// http and https go through the overload that takes request headers, here none;
				// any other string is opened as a local file path.
				if(Playlist.isHttpUrl(uri)) {
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri);
				}
				info = readTags(retriever);
			} catch(RuntimeException e) {
				info = null;
			} finally {
				// Released on every path, including after a failed setDataSource.
				release(retriever);
			}
		}
		return deliver(callback, info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(Exception e) {
			// Nothing more to free.
		}
	}

	static Runnable deliver(final InfoCallback callback, final TrackInfo info) {
		return new Runnable() {
			@Override
			public void run() {
				callback.onTrackInfo(info);
			}
		};
	}

	private static String orEmpty(String value) {
		return (value != null ? value : "");
	}
}
