/*
 * Checks CampaignParser and Campaign against one fixed two-app document. It verifies that every
 * tag of an app reaches its getter and that malformed XML gives null rather than an exception. It
 * also checks that display counts recorded through one Campaign are read back, through the
 * activity's preferences, by a later parse of the same document.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
	/**
	 * The first app carries every tag, including a resolution written with a capital X. The second
	 * has only id, repeat, image and package, so it has no video.
	 */
	private static final String XML = "<campaign><app><id>7</id><repeat>3</repeat><image>http://x/i.png</image>"
			+ "<package>com.example.seven</package><video>http://x/v.mp4</video><headerimage>http://x/h.png</headerimage>"
			+ "<logoimage>http://x/l.png</logoimage><playimage>http://x/p.png</playimage>"
			+ "<videoresolution>720X1080</videoresolution></app>"
			+ "<app><id>8</id><repeat>1</repeat><image>http://x/j.png</image><package>com.example.eight</package></app></campaign>";

	@Test
	public void parseReadsEveryTagOfEachApp() {
		Campaign campaign = new CampaignParser(XML).parse();
		assertEquals(2, campaign.getApps().size());
		Campaign.App app = campaign.getApps().get(0);
		assertEquals("7", app.getId());
		// The repeat tag becomes the display limit.
		assertEquals(3, app.getDisplayLimit());
		assertEquals("http://x/i.png", app.getImageUrl());
		assertEquals("com.example.seven", app.getPackageName());
		assertEquals("http://x/v.mp4", app.getVideoUrl());
		assertEquals("http://x/h.png", app.getHeaderImageUrl());
		assertEquals("http://x/l.png", app.getLogoImageUrl());
		assertEquals("http://x/p.png", app.getPlayImageUrl());
		// Width and height are split from "720X1080". PromotionTest expects the same numbers from
		// lower-case "720x1080".
		assertEquals(720, app.getVideoWidth());
		assertEquals(1080, app.getVideoHeight());
		assertFalse(campaign.getApps().get(1).hasVideo());
	}

	@Test
	public void parseGivesNullForContentThatIsNotWellFormed() {
		// The app element is never closed, so the document is not well formed.
		assertNull(new CampaignParser("<campaign><app><id>1</id></campaign>").parse());
	}

	@Test
	public void displayCountsAreKeptAcrossLoads() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Campaign shown = new CampaignParser(XML).parse();
		// Synchronizes before counting a display, in the same order CampaignLoader uses before
		// handing a campaign out.
		shown.synchronizeWithPreferences(activity);
		shown.increaseDisplayCount(activity, shown.getApps().get(1));

		// A fresh parse starts at zero. After synchronizing, only app 8 shows the one recorded
		// display, so counts are kept per app.
		Campaign next = new CampaignParser(XML).parse();
		next.synchronizeWithPreferences(activity);
		assertEquals(0, next.getApps().get(0).getDisplayCount());
		assertEquals(1, next.getApps().get(1).getDisplayCount());
	}
}
