package com.mivorio.dev230101.app298726;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's records of remote files, keyed by URI. The main thread and the saver's, loader's
 * and updater's workers all touch it, so every access holds the map's lock. Listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(0, null);

	/**
	 * Marks a saved map; read back by read() before anything else.
	 */
	private static final int FILE_MAGIC = 0x41434d31;

	public interface Listener {
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	/**
	 * Told of every status set on an item, with its key and the new status.
	 */
	public CacheApi.Listener statusListener;
	/**
	 * Told when a file that an item no longer names has been deleted, or could not be.
	 */
	public Listener deleteListener;

	private final int bufferSize;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(int bufferSize, Listener deleteListener) {
		this.bufferSize = bufferSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item of a key, added when absent. Callers hold the lock.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		CacheApi.Listener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public void update(String key, int progress, CacheItem.Status status) {
		synchronized (items) {
			CacheItem item = obtain(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public void setKeep(String key, boolean keep) {
		synchronized (items) {
			obtain(key).keep = keep;
		}
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (items) {
			obtain(key).status = status;
		}
		notifyStatus(key, status);
	}

	public void setProgress(String key, int progress) {
		synchronized (items) {
			obtain(key).progress = progress;
		}
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public boolean contains(String key) {
		synchronized (items) {
			return items.containsKey(key);
		}
	}

	/**
	 * True when the item names a file and is kept or downloaded. A deleted file leaves its item
	 * unkept and READY, so READY alone does not count. The file itself may be gone: callers check.
	 */
	public boolean isCached(String key) {
		CacheItem item = getItem(key);
		return (item.fileName != null) && (item.fileName.length() > 0)
				&& (item.keep || (item.status == CacheItem.Status.DOWNLOADED));
	}

	/**
	 * A copy of the key's item, or CacheItem.empty() when the key has none.
	 */
	public CacheItem getItem(String key) {
		synchronized (items) {
			CacheItem item = items.get(key);
			if (item == null) {
				return CacheItem.empty();
			}
			CacheItem copy = new CacheItem();
			copy.fileName = item.fileName;
			copy.status = item.status;
			copy.keep = item.keep;
			copy.progress = item.progress;
			return copy;
		}
	}

	public String getName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The cache folder plus the key's file name; "" when the key names no file. A name that is no
	 * key is taken as a file name already (the screen asks for the path of an item's file name).
	 */
	public String getPath(String key) {
		String name = getName(key);
		if ((name == null) || (name.length() == 0)) {
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * One folder of the app's external storage, reachable without a Context.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev230101.app298726/files/audio_cache").getAbsolutePath();
	}

	/**
	 * The same name for the same URI and different names for different ones: a UUID of the URI,
	 * then the URI's own file name reduced to characters safe in any file system.
	 */
	public String createFilename(String key) {
		String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String name = AudioItem.getFileName(key).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		return (name.length() > 0) ? (id + "_" + name) : id;
	}

	/**
	 * A file the item named before and no longer names is deleted; deleteListener hears how that
	 * went.
	 */
	public void setFilename(String key, String filename) {
		final String oldPath;
		synchronized (items) {
			CacheItem item = obtain(key);
			oldPath = ((item.fileName.length() > 0) && !item.fileName.equals(filename))
					? new File(getDirectory(), item.fileName).getAbsolutePath() : null;
			item.fileName = filename;
		}
		if ((oldPath != null) && new File(oldPath).exists()) {
			final String fromUri = key;
			new FileDeleteTask(new FileDeleteTask.DeleteListener() {
				@Override
				public void onResult(boolean success) {
					Listener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(fromUri, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * Takes in the other map's items; where both hold a key, the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other.items) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (items) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = obtain(entry.getKey());
				CacheItem source = entry.getValue();
				item.fileName = source.fileName;
				item.status = source.status;
				item.keep = source.keep;
				item.progress = source.progress;
			}
		}
	}

	/**
	 * Writes every item; returns false, leaving the stream unfinished, once cancel reports true.
	 */
	boolean write(OutputStream stream, Cancel cancel) throws IOException {
		List<String> keys;
		synchronized (items) {
			keys = new ArrayList<>(items.keySet());
		}
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream, bufferSize));
		out.writeInt(FILE_MAGIC);
		out.writeInt(keys.size());
		for (String key : keys) {
			if (cancel.isCancelled()) {
				return false;
			}
			// A copy, so the item is written whole even while the main thread changes it.
			CacheItem item = getItem(key);
			out.writeUTF(key);
			out.writeUTF(item.fileName);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.keep);
			out.writeInt(item.progress);
		}
		out.flush();
		return true;
	}

	/**
	 * Reads what write() wrote into this map; returns false once cancel reports true.
	 */
	boolean read(InputStream stream, Cancel cancel) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream, bufferSize));
		if (in.readInt() != FILE_MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			if (cancel.isCancelled()) {
				return false;
			}
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			try {
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException ex) {
				throw new IOException(ex);
			}
			item.keep = in.readBoolean();
			item.progress = in.readInt();
			synchronized (items) {
				items.put(key, item);
			}
		}
		return true;
	}

	/**
	 * Asked between items whether the saver or loader has been told to stop.
	 */
	interface Cancel {
		boolean isCancelled();
	}
}
