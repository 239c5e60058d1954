/*
 * Mutable track record passed between screens and the service as a Parcelable; for playback,
 * identity is the uri alone, through matches and same. artist, album and year are not set by the
 * constructor but still travel through the parcel.
 */
package com.mivorio.dev377547.app795739;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path for asset tracks and a URL otherwise.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track type, written in the screens' track_types arrays as "asset", "stream" or "download".
	 */
	public enum TrackType {
		ASSET, STREAM, DOWNLOAD;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Upper-casing with Locale.US keeps the mapping independent of the device locale, so
		 * "stream" gives STREAM; an unknown value makes valueOf throw IllegalArgumentException.
		 */
		static TrackType fromValue(final String value) {
			return valueOf(value.toUpperCase(Locale.US));
		}
	}

	/**
	 * With a null uri, matches is false for it even against itself, while same(EMPTY, EMPTY) holds
	 * through the identity check.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String uri;
	public TrackType type;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared item that matches no list item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Two nulls count as the same; null and an item do not.
	 */
	public static boolean same(final AudioItem a, final AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(final AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.DOWNLOAD;
	}

	/** Remote tracks have a link worth sharing; asset paths do not. */
	public boolean isShareableLink() {
		return type != TrackType.ASSET && uri != null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match createFromParcel, and type must be set, since its name is written.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(type.name());
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel source) {
			// Only the uri goes to the constructor; the type comes back through valueOf on the
			// written name.
			final AudioItem item = new AudioItem(source.readString(), null, null, null);
			item.type = TrackType.valueOf(source.readString());
			item.title = source.readString();
			item.description = source.readString();
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
