/*
 * doInBackground runs logcat on a worker thread, copies its output into a timestamped file and
 * returns that file, or null on any failure. onPostExecute then shows the path or a failure
 * message as a toast on the main thread.
 */
package com.melverex.android.util;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.makeLogTag;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the app's log (logcat -d) to a file in the app's external files folder, or the internal
 * one when there is no external storage, and shows where it went.
 */
public class SaveLogsAsyncTask extends AsyncTask<Void, Void, File> {

	private static final String TAG = makeLogTag(SaveLogsAsyncTask.class);

	private final Context context;

	public SaveLogsAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected File doInBackground(Void... params) {
		// Null when external storage is not available.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// Timestamp to the second; Locale.US keeps the digits ASCII.
		String name = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
		File file = new File(dir, name);
		Process process = null;
		try {
			// -d dumps the current log and exits, so the copy loop reaches end of stream; -v time
			// puts a timestamp on each line.
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			InputStream in = process.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				// Closed even when copying fails; the exception then reaches the catch and null is
				// returned.
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			LOGE(TAG, "Saving the logs failed", e);
			return null;
		} finally {
			if (process != null) {
				// Runs on every path, so logcat never outlives the task.
				process.destroy();
			}
		}
	}

	@Override
	protected void onPostExecute(File file) {
		String message = (file != null) ? "Logs saved to " + file.getAbsolutePath() : "Could not save logs";
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
