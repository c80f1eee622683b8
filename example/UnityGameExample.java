/*
 * The start: does the Unity game's part, and no more, with Robolectric as the Android host.
 * Settings (-D): example.fb (Facebook page), example.insta (Instagram link), example.installed
 * (packages installed on the device, comma separated) and example.shows (promotion shows, default 1).
 * The promotion server is reached through Java's http.proxyHost/http.proxyPort (see run-example.sh).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dralatia.instalaunch.NativeAppLaunch;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs under Robolectric so that the Android framework calls made by the game code resolve against
 * a simulated device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	/**
	 * Set at the start of play; printStarted reads from it to drain the activities that were asked
	 * to start.
	 */
	private Application application;

	@Test
	public void play() throws Exception {
		// Sends android.util.Log output to standard output, so log lines appear next to the
		// printed intents.
		ShadowLog.stream = System.out;
		application = RuntimeEnvironment.getApplication();
		// An empty property gives the list [""], and "a,,b" gives an empty middle entry. The
		// isEmpty check below skips those, so no package with an empty name is installed.
		List<String> installed = Arrays.asList(System.getProperty("example.installed", "").split(","));
		ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
		for (String packageName : installed) {
			if (!packageName.isEmpty()) {
				PackageInfo info = new PackageInfo();
				info.packageName = packageName;
				packageManager.installPackage(info);
			}
		}
		// Only when the Facebook app is listed as installed does an activity take fb: links.
		// Without it, nothing resolves an fb link.
		if (installed.contains("com.facebook.katana")) {
			answer(packageManager, "com.facebook.katana", "fb", null);
		}
		if (installed.contains("com.instagram.android")) {
			// The Instagram activity takes only http links whose host is instagram.com.
			answer(packageManager, "com.instagram.android", "http", "instagram.com");
		}
		// The browser takes every http and https link, so any link the other apps leave still
		// resolves.
		answer(packageManager, "com.android.browser", "http", null);
		answer(packageManager, "com.android.browser", "https", null);
		// With checkActivities on, startActivity throws when no registered activity matches the
		// intent, instead of recording it silently.
		shadowOf(application).checkActivities(true);
		// Every media source reports as a 1000 ms clip with no preparation delay, so video loads
		// complete rather than wait.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// NativeAppLaunch is handed no activity, so this static field is where it finds one.
		UnityPlayer.currentActivity = activity;

		new NativeAppLaunch().LaunchFB(System.getProperty("example.fb", "veldanix"));
		printStarted();
		new NativeAppLaunch().LaunchInsta(System.getProperty("example.insta", "https://www.instagram.com/veldanix/"));
		printStarted();

		// Integer.parseInt fails the run on a non-numeric value. A value of 0 or less skips the
		// promotion loop.
		int shows = Integer.parseInt(System.getProperty("example.shows", "1"));
		for (int i = 0; i < shows; i++) {
			if (i > 0) {
				// as the game does on its next launch
				Promotion.resetPromotionShownFlag();
			}
			System.out.println("Promotion.loadAndShow, show " + (i + 1));
			Promotion.loadAndShow(activity);
			// Idles the main looper while a load runs, because callbacks posted to the main thread
			// run only then. It gives up after 60 seconds. With shows=2, for example, the second
			// pass resets the flag first and then polls every 20 ms.
			for (long end = System.currentTimeMillis() + 60000;
					Promotion.isLoadingInProgress() && System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			printStarted();
		}
	}

	/**
	 * Registers a Main activity in the given package that takes VIEW intents with the given
	 * scheme, and the given host when there is one.
	 */
	private void answer(ShadowPackageManager packageManager, String packageName, String scheme, String host)
			throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		if (host != null) {
			filter.addDataAuthority(host, null);
		}
		packageManager.addIntentFilterForActivity(component, filter);
	}

	/**
	 * Drains the recorded started intents and prints each one. Intents that carry both an explicit
	 * component and extras are also opened as PromotionActivity with that same intent.
	 */
	private void printStarted() {
		for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
			System.out.println("Started: " + intent.getAction() + " " + intent.getData() + " package="
					+ intent.getPackage() + " component=" + intent.getComponent());
			if (intent.getComponent() != null && intent.getExtras() != null) {
				for (String key : intent.getExtras().keySet()) {
					System.out.println("  " + key + " = " + intent.getExtras().get(key));
				}
				// Printing whether the file named by the image-path extra exists shows whether the
				// download reached disk.
				String image = intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
				System.out.println("  downloaded image file exists: " + (image != null && new File(image).exists()));
				try {
					Robolectric.buildActivity(PromotionActivity.class, intent).setup();
				} catch (Throwable e) {
					// PromotionActivity.verifySignature: this build is not signed with the expected certificate
					System.out.println("PromotionActivity refused to open: " + e);
				}
			}
		}
	}
}
