/*
 * Shows a full-screen promotion for another app, either as a still banner image or as looping
 * video, and opens the store listing when the content is tapped. onCreate checks the app signature
 * first, reads every setting from the launching Intent, then picks the image or video path. Both
 * paths size a centred content box within 92% of the screen while keeping the media's aspect
 * ratio. Video reuses the MediaPlayer already prepared by the static current VideoLoader, extra
 * header, logo and play images arrive through PhotoLoader callbacks, and onDestroy releases the
 * player and loaders and deletes the cached image files.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends Activity implements PhotoLoader.Listener
{
	private static final String TAG = PromotionActivity.class.getSimpleName();
	private String packageName, imageUrl, videoUrl, tmpImagePath;

	private MediaPlayer mediaPlayer;
	/**
	 * Local files to delete in onDestroy: the temporary banner image plus each image path
	 * PhotoLoader reports as loaded.
	 */
	private List<String> cachedImages = new ArrayList<String>();

	/**
	 * Screen size in pixels, read in onCreate before either promotion layout is computed from it.
	 */
	private int widthPixel, heightPixel;

	private PhotoLoader photoLoader;
	private String headerImageUrl, logoImageUrl, playImageUrl;


	/**
	 * Compares the hash code of the package's first signing certificate with a fixed constant and
	 * kills the process when they differ; any failure, such as missing package info, is rethrown
	 * unchanged through rethrow, so onCreate stops.
	 */
	private void verifySignature(){
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			int hashCode = info.signatures[0].hashCode();
			if (1961694519 != hashCode)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				int i = 0 / 0;
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Closes the screen with no enter animation and a fade-out exit; used by the close button.
	 */
	private void back()
	{
		finish();
		overridePendingTransition(0, R.anim.fade_out);
	}
	
	/**
	 * Shows the decoded file in the given ImageView, either as a background drawable or as the
	 * image content; if Utils.getBitmap returns null the view, including its visibility, is left
	 * as it was.
	 */
	private void displayImage(int imageViewId, String path, boolean asBackground)
	{
		Bitmap bitmap = Utils.getBitmap(path);
		if (bitmap != null)
		{
			ImageView imageView = findViewById(imageViewId);
			imageView.setVisibility(View.VISIBLE);
			if (asBackground)
			{
				imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}
			else
			{
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * The cast requires the content container's parent to be a FrameLayout; the box is centred
	 * there. This also wires the close button, so both promotion paths depend on calling it.
	 */
	private void layoutContentView(int contentWidth, int contentHeight)
	{
		RelativeLayout contentView = findViewById(R.id.content_view);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

		layoutParams.width = contentWidth;
		layoutParams.height = contentHeight;
		layoutParams.gravity = Gravity.CENTER;

		contentView.setLayoutParams(layoutParams);

		ImageView closeBtn = findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	private void openStore()
	{
		Utils.openStore(this, packageName);
		finish();
	}

	/**
	 * Fits the banner inside 92% of each screen dimension at the bitmap's aspect ratio. Example: a
	 * 1000x2000 screen gives a 920x1840 box; a 1200x600 bitmap at width 920 is 460 high, under
	 * 1840, so the box becomes 920x460. If the bitmap cannot be loaded, the full 92% box is used.
	 */
	@SuppressWarnings("deprecation")
	private void showImagePromotion(String imagePath)
	{
		findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
		ImageView bannerImage = findViewById(R.id.banner_image);

		int width = (int)(widthPixel * 0.92);
		int height = (int)(heightPixel * 0.92);

		Bitmap bitmap = Utils.getBitmap(imagePath);
		if (bitmap != null)
		{
			bannerImage.setImageBitmap(bitmap);
			if ((float) width * bitmap.getHeight() / bitmap.getWidth() < height){
				height = (int) ((float) width * bitmap.getHeight() / bitmap.getWidth());
			} else{
				width = (int) ((float) height * bitmap.getWidth() / bitmap.getHeight());
			}
		}

		bannerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 openStore();
			}
		});

		layoutContentView(width, height);
	}

	/**
	 * Finishes at once when there is no current VideoLoader or it no longer holds a player, as
	 * after a timeout or error released it.
	 */
	private void showVideoPromotion(){
		VideoLoader videoLoader = VideoLoader.getCurrentInstance();
		if(videoLoader == null){
			finish(); return;
		}

		mediaPlayer = videoLoader.getMediaPlayer();
		if(mediaPlayer == null){
			finish(); return;
		}

		SurfaceView surfaceView = findViewById(R.id.surfaceView);

		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 openStore();
			}
		});

		// The player can only render once the surface exists, so attaching the display and
		// starting happen in surfaceCreated; surfaceDestroyed detaches and pauses, and a later
		// surfaceCreated resumes playback.
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder sh)
			{
				mediaPlayer.setDisplay(sh);
				if(!mediaPlayer.isPlaying()){
					mediaPlayer.start();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder sh, int f, int w, int h)
			{

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder sh)
			{
				Log.e(TAG, "Surface destroyed");
				if(mediaPlayer != null){
					mediaPlayer.setDisplay(null);
					if(mediaPlayer.isPlaying()){
						mediaPlayer.pause();
					}
				}
			}

		});

		findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);

		// Video dimensions come from the Intent and default to 720x1080 when absent.
		int videoWidth = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_WIDTH, 720);
		int videoHeight = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_HEIGHT, 1080);

		int width = (int)(widthPixel * 0.92);
		int height = (int)(heightPixel * 0.92);

		// Compares aspect ratios to decide which side to shrink. Example: a 1000x2000 screen gives
		// 920x1840 (ratio 0.5); a 720x1080 video (about 0.667) is wider, so height becomes 920 /
		// 720 * 1080 = 1380 and width stays 920.
		if ((float)videoWidth / videoHeight > (float)width / height){
			height = (int) ((width / (float) videoWidth) * videoHeight);
		} else{
			width = (int) ((height / (float) videoHeight) * videoWidth);
		}

		layoutContentView(width, height);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so a signature mismatch stops the activity before any layout
		// is set.
		verifySignature();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion);

		Intent intent = getIntent();
		tmpImagePath = intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
		packageName = intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
		imageUrl = intent.getStringExtra(Promotion.EXTRA_IMAGE_URL);
		videoUrl = intent.getStringExtra(Promotion.EXTRA_VIDEO_URL);
		headerImageUrl = intent.getStringExtra(Promotion.EXTRA_HEADER_IMAGE_PATH);
		logoImageUrl = intent.getStringExtra(Promotion.EXTRA_LOGO_IMAGE_PATH);
		playImageUrl = intent.getStringExtra(Promotion.EXTRA_PLAY_IMAGE_PATH);

		// 1 = image promotion, 2 = video promotion
		int promotionType = intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 1);

		Display display = getWindowManager().getDefaultDisplay();
		widthPixel = display.getWidth();
		heightPixel = display.getHeight();

		// The temporary banner file is deleted on destroy whichever promotion type is shown.
		if (tmpImagePath != null)
		{
			cachedImages.add(tmpImagePath);
		}

		// Decorative images are fetched only for video promotions; each result comes back through
		// onPhotoLoaded.
		if (promotionType == 2) {
			photoLoader = new PhotoLoader(this, 2, this);
			if (headerImageUrl != null) {
				photoLoader.load(headerImageUrl);
			}

			if (logoImageUrl != null) {
				photoLoader.load(logoImageUrl);
			}

			if (playImageUrl != null) {
				photoLoader.load(playImageUrl);
			}
		}

		// Any other type value is only logged, leaving the content box unsized.
		if (promotionType == 1)
			showImagePromotion(tmpImagePath);
		else if (promotionType == 2)
			showVideoPromotion();
		else {
			Log.e(TAG, "Unknown promotion type " + promotionType);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mediaPlayer is the player taken from VideoLoader, so it is released here before the
		// loader itself is released.
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (photoLoader != null) photoLoader.shutdown();

		VideoLoader videoLoader = VideoLoader.getCurrentInstance();
		if (videoLoader != null) videoLoader.release();

		for (String image : cachedImages)
		{
			File file = new File(image);
			// A failed delete is ignored.
			file.delete();
		}
	}

	@Override
	public void onPhotoLoaded(String url, String path) {
		cachedImages.add(path);

		if(url.equals(headerImageUrl)){
			displayImage(R.id.ivHeader, path, false);
		}

		if(url.equals(logoImageUrl)){
			displayImage(R.id.ivLogo, path, true);
		}

		if(url.equals(playImageUrl)){
			displayImage(R.id.ivPlay, path, false);
		}
	}

	@Override
	public void onPhotoFailedToLoad(String url, int errorCode) {
	}
}
