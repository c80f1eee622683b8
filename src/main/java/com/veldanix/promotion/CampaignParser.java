/*
 * Turns a campaign text into a Campaign. parse reads XML with a pull parser: an opening app tag
 * starts a new App, each closing child tag gives the last text seen to that App, and the closing
 * app tag adds it to the campaign. parsePlain reads a "Key:value;" format record by record. In
 * parse, any exception yields null rather than a partial campaign.
 */
package com.veldanix.promotion;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CampaignParser {
	String content;

	public CampaignParser(String content) {
		this.content = content;
	}

	/**
	 * Example record: "Id:3;Repeat:2;Link:x;Itunesid:com.a;Image:u;Appname:A;" yields app id 3,
	 * limit 2, package com.a, image u and name A. The next record's search starts just after
	 * Appname's semicolon, so Appname must end each record.
	 */
	private Campaign parsePlain() {
		// every field of a record is searched from the start of that record
		int recordStart = 0;
		int start = 0;
		int end = 0;
		String imageUrl = null;
		String packageName = null;
		String appName = null;
		String displayRepeat = null;
		String campaignId = null;

		Campaign campaign = new Campaign();

		start = content.indexOf("Id:", recordStart);

		while(start >= 0) {
			end = content.indexOf(";", start);
			campaignId = content.substring("Id:".length() + start, end);

			start = content.indexOf("Repeat:", recordStart);
			end = content.indexOf(";", start);
			displayRepeat = content.substring("Repeat:".length() + start, end);

			start = content.indexOf("Link:", recordStart);
			end = content.indexOf(";", start);
			content.substring("Link:".length() + start, end);

			start = content.indexOf("Itunesid:", recordStart);
			end = content.indexOf(";", start);
			packageName = content.substring("Itunesid:".length() + start, end);

			start = content.indexOf("Image:", recordStart);
			end = content.indexOf(";", start);
			imageUrl = content.substring("Image:".length() + start, end);

			start = content.indexOf("Appname:", recordStart);
			end = content.indexOf(";", start);
			appName = content.substring("Appname:".length() + start, end);

			Campaign.App app = campaign.new App(campaignId, appName, packageName, imageUrl);
			// A non-numeric Repeat value makes parseInt throw, and this method has no catch of its
			// own.
			app.setDisplayLimit(Integer.parseInt(displayRepeat));

			campaign.addApp(app);

			// end still points at the Appname terminator, the last field read in the record.
			recordStart = end + 1;
			start = content.indexOf("Id:", recordStart);
		}

		return campaign;
	}

	public Campaign parse() {
		String tagName = null;
		String text = null;

		Campaign campaign = null;
		Campaign.App currentApp = null;

		try {
			campaign = new Campaign();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			// The text is encoded as UTF-8 and the parser is told the same encoding, so non-ASCII
			// values survive.
			parser.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), "UTF-8");

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Clearing at every start tag keeps whitespace that comes before a child
					// element from being taken as that child's value.
					text = null;
					if(parser.getName().equals("app")) {
						currentApp = campaign.new App();
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing tags not listed below are ignored, as is any text they enclose.
					tagName = parser.getName();
					if(tagName.equals("app")) {
						assert currentApp != null;
						campaign.addApp(currentApp);

						currentApp = null;
					} else if(tagName.equals("id")) {
						assert currentApp != null && text != null;
						currentApp.setId(text);

						text = null;
					} else if(tagName.equals("repeat")) {
						assert currentApp != null && text != null;
						currentApp.setDisplayLimit(Integer.parseInt(text));

						text = null;
					} else if(tagName.equals("image")) {
						assert currentApp != null && text != null;
						currentApp.setImageUrl(text);

						text = null;
					} else if(tagName.equals("package")) {
						assert currentApp != null && text != null;
						currentApp.setPackageName(text);

						text = null;
					} else if(tagName.equals("video")) {
						assert currentApp != null && text != null;
						currentApp.setVideoUrl(text);

						text = null;
					} else if(tagName.equals("headerimage")) {
						assert currentApp != null && text != null;
						currentApp.setHeaderImageUrl(text);

						text = null;
					} else if(tagName.equals("logoimage")) {
						assert currentApp != null && text != null;
						currentApp.setLogoImageUrl(text);

						text = null;
					} else if(tagName.equals("playimage")) {
						assert currentApp != null && text != null;
						currentApp.setPlayImageUrl(text);

						text = null;
					} else if(tagName.equals("videoresolution")) {
						assert currentApp != null && text != null;
						// "640x360" or "640X360" both give width 640 and height 360. A value
						// without an x leaves split[1] missing; the resulting exception is caught
						// below, and parse returns null.
						String[] split = text.toLowerCase().split("x");
						currentApp.setVideoWidth(Integer.parseInt(split[0]));
						currentApp.setVideoHeight(Integer.parseInt(split[1]));

						text = null;
					}
					break;
				case XmlPullParser.TEXT:
					// TEXT events include whitespace between tags, so the value stored is
					// whichever text came last before the closing tag.
					text = parser.getText();
					break;
				default:
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			campaign = null;
		}

		return campaign;
	}
}
