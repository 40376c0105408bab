/*
 * Stand-in for Google Play services' analytics Tracker (play-services-analytics): send() writes the hit,
 * with what set() stored, to android.util.Log (tag "GA") instead of sending it to the analytics servers.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		Log.i("GA", hit.toString());
	}
}
