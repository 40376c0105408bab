/*
 * Checks how GCMNotificationIntentService handles incoming GCM messages. Each test delivers
 * '#'-separated strings through deliver, then reads back two things: what the service stored in
 * named SharedPreferences files, and the notification it posted under NOTIFICATION_ID, read
 * through notified. The first field of the message picks the case: a plain buddy location, Share,
 * ChatMessage, List, Info, Request, AdminMessage or FriendRequest. notified returns null when
 * nothing was posted, so a missing notification is asserted with assertNull.
 */
package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a GCM message as the host does: it starts the listener service with the message intent. */
	private void deliver(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("message", message);
		// create() followed by startCommand(0, 1) runs onCreate and then onStartCommand with this
		// intent, as a startService call would, with flags 0 and start id 1.
		Robolectric.buildService(GCMNotificationIntentService.class, intent).create().startCommand(0, 1);
	}

	private String notified() {
		Notification notification = shadowOf(notifications).getNotification(GCMNotificationIntentService.NOTIFICATION_ID);
		if (notification == null) {
			return null;
		}
		// Every posted notification must open LoginActivity when tapped, and every test checks
		// this because the check runs inside notified.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		return shadowOf(notification).getContentText().toString();
	}

	@Test
	public void buddyLocationIsStoredAndNotifiedOnlyWhenNear() {
		// Aligns the Robolectric clock with the host's wall clock before a timestamp is taken from
		// it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// This is the user's own position; the buddy positions below are compared against it.
		app.getSharedPreferences("buddylocator", Context.MODE_PRIVATE).edit().putString("latitude", "12.9716").putString("longtitude", "77.5946").commit();
		String now = ServiceCalls.getCurrentTimeAndorid();

		// Carol is 13.0166 - 12.9716 = 0.045 degrees of latitude away, about 5 km, and gets no
		// notification.
		deliver("5550003#Carol#13.0166#77.5946#" + now);
		// Data sent by a buddy lands in a preferences file named after the sender's number, under
		// the keys Name, Lat, Long and Time.
		SharedPreferences carol = app.getSharedPreferences("5550003", Context.MODE_PRIVATE);
		assertEquals("Carol", carol.getString("Name", null));
		assertEquals("13.0166", carol.getString("Lat", null));
		assertEquals("77.5946", carol.getString("Long", null));
		assertEquals(now, carol.getString("Time", null));
		assertNull(notified());

		// Bob is 12.9806 - 12.9716 = 0.009 degrees away, about 1 km, and is notified, so the
		// nearness limit lies between 1 and 5 km.
		deliver("5550002#Bob#12.9806#77.5946#" + now);
		assertEquals("Your Friend Bob is near your current location", notified());
	}

	@Test
	public void sharedPinChatAndListsAreKept() {
		// A Share message has the form lat#long#name; it is stored as "lat#long" under "Shared Pin
		// From " plus the name.
		deliver("Share#12.97#77.59#Bob");
		assertEquals("12.97#77.59", app.getSharedPreferences("SharedPin", Context.MODE_PRIVATE).getString("Shared Pin From Bob", null));
		assertTrue(notified().startsWith("Your Friend Bob invited you to a location"));

		// Chat history is kept newest first and joined with '~', and the notification shows only
		// the latest text.
		deliver("ChatMessage#5550002#hello");
		deliver("ChatMessage#5550002#are you there");
		assertEquals("are you there~hello", app.getSharedPreferences("5550002", Context.MODE_PRIVATE).getString("Chat", null));
		assertEquals("are you there", notified());

		// The List, Info and Request payloads are stored unchanged in FriendList under keys of the
		// same names.
		deliver("List#" + Backend.ALICE_FRIENDS);
		deliver("Info#" + Backend.ALICE_INFO);
		deliver("Request#{}");
		SharedPreferences friendList = app.getSharedPreferences("FriendList", Context.MODE_PRIVATE);
		assertEquals(Backend.ALICE_FRIENDS, friendList.getString("List", null));
		assertEquals(Backend.ALICE_INFO, friendList.getString("Info", null));
		assertEquals("{}", friendList.getString("Request", null));
	}

	@Test
	public void messageNotificationsFollowTheSetting() {
		// With notifications_new_message off, neither AdminMessage nor FriendRequest posts a
		// notification; once it is on, FriendRequest posts its text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", false).commit();
		deliver("AdminMessage#maintenance tonight");
		deliver("FriendRequest#Bob wants to be your buddy");
		assertNull(notified());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", true).commit();
		deliver("FriendRequest#Bob wants to be your buddy");
		assertEquals("Bob wants to be your buddy", notified());
	}
}
