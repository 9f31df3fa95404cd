package com.mivorio.dev230101.app298726;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written by the cache helper.
public final class DownloadManager {
	public interface DownloadCallback {
		int getChunkSize();

		void setTotalBytes(long total);

		boolean onProgress(long progressBytes);
	}

	public static void enqueue(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
	}
}
