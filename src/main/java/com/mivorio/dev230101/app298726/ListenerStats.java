package com.mivorio.dev230101.app298726;

/**
 * A live stream's status as its server's SHOUTcast-style status page (/7.html) gives it. online
 * is the page's stream status: 1 while a source feeds the stream, 0 otherwise.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats("");

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String streamTitle;

	ListenerStats(String streamTitle) {
		this.streamTitle = (streamTitle != null) ? streamTitle : "";
	}

	/**
	 * The one instance that stands for "no stats"; callers compare it by identity.
	 */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/**
	 * The song now playing on the stream, or "" when the page names none.
	 */
	public String getStreamTitle() {
		return streamTitle;
	}
}
