package com.mivorio.dev230101.app298726;

/**
 * The cache's record of one remote file: where it is stored, how far it got and whether it is kept.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = "";
	public Status status = Status.NONE;
	public boolean keep;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
