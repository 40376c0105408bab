/*
 * Stand-in for Google Play services' GoogleAnalytics (play-services-analytics), whose client binds to the
 * Google Play services app that no machine here has. newTracker reads ga_trackingId from the tracker's XML.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context);
	}

	public Tracker newTracker(int configResId) {
		String trackingId = "";
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
			}
		} catch (Exception e) {
		}
		return new Tracker(trackingId);
	}
}
