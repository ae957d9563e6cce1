/*
 * Describes one playlist track and carries it between components as a Parcelable, so the Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them. Playback code
 * compares items with isSameAs or areSame, which match on type, uri and title and ignore album,
 * artist, year and description.
 */
package com.fo4.fifaonline4soundtrack;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or an .m3u list to expand.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * Maps the names used in the track_types arrays; an unknown or null name is an asset.
		 */
		public static Type fromName(String name) {
			if(name != null) {
				// Trimmed and lower-cased with Locale.US, so " Remote " and "REMOTE" both map to
				// REMOTE whatever the device locale.
				String key = name.trim().toLowerCase(java.util.Locale.US);
				if("remote".equals(key)) {
					return REMOTE;
				} else if("live".equals(key)) {
					return LIVE;
				} else if("playlist".equals(key)) {
					return PLAYLIST;
				}
			}
			return ASSET;
		}
	}

	/**
	 * Shared sentinel compared by identity; its empty strings play no part in matching.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, the same default that fromName gives an unknown name.
		this.type = (type != null ? type : Type.ASSET);
		this.album = "";
		this.artist = "";
		this.year = "";
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		// Reads back the ordinal that writeToParcel wrote, so both sides must use the same order
		// of Type constants.
		type = Type.values()[in.readInt()];
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** The "no item" value; it is never the same as a real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** A remote file or live stream, whose uri can be shared as a link. */
	public boolean hasLink() {
		return type == Type.REMOTE || type == Type.LIVE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.REMOTE;
	}

	public boolean isSameAs(AudioItem other) {
		if(other == null) {
			return false;
		}
		// A real item with empty uri and title and type ASSET still differs from EMPTY, because
		// the sentinel only matches itself.
		if(this == EMPTY || other == EMPTY) {
			return this == other;
		}
		return type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		if(a == null || b == null) {
			// Two nulls count as the same; a null and an item do not.
			return a == b;
		}
		return a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return (a == null ? b == null : a.equals(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		// A null type is written as ASSET's ordinal, so the reader always gets a valid index.
		dest.writeInt((type != null ? type : Type.ASSET).ordinal());
	}

	@Override
	public String toString() {
		return type + ":" + uri;
	}
}
