package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the cache helper.
public class AudioCacheMap {
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(0, null);

	public interface Listener {
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	public CacheApi.Listener statusListener;
	public Listener deleteListener;

	public AudioCacheMap(int bufferSize, Listener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void update(String key, int progress, CacheItem.Status status) {
	}

	public void setKeep(String key, boolean keep) {
	}

	public void setStatus(String key, CacheItem.Status status) {
	}

	public void setProgress(String key, int progress) {
	}

	public CacheItem.Status getStatus(String key) {
		return CacheItem.Status.NONE;
	}

	public boolean contains(String key) {
		return false;
	}

	public boolean isCached(String key) {
		return false;
	}

	public CacheItem getItem(String key) {
		return CacheItem.empty();
	}

	public String getName(String key) {
		return "";
	}

	public String getPath(String key) {
		return "";
	}

	public String getDirectory() {
		return "";
	}

	public String createFilename(String key) {
		return "";
	}

	public void setFilename(String key, String filename) {
	}

	public void merge(AudioCacheMap other) {
	}
}
