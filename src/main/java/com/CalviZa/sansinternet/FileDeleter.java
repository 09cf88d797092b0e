/*
 * Runs the File deletes in doInBackground and hands their combined result to the listener in
 * onPostExecute.
 */
package com.CalviZa.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener, on the main thread, whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onDeleted(boolean deleted);
	}

	private final DeleteResultListener listener;

	FileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		// The &= keeps the loop going after a failed delete, so every path is tried; with no paths
		// the result is true.
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
