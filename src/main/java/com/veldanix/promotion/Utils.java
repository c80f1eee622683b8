/*
 * Static, stateless helpers for the promotion package: copying streams, decoding a bitmap from a
 * file, naming a cache file per URL, checking whether a package is installed, opening a store page
 * and posting a toast on the UI thread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/**
	 * Copies in 8 KB chunks until end of stream. Neither stream is closed, so the caller owns
	 * both.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	// One file per url in the app's cache folder
	public static File getCacheFile(Activity activity, String url) {
		// The name is the URL's String.hashCode in hex; a hash of 255 gives "promotion-ff".
		// toHexString treats the int as unsigned, so negative hashes give eight digits. Two URLs
		// with equal hashes share one file.
		return new File(activity.getCacheDir(), "promotion-" + Integer.toHexString(url.hashCode()));
	}

	public static String getPackageName(Activity activity) {
		return activity.getPackageName();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, and that is the only
	 * exception turned into false.
	 */
	public static boolean isAppInstalled(Activity activity, String packageName) {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * When no app takes market: links, the catch opens the web page instead. If that also has no
	 * taker, the second exception propagates to the caller.
	 */
	public static void openStore(Activity activity, String packageName) {
		try {
			// the store app if possible
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (Exception e) {
			// no store app found, open the website
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Can be called from any thread; the toast itself is made and shown on the UI thread.
	 */
	public static void showToast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
