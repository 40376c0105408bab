/*
 * Stand-in for Google Play services' GCM listener (play-services-gcm), which no registry here serves.
 * The host delivers a message by starting this service with an intent whose extras are the message
 * data plus "from"; onStartCommand hands them to onMessageReceived(from, extras).
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent.getExtras();
		String from = extras.getString("from");
		extras.remove("from");
		onMessageReceived(from, extras);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	public void onMessageSent(String msgId) {
	}

	public void onSendError(String msgId, String error) {
	}
}
