/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm), which no registry here serves.
 * send() writes what would go out to android.util.Log (tag "GCM"); register() gives a registration id
 * made from the app's package name and the sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public void send(String to, String msgId, Bundle data) {
		StringBuilder message = new StringBuilder("to=" + to + " id=" + msgId);
		for (String key : data.keySet()) {
			message.append(' ').append(key).append('=').append(data.get(key));
		}
		Log.i("GCM", message.toString());
	}

	public String register(String... senderIds) {
		return context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
