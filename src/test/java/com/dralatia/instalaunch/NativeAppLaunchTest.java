/*
 * Checks how NativeAppLaunch chooses an app for Facebook and Instagram links. Each test registers
 * which activities take which link schemes, calls the launcher and reads the intent it started.
 * setUp gives every test a browser for http and https and sets UnityPlayer's current activity. It
 * also turns on activity checking, so a link no activity takes makes startActivity throw instead
 * of passing.
 */
package com.dralatia.instalaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAppLaunchTest {
	private Application application;

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		shadowOf(application).checkActivities(true);
		answer("com.android.browser", "http");
		answer("com.android.browser", "https");
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// Installs an app whose activity takes VIEW links of that scheme
	private void answer(String packageName, String scheme) throws Exception {
		// The same component gets one filter per call, so setUp's two calls leave the browser with
		// both the http and the https filter.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * Returns and removes the oldest recorded started intent, or null when none is left.
	 */
	private Intent started() {
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void launchFbOpensThePageInTheFacebookApp() throws Exception {
		answer("com.facebook.katana", "fb");
		new NativeAppLaunch().LaunchFB("veldanix");
		assertEquals("fb://page/veldanix", started().getDataString());
	}

	@Test
	public void launchFbOpensTheWebPageWhereNoAppTakesTheLink() {
		// Without an fb handler only the browser answers, so the expected link is the https page.
		new NativeAppLaunch().LaunchFB("veldanix");
		assertEquals("https://www.facebook.com/veldanix", started().getDataString());
	}

	@Test
	public void launchInstaOpensTheProfileInTheInstagramApp() throws Exception {
		// This Instagram activity takes any http link. The expected intent is the _u profile link,
		// aimed at that package, built from the profile's last path segment.
		answer("com.instagram.android", "http");
		new NativeAppLaunch().LaunchInsta("https://www.instagram.com/veldanix/");
		Intent intent = started();
		assertEquals("http://instagram.com/_u/veldanix", intent.getDataString());
		assertEquals("com.instagram.android", intent.getPackage());
	}

	@Test
	public void launchInstaOpensTheLinkWhereTheAppIsNotInstalled() {
		// With no Instagram package, the link is opened unchanged and with no target package, so
		// the browser takes it.
		new NativeAppLaunch().LaunchInsta("https://www.instagram.com/veldanix/");
		Intent intent = started();
		assertEquals("https://www.instagram.com/veldanix/", intent.getDataString());
		assertNull(intent.getPackage());
	}
}
