/*
 * Picks one not-yet-installed app from a downloaded campaign, prepares its video or image, and
 * opens PromotionActivity for it. loadCampaign starts a CampaignLoader, and onCampaignLoaded
 * chooses the app. VideoLoader is tried first, with PhotoLoader as the fallback when the video
 * errors or times out. The listener hears success (also when no app qualified, with hasPromotion
 * false) or failure codes 1 for the campaign and 2 for the image. The static loadAndShow runs this
 * once until resetPromotionShownFlag and shows the result straight away.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Promotion implements VideoLoader.Listener {
	public interface Listener {
		void onPromotionFailedToLoad(Promotion promotion, int errorCode);
		void onPromotionLoaded(Promotion promotion);
	}

	public static final String EXTRA_HEADER_IMAGE_PATH = "com.veldanix.EXTRA_HEADER_IMAGE_PATH";
	public static final String EXTRA_IMAGE_URL = "com.veldanix.EXTRA_IMAGE_URL";
	public static final String EXTRA_LOGO_IMAGE_PATH = "com.veldanix.EXTRA_LOGO_IMAGE_PATH";
	public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";
	public static final String EXTRA_PLAY_IMAGE_PATH = "com.veldanix.EXTRA_PLAY_IMAGE_PATH";
	public static final String EXTRA_PROMOTION_TYPE = "com.veldanix.EXTRA_PROMOTION_TYPE";
	public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";
	public static final String EXTRA_VIDEO_HEIGHT = "com.veldanix.EXTRA_VIDEO_HEIGHT";
	public static final String EXTRA_VIDEO_URL = "com.veldanix.EXTRA_VIDEO_URL";
	public static final String EXTRA_VIDEO_WIDTH = "com.veldanix.EXTRA_VIDEO_WIDTH";
	private static final String CAMPAIGN_LINK = "http://promo.example/crosspromo/interstitiel_android.php?app=";
	public static final boolean DEBUG_LOG = false;
	/**
	 * 5 * 1000 gives 5000 milliseconds for the video to get ready.
	 */
	private static final long DEFAULT_VIDEO_PREPARE_TIME_OUT = 5 * 1000L;
	private static final String TAG = Promotion.class.getSimpleName();

	/**
	 * Set before loading starts, so a failed load also blocks later loadAndShow calls until the
	 * flag is reset.
	 */
	private static boolean promotionShown = false;

	/**
	 * Non-null while a loadAndShow run is in progress; every listener outcome set up in
	 * loadAndShow clears it.
	 */
	static Promotion promotion = null;

	public static boolean isLoadingInProgress() {
		return promotion != null;
	}

	public static void loadAndShow(Activity activity) {
		Promotion.loadAndShow(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT);
	}

	public static void loadAndShow(Activity activity, long timeout) {
		String appName = Utils.getPackageName(activity);
		// The host package name is appended as the app query value of the campaign address.
		Promotion.loadAndShow(activity, timeout, CAMPAIGN_LINK + appName);
	}

	private static void loadAndShow(final Activity activity, long videoTimeout, String campaignLink) {
		if (promotionShown) {
			Log.e(TAG, "Promotion has been shown (or failed) already");
			return;
		} else if (promotion != null) {
			Utils.showToast(activity, "Another promo is on progress. Please wait...");
			return;
		}

		promotionShown = true;

		promotion = new Promotion(activity, videoTimeout);
		promotion.setListener(new Listener() {
			@Override
			public void onPromotionFailedToLoad(Promotion promotion, int errorCode) {
				Log.e(TAG, "loadAndShow - onPromotionFailedToLoad");
				Promotion.promotion = null;
			}

			@Override
			public void onPromotionLoaded(final Promotion promotion) {
				if (promotion.hasPromotion()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							promotion.show();
							// Cleared only after show, so a second loadAndShow during the show
							// still sees a promotion in progress.
							Promotion.promotion = null;
						}
					});
				} else {
					Promotion.promotion = null;
				}
			}
		});

		promotion.loadCampaign(campaignLink);
	}

	CampaignLoader campaignLoader;
	Activity activity;
	Campaign.App app;
	Campaign campaign;
	Listener listener;
	boolean loaded;
	PhotoLoader photoLoader;
	String tmpImagePath;

	VideoLoader videoLoader;
	private long videoTimeout;
	private int promotionType;

	public Promotion(Activity activity) {
		this(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT);
	}

	public Promotion(Activity activity, long videoTimeout) {
		this.activity = activity;
		this.listener = null;
		this.loaded = false;

		this.app = null;
		this.campaignLoader = null;
		this.photoLoader = null;

		this.tmpImagePath = null;

		this.videoTimeout = videoTimeout;
	}

	/**
	 * A one-thread loader is enough for a single image; the reference is dropped once either
	 * callback arrives.
	 */
	private void loadImagePromotion() {
		this.photoLoader = new PhotoLoader(this.activity, 1, new PhotoLoader.Listener() {

			@Override
			public void onPhotoFailedToLoad(String url, int errorCode) {
				if (Promotion.this.listener != null) {
					Promotion.this.listener.onPromotionFailedToLoad(Promotion.this, 2);
				}
				Promotion.this.photoLoader = null;
			}

			@Override
			public void onPhotoLoaded(String url, String tmpPhotoPath) {
				Promotion.this.onPhotoLoaded(url, tmpPhotoPath);
				Promotion.this.photoLoader = null;
			}

		});
		this.photoLoader.load(this.app.getImageUrl());
	}

	private void loadVideoPromotion() {
		// The VideoLoader is created and started on the UI thread; its callbacks come back to this
		// instance as its listener.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Promotion.this.videoLoader = new VideoLoader(Promotion.this.videoTimeout, Promotion.this.app.getVideoUrl());
				Promotion.this.videoLoader.setListener(Promotion.this);
				Promotion.this.videoLoader.start();
			}
		});
	}

	private void onCampaignLoaded(Campaign campaign) {
		this.campaign = campaign;

		// The first match wins. For example, with A at count 3 and limit 3, B installed, and C at
		// count 0 and limit 2, C is chosen.
		for (int i = 0; i < campaign.getApps().size(); ++i) {
			Campaign.App app = campaign.getApps().get(i);

			if (app.getDisplayCount() >= app.getDisplayLimit()) {
				continue;
			}

			if (Utils.isAppInstalled(this.activity, app.getPackageName())) {
				continue;
			}

			this.app = app;
			break;
		}

		if (this.app != null) {
			if (this.app.hasVideo()) {
				this.loadVideoPromotion();
			} else {
				this.loadImagePromotion();
			}
		} else {
			// With no eligible app, success is still reported on the UI thread, but loaded stays
			// false, so show would do nothing.
			if (this.listener != null) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Promotion.this.listener.onPromotionLoaded(Promotion.this);
					}
				});
			}
		}
	}

	private void onPhotoLoaded(String url, String tmpImagePath) {
		this.loaded = true;
		this.tmpImagePath = tmpImagePath;

		// image promotion
		promotionType = 1;

		// PhotoLoader already calls back on the UI thread, so the listener is called directly
		// here, unlike the video path.
		if(this.listener != null) {
			this.listener.onPromotionLoaded(this);
		}
	}

	public static void resetPromotionShownFlag() {
		promotionShown = false;
	}

	public Campaign.App getApp() {
		return this.app;
	}

	public boolean hasPromotion() {
		return this.app != null;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void loadCampaign(String campaignLink) {
		this.campaignLoader = new CampaignLoader(this.activity, campaignLink, new CampaignLoader.Listener() {
			@Override
			public void onCampaignFailedToLoad(int errorCode) {
				Log.d(TAG, "Campaign Failed to Load");
				if(Promotion.this.listener != null) {
					Promotion.this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Promotion.this.listener.onPromotionFailedToLoad(Promotion.this, 1);
						}
					});
				}
				Promotion.this.campaignLoader = null;
			}

			@Override
			public void onCampaignLoaded(final Campaign campaign) {
				Promotion.this.onCampaignLoaded(campaign);
				Promotion.this.campaignLoader = null;
			}
		});
		this.campaignLoader.load();
	}

	@Override
	public void onVideoError(VideoLoader videoLoader, int errorCode) {
		// Both a video error and a timeout fall back to downloading the same app's image.
		this.loadImagePromotion();
	}

	@Override
	public void onVideoPrepared(VideoLoader videoLoader) {
		this.loaded = true;
		// video promotion
		this.promotionType = 2;

		if(this.listener != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Promotion.this.listener.onPromotionLoaded(Promotion.this);
				}
			});
		}
	}

	@Override
	public void onVideoTimedOut(VideoLoader videoLoader) {
		this.loadImagePromotion();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void show() {
		// Show needs a completed load and a chosen app. The display count is stored before the
		// activity is started.
		if (!this.loaded || this.app == null) {
			return;
		}

		this.campaign.increaseDisplayCount(this.activity, this.app);

		Intent promotionIntent = new Intent(activity.getApplicationContext(), PromotionActivity.class);

		// tmpImagePath stays null for a video promotion.
		promotionIntent.putExtra(EXTRA_TMP_IMAGE_PATH, this.tmpImagePath);
		promotionIntent.putExtra(EXTRA_IMAGE_URL, this.app.getImageUrl());
		promotionIntent.putExtra(EXTRA_PACKAGE_NAME, this.app.getPackageName());
		promotionIntent.putExtra(EXTRA_PROMOTION_TYPE, this.promotionType);

		// The video extras are added whenever the app has a video URL, even after a fallback to an
		// image, so EXTRA_PROMOTION_TYPE is what tells the two apart.
		if (this.app.hasVideo()) {
			promotionIntent.putExtra(EXTRA_VIDEO_URL, this.app.getVideoUrl());
			promotionIntent.putExtra(EXTRA_VIDEO_WIDTH, this.app.getVideoWidth());
			promotionIntent.putExtra(EXTRA_VIDEO_HEIGHT, this.app.getVideoHeight());
			promotionIntent.putExtra(EXTRA_HEADER_IMAGE_PATH, this.app.getHeaderImageUrl());
			promotionIntent.putExtra(EXTRA_LOGO_IMAGE_PATH, this.app.getLogoImageUrl());
			promotionIntent.putExtra(EXTRA_PLAY_IMAGE_PATH, this.app.getPlayImageUrl());
		}

		this.activity.startActivity(promotionIntent);
		// fade_in animates the entering screen, and 0 gives the leaving screen no animation.
		this.activity.overridePendingTransition(R.anim.fade_in, 0);
	}
}
