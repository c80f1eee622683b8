/*
 * Downloads an image into a cache file on a fixed-size thread pool and reports the outcome to a
 * listener on the activity's UI thread. The activity is held weakly. Utils.getCacheFile maps a URL
 * to its file, and downloadImage and load each look that path up separately. shutdown stops the
 * pool from taking new loads.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {
	static final String TAG = PhotoLoader.class.getSimpleName();

	private WeakReference<Activity> activity;

	ExecutorService executorService;

	private Listener listener;

	private String url;

	public PhotoLoader(Activity activity, int threadCount, Listener listener) {
		this.activity = new WeakReference<Activity>(activity);
		this.listener = listener;

		this.executorService = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * Both the connect and read limits are 30 seconds. On any failure, the partly written cache
	 * file is deleted so that a later lookup of the same URL finds no truncated data.
	 */
	private boolean downloadImage(final String url) {
		boolean downloaded = false;
		File f = null;

		try {
			f = Utils.getCacheFile(this.activity.get(), url);

			URL imageUrl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);

			try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
				Utils.copyStream(is, os);
			} finally {
				// The streams are closed by try-with-resources before this finally runs, so the
				// connection is dropped only after the copy ends.
				conn.disconnect();
			}

			downloaded = true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to download " + url);
			e.printStackTrace();
			if (f != null) {
				f.delete();
			}

			downloaded = false;
		}

		return downloaded;
	}

	void load(final String url) {
		this.executorService.submit(new Runnable() {

			@Override
			public void run() {
				// This runs on a pool thread; both listener callbacks are posted to the UI thread.
				if (downloadImage(url)) {
					final File imageFile = Utils.getCacheFile(activity.get(), url);

					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onPhotoLoaded(url, imageFile.getAbsolutePath());
						}
					});
				} else {
					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 1 is the only error code this loader reports.
							listener.onPhotoFailedToLoad(url, 1);
						}
					});
				}
			}
		});
	}

	public void shutdown() {
		this.executorService.shutdown();
	}

	public interface Listener {
		void onPhotoFailedToLoad(String url, int errorCode);
		void onPhotoLoaded(String url, String tmpPhotoPath);
	}
}
