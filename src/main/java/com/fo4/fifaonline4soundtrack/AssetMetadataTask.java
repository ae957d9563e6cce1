package com.fo4.fifaonline4soundtrack;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from an asset file; the callback gets null when they cannot be read.
 * The file descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Runnable fetch(AssetFileDescriptor afd) {
		TrackInfo info = null;
		if(afd != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				info = CacheMetadataTask.readTags(retriever);
			} catch(RuntimeException e) {
				info = null;
			} finally {
				CacheMetadataTask.release(retriever);
				try {
					afd.close();
				} catch(Exception e) {
					// Already closed.
				}
			}
		}
		return CacheMetadataTask.deliver(callback, info);
	}
}
