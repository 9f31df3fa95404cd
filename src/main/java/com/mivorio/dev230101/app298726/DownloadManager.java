package com.mivorio.dev230101.app298726;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one HTTP URI into a file on the calling thread.
 */
public final class DownloadManager {
	static final int TIMEOUT_MILLIS = 10000;

	public interface DownloadCallback {
		/**
		 * How many bytes to read between two progress reports.
		 */
		int getChunkSize();

		/**
		 * The body's length as the server gave it (-1 when it gave none).
		 */
		void setTotalBytes(long total);

		/**
		 * Told the bytes written so far, after each chunk and at the end; true stops the download.
		 */
		boolean onProgress(long progressBytes);
	}

	private DownloadManager() {
	}

	/**
	 * GETs fromUri with the given Accept header into toFile. An HTTP status other than 2xx, or a
	 * Content-Type whose media type is listed as unacceptable, throws an IOException before
	 * anything is written. A download that fails or is stopped leaves no file behind.
	 */
	public static void enqueue(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			int code = connection.getResponseCode();
			if ((code < 200) || (code >= 300)) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				// "text/html; charset=utf-8" has the media type "text/html".
				String mediaType = contentType.split(";")[0].trim();
				for (String mimeType : unacceptableMimeTypes) {
					if (mediaType.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mediaType + ": " + fromUri);
					}
				}
			}
			callback.setTotalBytes(connection.getContentLengthLong());
			int chunkSize = callback.getChunkSize();

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				boolean stopped = false;
				int count;
				while (!stopped && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
					progress += count;
					if (progress - reported >= chunkSize) {
						reported = progress;
						stopped = callback.onProgress(progress);
					}
				}
				// The end is reported unless the last chunk's report already told it.
				if (!stopped && ((progress > reported) || (progress == 0))) {
					stopped = callback.onProgress(progress);
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
