/*
 * Holds a campaign's list of promoted apps and keeps each app's display count in a private
 * SharedPreferences file named after the host package plus ".promotion". Every key has the form
 * campaignId-appId-field, so the same app id under two campaign ids is counted separately.
 * synchronizeWithPreferences is meant to run once the apps are added: it loads the stored counts
 * into them and records their id, package and limit. increaseDisplayCount then bumps one app and
 * saves that count at once.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Vector;

public class Campaign {
	/**
	 * App is an inner, non-static class, so instances are made through a Campaign, as in
	 * campaign.new App(...). It holds the parsed fields plus the runtime display count and limit.
	 */
	public class App {
		private String cacheImage;
		private int displayCount;
		/**
		 * The limit defaults to 0 when no repeat value is set, and Promotion skips any app whose
		 * count is at or above its limit, so such an app is never chosen.
		 */
		private int displayLimit;
		private String id;
		private String imageUrl;
		private String name;
		private int order;
		private String packageName;
		private String playImageUrl;
		private int videoHeight;
		private String videoUrl;
		private int videoWidth;
		private String logoImageUrl;
		private String headerImageUrl;

		public App() {
		}

		public App(String id, String name, String packageName, String imageUrl) {
			this.id = id;
			this.name = name;
			this.packageName = packageName;
			this.imageUrl = imageUrl;
		}

		/**
		 * This constructor still leaves order, display count and display limit at 0.
		 */
		public App(String id, String name, String packageName, String imageUrl, String videoUrl, String headerImageUrl, String logoImageUrl, String playImageUrl, int videoWidth, int videoHeight) {
			this.id = id;
			this.name = name;
			this.packageName = packageName;
			this.imageUrl = imageUrl;
			this.videoUrl = videoUrl;
			this.headerImageUrl = headerImageUrl;
			this.logoImageUrl = logoImageUrl;
			this.playImageUrl = playImageUrl;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
		}

		public String getCacheImage() {
			return this.cacheImage;
		}

		public int getDisplayCount() {
			return this.displayCount;
		}

		public int getDisplayLimit() {
			return this.displayLimit;
		}

		public String getHeaderImageUrl() {
			return this.headerImageUrl;
		}

		public String getId() {
			return this.id;
		}

		public String getImageUrl() {
			return this.imageUrl;
		}

		public String getLogoImageUrl() {
			return this.logoImageUrl;
		}

		public String getName() {
			return this.name;
		}

		public int getOrder() {
			return this.order;
		}

		public String getPackageName() {
			return this.packageName;
		}

		public String getPlayImageUrl() {
			return this.playImageUrl;
		}

		public int getVideoHeight() {
			return this.videoHeight;
		}

		public String getVideoUrl() {
			return this.videoUrl;
		}

		public int getVideoWidth() {
			return this.videoWidth;
		}

		/**
		 * Only a null videoUrl means "no video"; an empty string still counts as having one.
		 */
		public boolean hasVideo() {
			return this.videoUrl != null;
		}

		public void setCacheImage(String cacheImage) {
			this.cacheImage = cacheImage;
		}

		public void setDisplayCount(int displayCount) {
			this.displayCount = displayCount;
		}

		public void setDisplayLimit(int displayLimit) {
			this.displayLimit = displayLimit;
		}

		public void setHeaderImageUrl(String headerImageUrl) {
			this.headerImageUrl = headerImageUrl;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setLogoImageUrl(String logoImageUrl) {
			this.logoImageUrl = logoImageUrl;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public void setPlayImageUrl(String playImageUrl) {
			this.playImageUrl = playImageUrl;
		}

		public void setVideoHeight(int videoHeight) {
			this.videoHeight = videoHeight;
		}

		public void setVideoUrl(String videoUrl) {
			this.videoUrl = videoUrl;
		}

		public void setVideoWidth(int videoWidth) {
			this.videoWidth = videoWidth;
		}
	}

	/**
	 * Insertion order is kept, and Promotion scans the apps in this order, taking the first
	 * eligible one.
	 */
	Vector<App> apps = new Vector<App>();

	String id;

	public Campaign() {
		// "default" prefixes every preference key until setId is called.
		this.id = "default";
	}

	public void addApp(App app) {
		this.apps.add(app);
	}

	/**
	 * Returns the live vector itself, so changes made through it affect this campaign.
	 */
	Vector<App> getApps() {
		return this.apps;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Increments in memory first, then stores the new value; for example, campaign "default", app
	 * "7", count 2 becomes 3 under "default-7-displayCount". commit writes synchronously.
	 */
	public void increaseDisplayCount(Activity activity, App app) {
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
		app.setDisplayCount(app.getDisplayCount() + 1);

		Editor edit = prefs.edit();
		edit.putInt(this.id + "-" + app.getId() + "-displayCount", app.getDisplayCount());
		edit.commit();
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A missing key reads as 0, so a never-shown app starts at count 0. All writes go through one
	 * editor committed once after the loop.
	 */
	public void synchronizeWithPreferences(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		for(App app : this.apps) {
			app.setDisplayCount(prefs.getInt(this.id + "-" + app.getId() + "-displayCount", 0));

			edit.putString(this.id + "-" + app.getId() + "-id", app.getId());
			edit.putString(this.id + "-" + app.getId() + "-package", app.getPackageName());
			edit.putInt(this.id + "-" + app.getId() + "-displayLimit", app.getDisplayLimit());
		}
		edit.commit();
	}
}
