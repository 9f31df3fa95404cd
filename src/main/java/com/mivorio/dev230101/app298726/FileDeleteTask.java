package com.mivorio.dev230101.app298726;

import android.os.AsyncTask;

// SKELETON: to be written by the cache helper.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
