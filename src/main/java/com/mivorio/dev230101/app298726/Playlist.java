/*
 * Keeps an ordered track list with a current index and repeat and shuffle modes, and moves that
 * index with previous() and next() according to the repeat mode. PlaylistExpander builds a
 * Playlist from parallel string arrays, optionally replacing M3U entries by the tracks fetched
 * from their addresses. PlaylistLoader writes a Playlist as JSON to an app-private file and reads
 * it back, and the public constructor then takes over the loaded fields and sets the process-wide
 * flag that wasDeserialized() reports. Fields are public and callers edit them directly.
 */
package com.mivorio.dev230101.app298726;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with the current track, the play modes and what it was built from.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum SortOrder {
		MANUAL
	}

	/**
	 * MANUAL is a user's skip; TRACK_ENDED is the player moving on at the end of a track.
	 */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * Only ever set to true in this class; volatile so a load finished on a worker thread is seen
	 * from other threads.
	 */
	private static volatile boolean deserialized;

	public String id;
	public String title;
	public String folder;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public String className;
	public List<AudioItem> items = new ArrayList<>();
	public SortOrder sortOrder = SortOrder.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The current track's index, -1 before one is chosen.
	 */
	public int lastIndex = -1;
	/**
	 * Null unless the expander set it or the saved file held an "expandState" key.
	 */
	public PlaylistExpander.ExpandState expandState;
	/**
	 * Saved and restored by the loader; nothing in this class reads it.
	 */
	public int playbackPosition;

	/**
	 * Used by build() and load(), which fill the fields themselves.
	 */
	Playlist() {
	}

	/**
	 * Takes over the playlist that the loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// The loader must hold a playlist, either because load() finished or because it was made
		// with PlaylistLoader(Playlist); otherwise this is null and the next line throws
		// NullPointerException.
		Playlist source = loader.playlist;
		id = source.id;
		title = source.title;
		folder = source.folder;
		description = source.description;
		artwork = source.artwork;
		author = source.author;
		category = source.category;
		className = source.className;
		// The list is shared, not copied, so a change through either playlist shows in both.
		items = source.items;
		sortOrder = source.sortOrder;
		shuffleMode = source.shuffleMode;
		repeatMode = source.repeatMode;
		lastIndex = source.lastIndex;
		expandState = source.expandState;
		playbackPosition = source.playbackPosition;
		deserialized = true;
	}

	/**
	 * Whether the last playlist made was read from a file rather than built.
	 */
	public static boolean wasDeserialized() {
		return deserialized;
	}

	/**
	 * A playlist is expandable when its tracks hold a remote list.
	 */
	public static boolean isExpandable(Context context) {
		// Only the configured type names are checked; no list is fetched here.
		for (String type : context.getResources().getStringArray(R.array.Audio33103_track_types)) {
			if (AudioItem.Type.fromName(type) == AudioItem.Type.M3U) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return lastIndex;
	}

	public void setCurrentIndex(int index) {
		lastIndex = index;
	}

	/**
	 * The -1 check keeps the "nothing chosen" state from matching a position of -1.
	 */
	public boolean isCurrentIndex(int index) {
		return (index != -1) && (index == lastIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(lastIndex);
	}

	/**
	 * Compares ids only, so two playlists that both have a null id count as the same.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Moves to the previous track; before the first it wraps to the last with ALL_TRACKS and stays
	 * on the first otherwise.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With lastIndex -1 this branch is skipped, so ALL_TRACKS picks the last track and the
		// other modes pick the first.
		if (lastIndex > 0) {
			lastIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			lastIndex = items.size() - 1;
		} else {
			lastIndex = 0;
		}
		// True whenever the list is non-empty, even when it stayed on the first track.
		return true;
	}

	/**
	 * Moves to the next track and tells whether there is one. At a track's end ONE_TRACK stays on
	 * it; after the last track ALL_TRACKS wraps to the first, and OFF stops there.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track's natural end repeats it; a MANUAL skip under ONE_TRACK still advances.
		// With no valid current index it falls through and starts at 0.
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(lastIndex)) {
			return true;
		}
		// From -1 this gives 0. With 3 tracks and lastIndex 2 under OFF, it returns false and
		// lastIndex stays 2.
		if (lastIndex + 1 < items.size()) {
			lastIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			lastIndex = 0;
			return true;
		}
		// shuffleMode plays no part in the order chosen here.
		return false;
	}

	/**
	 * Builds a playlist from the track arrays, and expands the remote lists among them.
	 */
	public static class PlaylistExpander {
		public enum State {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		public enum ExpandState {
			DISABLED, EXPANDED
		}

		public String id;
		public String title;
		public String description;
		public String artwork;
		public String author;
		public String category;
		public String className;
		public SortOrder sortOrder = SortOrder.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState expandState;
		/**
		 * Volatile so that cancel() called from another thread is seen by the loop in expand().
		 */
		public volatile State state = State.PENDING;

		/**
		 * Filled by setTracks() or expand() and copied by build().
		 */
		private final List<AudioItem> items = new ArrayList<>();
		private Playlist playlist;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The tracks of a fixed playlist, as they stand in the arrays.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// All four arrays must be at least as long as files, or an
			// ArrayIndexOutOfBoundsException is thrown.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				// Unlike expand(), an M3U entry stays a single track here.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
		}

		/**
		 * lastIndex stays -1 and folder stays null, since the expander has no folder.
		 */
		public Playlist build() {
			Playlist result = new Playlist();
			result.id = id;
			result.title = title;
			result.description = description;
			result.artwork = artwork;
			result.author = author;
			result.category = category;
			result.className = className;
			result.sortOrder = sortOrder;
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			result.expandState = expandState;
			// The list is copied, so a later setTracks() or expand() leaves the returned playlist
			// unchanged.
			result.items = new ArrayList<>(items);
			playlist = result;
			return result;
		}

		/**
		 * Copies each plain track and replaces each remote list by its entries. A list that can't
		 * be read adds nothing.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			items.clear();
			// Cancellation is checked between entries only; a readList() already running goes on
			// until it ends or times out.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromName(types[i]);
				if (type == AudioItem.Type.M3U) {
					try {
						// The entries take their titles from the list itself; titles[i] is not
						// used for an M3U entry.
						items.addAll(readList(files[i], descriptions[i]));
					} catch (IOException ex) {
						// A list that fails, by a non-200 status, a malformed address or a
						// timeout, is dropped and the remaining entries are still processed.
						ex.printStackTrace();
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// When cancelled, nothing is built, so getPlaylist() keeps its earlier value and state
			// stays CANCELLED.
			if (!isCancelled()) {
				expandState = ExpandState.EXPANDED;
				build();
				state = State.FINISHED;
			}
			return this;
		}

		/**
		 * Reads an M3U list: each "#EXTINF:length,title" line names the entry that follows it, and
		 * a length of -1 marks a live stream.
		 */
		private static List<AudioItem> readList(String address, String description) throws IOException {
			List<AudioItem> entries = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(DownloadManager.TIMEOUT_MILLIS);
			connection.setReadTimeout(DownloadManager.TIMEOUT_MILLIS);
			try {
				// Only 200 is accepted, so other 2xx codes are rejected as well.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				// The body is decoded as UTF-8 whatever charset the server states.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String entryTitle = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// "#EXTINF:-1,Radio One" gives the length "-1", so live is true and the title
					// is "Radio One". "#EXTINF:215" has no comma, so the length is "215" and the
					// title is null.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String length = (comma >= 0) ? line.substring(8, comma) : line.substring(8);
						live = length.trim().startsWith("-");
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						// A relative line is resolved against the list's own address; an absolute
						// one stands as written.
						String uri = new URL(new URL(address), line).toString();
						String name = (entryTitle != null) ? entryTitle : AudioItem.getFileName(uri);
						entries.add(new AudioItem(uri, name, description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
						// Reset so that an #EXTINF line applies only to the entry right after it.
						entryTitle = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}

		public Playlist getPlaylist() {
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, STOPPED, CANCEL_REQUESTED, CANCELLED, FINISHED
		}

		/**
		 * Another thread asks for cancellation by setting CANCEL_REQUESTED; load() then turns it
		 * into CANCELLED.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the playlist was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		/**
		 * Read directly by the Playlist(PlaylistLoader, Context) constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return (state == State.CANCEL_REQUESTED) || (state == State.CANCELLED);
		}

		/**
		 * @throws java.io.FileNotFoundException when the file doesn't exist
		 * @throws IOException when it can't be read as a playlist
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			StringBuilder text = new StringBuilder();
			try (FileInputStream in = context.openFileInput(filename)) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				// Checked after each line, so a cancel leaves only part of the text, and that text
				// is then discarded.
				while (((line = reader.readLine()) != null) && !isCancelled()) {
					text.append(line).append('\n');
				}
			}
			if (isCancelled()) {
				state = State.CANCELLED;
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist result = new Playlist();
				// Required keys are timestamp, sortOrder, shuffleMode, repeatMode, lastIndex,
				// items, and each item's uri and type. A missing one throws a JSONException, which
				// is reported below as an IOException.
				timestamp = json.getLong("timestamp");
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.artwork = json.optString("artwork", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				result.className = json.optString("className", null);
				// valueOf throws IllegalArgumentException for an unknown name, and that is caught
				// below along with JSON errors.
				result.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.lastIndex = json.getInt("lastIndex");
				// Defaults to 0 when the key is absent.
				result.playbackPosition = json.optInt("playbackPosition");
				if (json.has("expandState")) {
					result.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
				}
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
							entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					result.items.add(item);
				}
				playlist = result;
				state = State.FINISHED;
			} catch (JSONException | IllegalArgumentException ex) {
				state = State.STOPPED;
				throw new IOException("Not a playlist: " + filename, ex);
			}
		}

		/**
		 * The loader must have been made with PlaylistLoader(Playlist), or playlist is null here.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				// org.json's put drops the key when the value is null, and load() reads an absent
				// optional key back as null.
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("className", playlist.className);
				json.put("sortOrder", playlist.sortOrder.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("lastIndex", playlist.lastIndex);
				json.put("playbackPosition", playlist.playbackPosition);
				if (playlist.expandState != null) {
					json.put("expandState", playlist.expandState.name());
				}
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					array.put(entry);
				}
				json.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name with the whole JSON text.
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
					writer.write(json.toString());
				}
				state = State.FINISHED;
			} catch (JSONException ex) {
				state = State.STOPPED;
				throw new IOException("Unable to write playlist " + filename, ex);
			}
		}
	}
}
