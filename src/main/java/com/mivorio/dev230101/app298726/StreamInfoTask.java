package com.mivorio.dev230101.app298726;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener stats from the SHOUTcast-style status page /7.html at the
 * stream's host and port, and hands them, or ListenerStats.empty() when the page can't be read
 * or parsed, to the callback.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	private final ListenerStatsAsyncResponse response;

	public StreamInfoTask(ListenerStatsAsyncResponse response) {
		this.response = response;
	}

	@Override
	protected Void doInBackground(String... params) {
		ListenerStats result = ListenerStats.empty();
		try {
			result = parse(readPage(new URL(new URL(params[0]), "/7.html")));
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (!isCancelled() && (response != null)) {
			response.onStatsLoaded(result);
		}
		return null;
	}

	private static String readPage(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(DownloadManager.TIMEOUT_MILLIS);
		connection.setReadTimeout(DownloadManager.TIMEOUT_MILLIS);
		// SHOUTcast servers answer a client without "Mozilla" in its agent with the stream itself.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses the page's body, "current,status,peak,max,unique,bitrate,song title" inside
	 * optional html and body tags. The song title may itself hold commas.
	 */
	private static ListenerStats parse(String page) {
		@SuppressWarnings("deprecation")
		String body = Html.fromHtml(page).toString().trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return ListenerStats.empty();
		}

		try {
			ListenerStats stats = new ListenerStats(fields[6].trim());
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			return stats;
		} catch (NumberFormatException ex) {
			return ListenerStats.empty();
		}
	}
}
