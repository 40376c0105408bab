package com.galvedex.buddylocatorlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class receiverScreen extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen on, off or user present: send the current location again
		System.out.println("BuddyLocate:Screen event " + intent.getAction());
		context.startService(new Intent(context, GCMSendDataService.class));
	}
}
