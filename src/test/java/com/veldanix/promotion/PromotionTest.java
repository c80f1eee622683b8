/*
 * Exercises Promotion end to end against an in-process HTTP server that is also the JVM's HTTP
 * proxy. Plain http requests for any host, promo.example included, therefore land in the files
 * map, keyed by path plus query. Each test writes campaign XML into that map, starts a load, and
 * idles the main looper until the listener records a result or the static loading flag clears. The
 * tests cover loadAndShow's show-once rule, skipping installed apps and apps at their limit, the
 * error codes, and the video path with its fallbacks to the image.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The promotion server is a local HTTP server; loadAndShow reaches it as a proxy. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	/**
	 * loadAndShow is expected to request this exact path and query; a different query would miss
	 * the map and get a 404.
	 */
	private static final String CAMPAIGN = "/crosspromo/interstitiel_android.php?app=com.veldanix.promotion";
	private static final String VIDEO = "http://promo.example/v.mp4";

	private final Map<String, String> files = new HashMap<>();
	private HttpServer server;
	private String base;
	private Activity activity;
	/**
	 * Volatile because the listener sets it on the loader's thread while the test thread polls it.
	 * Null means still waiting, 0 means loaded, and any other value is an error code.
	 */
	private volatile Integer result;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for base and for the proxy
		// port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String body = files.get(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
			// A missing key answers 404 with no body (length -1). The length is counted in chars,
			// so bodies stay ASCII, where that count equals the UTF-8 byte count.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
			if (body != null) {
				exchange.getResponseBody().write(body.getBytes("UTF-8"));
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// With the proxy set, a request to any http host reaches this server, so no host name has
		// to resolve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Each image body is just the text "png"; the tests check only that the file is saved.
		for (String image : new String[] {"/a.png", "/b.png", "/c.png"}) {
			files.put(image, "png");
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// static state outlives a test
		Promotion.promotion = null;
		// Clearing the shown flag as well lets each test call loadAndShow as if the game had just
		// started.
		Promotion.resetPromotionShownFlag();
	}

	@After
	public void tearDown() {
		// Waits out any load still running, so its thread does not reach a stopped server or a
		// cleared proxy.
		waitFor(() -> !Promotion.isLoadingInProgress());
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static String app(String id, int repeat, String extra) {
		return "<app><id>" + id + "</id><repeat>" + repeat + "</repeat><package>com.example." + id + "</package>"
				+ "<image>http://promo.example/" + id + ".png</image>" + extra + "</app>";
	}

	private void campaign(String... apps) {
		files.put(CAMPAIGN, "<campaign>" + String.join("", apps) + "</campaign>");
	}

	/**
	 * Registering an activity for the package is what the skip test relies on to make the app
	 * count as installed.
	 */
	private void install(String packageName) {
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, "Main"));
	}

	/**
	 * Idles the main looper every 10 ms so callbacks posted to it run, and fails after 10 seconds.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// Starts loading the campaign into a Promotion; result becomes 0 when loaded, else the error code.
	private Promotion load(String link) {
		// Cleared first, so a result left by an earlier load is not read as this one's.
		result = null;
		// videoTimeOutFallsBackToTheImage advances the looper by this same 1000 ms.
		Promotion promotion = new Promotion(activity, 1000);
		promotion.setListener(new Promotion.Listener() {
			@Override
			public void onPromotionFailedToLoad(Promotion promotion, int errorCode) {
				result = errorCode;
			}

			@Override
			public void onPromotionLoaded(Promotion promotion) {
				result = 0;
			}
		});
		promotion.loadCampaign(link);
		return promotion;
	}

	private Intent shown(Promotion promotion) {
		waitFor(() -> result != null);
		// Showing requires a successful load; the intent returned is the one show started.
		assertEquals(Integer.valueOf(0), result);
		promotion.show();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loadAndShowShowsOnceUntilTheFlagIsReset() {
		// Apps a and b each have limit 1. The first call shows a. The second returns without
		// loading because the shown flag is set. After the reset, a is at its limit, so b is
		// shown.
		campaign(app("a", 1, ""), app("b", 1, ""));
		Promotion.loadAndShow(activity);
		waitFor(() -> !Promotion.isLoadingInProgress());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.example.a", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
		assertTrue(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).exists());

		Promotion.loadAndShow(activity);
		assertFalse(Promotion.isLoadingInProgress());

		Promotion.resetPromotionShownFlag();
		Promotion.loadAndShow(activity);
		waitFor(() -> !Promotion.isLoadingInProgress());
		assertEquals("com.example.b", shadowOf(activity).getNextStartedActivity().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void loadAndShowWhileOneIsLoadingShowsAToast() {
		campaign(app("a", 1, ""));
		Promotion.loadAndShow(activity);
		// The reset takes the shown check out of the way, so the second call meets the load still
		// in progress and shows the toast.
		Promotion.resetPromotionShownFlag();
		Promotion.loadAndShow(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Another promo is on progress. Please wait...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void promotionSkipsInstalledAppsAndAppsAtTheirLimit() {
		// a is installed and skipped, so b is shown and reaches its limit of 1. The second load
		// then skips both a and b and picks c.
		install("com.example.a");
		campaign(app("a", 5, ""), app("b", 1, ""), app("c", 5, ""));
		Promotion promotion = load(base + CAMPAIGN);
		Intent intent = shown(promotion);
		assertTrue(promotion.isLoaded());
		assertEquals(1, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
		assertEquals("com.example.b", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
		assertEquals("http://promo.example/b.png", intent.getStringExtra(Promotion.EXTRA_IMAGE_URL));

		promotion = load(base + CAMPAIGN);
		waitFor(() -> result != null);
		assertEquals("com.example.c", promotion.getApp().getPackageName());
	}

	@Test
	public void noQualifyingAppLoadsWithoutPromotion() {
		// With every app skipped, the load still reports 0, but hasPromotion is false.
		install("com.example.a");
		campaign(app("a", 5, ""));
		Promotion promotion = load(base + CAMPAIGN);
		waitFor(() -> result != null);
		assertEquals(Integer.valueOf(0), result);
		assertFalse(promotion.hasPromotion());
	}

	@Test
	public void failuresGiveTheirErrorCode() {
		// The codes are 1 for a 404, 1 for malformed XML, and 2 when the campaign parses but the
		// app's image, /z.png, is not served.
		load(base + "/missing");
		waitFor(() -> result != null);
		assertEquals(Integer.valueOf(1), result);

		files.put("/broken", "<campaign></app>");
		load(base + "/broken");
		waitFor(() -> result != null);
		assertEquals(Integer.valueOf(1), result);

		files.put("/noimage", "<campaign>" + app("z", 1, "") + "</campaign>");
		load(base + "/noimage");
		waitFor(() -> result != null);
		assertEquals(Integer.valueOf(2), result);
	}

	private Promotion loadVideo(int preparationDelay) {
		// A delay of 0 prepares at once. A delay of -1 makes ShadowMediaPlayer never finish
		// preparing, which the error and timeout tests rely on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
		campaign(app("b", 1, "<video>" + VIDEO + "</video><videoresolution>720x1080</videoresolution>"
				+ "<headerimage>http://promo.example/h.png</headerimage><logoimage>http://promo.example/l.png</logoimage>"
				+ "<playimage>http://promo.example/p.png</playimage>"));
		return load(base + CAMPAIGN);
	}

	@Test
	public void preparedVideoIsShownWithTheVideoExtras() {
		Intent intent = shown(loadVideo(0));
		// A prepared video gives type 2, with the video URL, the size from "720x1080", and the
		// header, logo and play URLs in the path extras.
		assertEquals(2, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
		assertEquals(VIDEO, intent.getStringExtra(Promotion.EXTRA_VIDEO_URL));
		assertEquals(720, intent.getIntExtra(Promotion.EXTRA_VIDEO_WIDTH, 0));
		assertEquals(1080, intent.getIntExtra(Promotion.EXTRA_VIDEO_HEIGHT, 0));
		assertEquals("http://promo.example/h.png", intent.getStringExtra(Promotion.EXTRA_HEADER_IMAGE_PATH));
		assertEquals("http://promo.example/l.png", intent.getStringExtra(Promotion.EXTRA_LOGO_IMAGE_PATH));
		assertEquals("http://promo.example/p.png", intent.getStringExtra(Promotion.EXTRA_PLAY_IMAGE_PATH));
	}

	@Test
	public void videoErrorFallsBackToTheImage() {
		final Promotion promotion = loadVideo(-1);
		// The MediaPlayer must exist before its error listener can be invoked.
		waitFor(() -> promotion.videoLoader != null && promotion.videoLoader.getMediaPlayer() != null);
		shadowOf(promotion.videoLoader.getMediaPlayer()).invokeErrorListener(1, 0);
		assertEquals(1, shown(promotion).getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
	}

	@Test
	public void videoTimeOutFallsBackToTheImage() {
		final Promotion promotion = loadVideo(-1);
		waitFor(() -> promotion.videoLoader != null);
		// Advances the looper clock by 1000 ms while the video never prepares, so show falls back
		// to type 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, shown(promotion).getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
	}
}
