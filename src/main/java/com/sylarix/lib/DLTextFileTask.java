package com.sylarix.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a text file in the background and hands its text to the listener on the UI thread.
 * A failed download is logged and reaches no listener.
 */
public class DLTextFileTask extends AsyncTask<String, Void, String> {
	public interface DownloadProgressListener {
		void onDownloadComplete(String text);
	}

	private final DownloadProgressListener mListener;

	public DLTextFileTask(DownloadProgressListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try (InputStream in = new URL(urls[0]).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.d("DLTextFileTask", "Download failed: " + e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String text) {
		if (text != null) {
			mListener.onDownloadComplete(text);
		}
	}
}
