/*
 * Fetches a campaign document over HTTP on a new background thread, parses it with CampaignParser,
 * applies stored preferences to it and reports the outcome to a Listener. load is the only public
 * entry point. download runs inside load's thread, and the listener's methods are called from that
 * thread, not from the caller's.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CampaignLoader {
	public interface Listener {
		void onCampaignFailedToLoad(int errorCode);
		void onCampaignLoaded(Campaign campaign);
	}

	static final String TAG = CampaignLoader.class.getSimpleName();

	private Activity activity;
	private String link;
	private Listener listener;

	public CampaignLoader(Activity activity, String link, Listener listener) {
		this.activity = activity;
		this.link = link;
		this.listener = listener;
	}

	/**
	 * Reads the whole response body as UTF-8 text, with 30-second connect and read timeouts,
	 * following redirects. For an error status such as 404, getInputStream throws, and load treats
	 * that as a failure.
	 */
	private String download() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(this.link).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);

		try (InputStream is = conn.getInputStream()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.copyStream(is, os);
			return os.toString("UTF-8");
		} finally {
			// Runs even when reading throws, so the connection is always released.
			conn.disconnect();
		}
	}

	// Downloads and parses off the UI thread; the listener is called on that thread.
	public void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Campaign campaign = null;
				try {
					// A download failure and a parse that returns null both leave campaign null
					// here.
					campaign = new CampaignParser(download()).parse();
				} catch (Exception e) {
					Log.e(TAG, "Failed to download " + link);
				}

				if (campaign == null) {
					// Error code 1 covers both a failed download and content that did not parse.
					listener.onCampaignFailedToLoad(1);
					return;
				}
				// Stored display counts are applied before the listener ever sees the campaign.
				campaign.synchronizeWithPreferences(activity);
				listener.onCampaignLoaded(campaign);
			}
		}).start();
	}
}
