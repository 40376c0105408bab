/*
 * Drives GCMSendDataService against the local server from Backend.start, with Alice signed in.
 * @Before seeds FriendList with Alice's own row and her two buddies and grants location
 * permissions; @After stops the server. Pushes that were sent are read back from the "GCM" log tag
 * by sent, and the notification text by notified. The tests cover five areas: sending a position
 * to unblocked buddies once per interval, pulling friends and requests, the location-off path, the
 * invite notification with the screen-on restart, and the reload and teardown of the service's
 * lists and listeners.
 */
package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMSendDataServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences friendList = app.getSharedPreferences("FriendList", Context.MODE_PRIVATE);
	private HttpServer server;

	@Before
	public void signedIn() throws Exception {
		// Aligns the Robolectric clock with the wall clock, so the times the service writes are
		// current.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		server = Backend.start();
		// These entries supply the signed-in user and buddy list; the pushed messages carry
		// Alice's number and name from them.
		friendList.edit().putString("Info", Backend.ALICE_INFO).putString("List", Backend.ALICE_FRIENDS).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	private GCMSendDataService start(Intent intent) {
		// Returns the service instance so tests can call its methods or read its fields.
		return Robolectric.buildService(GCMSendDataService.class, intent).create().startCommand(0, 1).get();
	}

	private List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCM")) {
			sent.add(item.msg);
		}
		return sent;
	}

	private String notified() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// There is no null check here, unlike the notification service test, so call this only
		// where a notification is expected.
		Notification notification = shadowOf(manager).getNotification(GCMSendDataService.NOTIFICATION_ID);
		return shadowOf(notification).getContentText().toString();
	}

	@Test
	public void sendsTheGivenLocationToUnblockedBuddiesOncePerSyncInterval() throws Exception {
		// Carol is blocked, so of Alice's two buddies only Bob gets a push: one "GCM" log line
		// addressed to Bob's regid.
		app.getSharedPreferences("blockedList", Context.MODE_PRIVATE).edit().putBoolean("5550003", true).commit();
		start(new Intent().putExtra("lat", "12.5").putExtra("long", "77.5"));
		SharedPreferences settings = app.getSharedPreferences("buddylocator", Context.MODE_PRIVATE);
		// The push runs on a background thread; lastGCMPush appears when it is done, and it holds
		// the same time that went into the message.
		Backend.waitFor(() -> settings.contains("lastGCMPush"));
		String time = settings.getString("lastGCMPush", null);
		List<String> sent = sent();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).startsWith("to=regid-bob@gcm.googleapis.com "));
		assertTrue(sent.get(0).contains("message=5550001#Alice#12.5#77.5#" + time));

		// A second start with a new position inside the interval sends nothing; the one-second
		// sleep gives a stray send time to reach the log.
		start(new Intent().putExtra("lat", "13.5").putExtra("long", "78.5"));
		Thread.sleep(1000);
		assertEquals(1, sent().size());
	}

	@Test
	public void pullsFriendsAndRequestsFromTheBackend() throws Exception {
		// Adds a user_request row linking Alice and Carol. The local List is then emptied, so its
		// restored value shows that the service fetched it.
		new ServiceCalls().InsertUserFrdRequestService(Backend.ALICE, Backend.CAROL, "user_request");
		friendList.edit().putString("List", "{}").commit();
		start(new Intent());
		// reverseGCMTime being written marks the end of the pull from the backend.
		Backend.waitFor(() -> app.getSharedPreferences("buddylocator", Context.MODE_PRIVATE).contains("reverseGCMTime"));
		assertEquals(Backend.ALICE_FRIENDS, friendList.getString("List", null));
		assertEquals("{\"Data0\":{\"username\":\"" + Backend.CAROL + "\",\"name\":\"Carol\",\"regid\":\"regid-carol\"}}",
				friendList.getString("Request", null));
	}

	@Test
	public void notifiesWhenLocationIsOffAndSendsWhenItComes() throws Exception {
		// With location mode off, starting the service posts the prompt at once, without waiting
		// on background work.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		start(new Intent());
		assertEquals("Turn on Location Reporting for better Results !", notified());

		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(12.25);
		location.setLongitude(77.75);
		// A network fix arriving later reaches the service's location listener, which saves the
		// latitude as a string and pushes the new position.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Backend.waitFor(() -> app.getSharedPreferences("buddylocator", Context.MODE_PRIVATE).contains("lastGCMPush"));
		assertEquals("12.25", app.getSharedPreferences("buddylocator", Context.MODE_PRIVATE).getString("latitude", null));
		assertTrue(sent().get(0).contains("message=5550001#Alice#12.25#77.75#"));
	}

	@Test
	public void invitesFriendsAndStartsAgainWhenTheScreenComesOn() throws Exception {
		// With example_checkbox off, starting the service posts the invite notification asserted
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("example_checkbox", false).commit();
		GCMSendDataService service = start(new Intent().putExtra("lat", "12.5").putExtra("long", "77.5"));
		assertEquals("Invite your friends to use the application.Share and track their location realtime !", notified());
		assertNotEquals("empty", service.registerGCM());

		// Clears earlier starts, so the next recorded start can only come from the screen-on
		// broadcast, which restarts the service as receiverScreen does.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Backend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(GCMSendDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void reloadingTheListsDropsRemovedFacebookFriends() {
		friendList.edit().putString("fbInfo", Backend.ALICE_INFO).putString("fbList", Backend.ALICE_FRIENDS).commit();
		Intent intent = new Intent().putExtra("lat", "12.5").putExtra("long", "77.5");
		ServiceController<GCMSendDataService> controller = Robolectric.buildService(GCMSendDataService.class, intent).create().startCommand(0, 1);
		// After the first start, Carol is removed from fbList.
		friendList.edit().putString("fbList", "{\"Data0\":{\"username\":\"" + Backend.BOB + "\",\"name\":\"Bob\",\"regid\":\"regid-bob\"}}").commit();
		// The second startCommand reloads the lists, so hFBFriendList is left holding only Bob,
		// keyed as "number#name".
		controller.startCommand(0, 2);
		assertEquals("[5550002#Bob]", controller.get().hFBFriendList.keySet().toString());
	}

	@Test
	public void destroyStopsTheTimerAndTheLocationListener() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ServiceController<GCMSendDataService> controller = Robolectric.buildService(GCMSendDataService.class, new Intent()).create()
				.startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
		GCMSendDataService service = controller.destroy().get();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		// Timer.schedule throws IllegalStateException on a cancelled timer, which shows that
		// onDestroy cancelled it.
		assertThrows(IllegalStateException.class, () -> service.timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 60000));
	}
}
