package com.mivorio.dev230101.app298726;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in saved state and in intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * ASSET is a file in the app's assets, REMOTE_FILE a file on a server, LIVE_STREAM an endless
	 * stream and M3U a remote list that expanding a playlist replaces by its entries.
	 */
	public enum Type {
		ASSET, REMOTE_FILE, LIVE_STREAM, M3U;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a type name of the track types array: asset, remote, stream or m3u.
		 */
		static Type fromName(String name) {
			if ("remote".equals(name)) {
				return REMOTE_FILE;
			} else if ("stream".equals(name)) {
				return LIVE_STREAM;
			} else if ("m3u".equals(name)) {
				return M3U;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		type = Type.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean hasShareableUri() {
		return isRemote();
	}

	/**
	 * The last segment of the uri's path: "http://host/a/b.mp3?x=1" gives "b.mp3".
	 */
	public static String getFileName(String uri) {
		String name = uri;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Two items are the same track when they name the same uri and title.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && ObjectUtils.areEqual(a.uri, b.uri) && ObjectUtils.areEqual(a.title, b.title);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album)
				&& ObjectUtils.areEqual(year, other.year) && ObjectUtils.areEqual(description, other.description)
				&& (type == other.type);
	}

	@Override
	public int hashCode() {
		return (uri != null) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
	}
}
