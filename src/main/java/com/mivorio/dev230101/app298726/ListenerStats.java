package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the track-info helper.
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public static ListenerStats empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return "";
	}
}
