/*
 * Walks the app's screens under Robolectric against the local server: login, main screen, update,
 * map and friend request. Each test builds an activity, fills its text fields and clicks a button.
 * It then waits with Backend.waitFor for the background call to finish, and reads either a status
 * message or the next started activity. Screens pass username, userInfoJSON and userFrdJSON to
 * each other in intent extras, and the FriendList preferences hold the same JSON.
 */
package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startBackend() throws Exception {
		server = Backend.start();
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent waitForNextActivity(Activity activity) throws InterruptedException {
		final Intent[] next = new Intent[1];
		// Polling is needed because the next activity starts only after the background backend
		// call returns; the one-slot array carries the intent out of the lambda.
		Backend.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private Intent mainScreenIntent() {
		return new Intent(app, MainsScreenActivity.class).putExtra("username", Backend.ALICE)
				.putExtra("userInfoJSON", Backend.ALICE_INFO).putExtra("userFrdJSON", Backend.ALICE_FRIENDS);
	}

	@Test
	public void signInOpensTheMainScreenAndStartsSharingOrSaysWhyNot() throws Exception {
		// The launcher intent of the package must resolve to LoginActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// On start, the login screen requests fine location permission; the test waits until that
		// request has been made.
		Backend.waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
		// Drops any activity started during setup, so later getNextStartedActivity checks see only
		// what sign-in starts.
		shadowOf(login).getNextStartedActivity();

		((TextView) login.findViewById(R.id.phoneLogin)).setText("5550001");
		((TextView) login.findViewById(R.id.passwordLogin)).setText("wrong");
		login.findViewById(R.id.sign_in).performClick();
		// A wrong password keeps the user on the login screen, shows this status and starts no
		// activity.
		Backend.waitFor(() -> text(login, R.id.login_status_message).equals("Wrong phone number or password"));
		assertNull(shadowOf(login).getNextStartedActivity());

		((TextView) login.findViewById(R.id.passwordLogin)).setText("alice123");
		login.findViewById(R.id.sign_in).performClick();
		// The right password opens the main screen with the user's JSON, stores Info in
		// FriendList, starts GCMSendDataService and finishes the login screen.
		Intent main = waitForNextActivity(login);
		assertEquals(MainsScreenActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Backend.ALICE, main.getStringExtra("username"));
		assertEquals(Backend.ALICE_INFO, main.getStringExtra("userInfoJSON"));
		assertEquals(Backend.ALICE_FRIENDS, main.getStringExtra("userFrdJSON"));
		assertEquals(Backend.ALICE_INFO, app.getSharedPreferences("FriendList", Context.MODE_PRIVATE).getString("Info", null));
		assertEquals(GCMSendDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void mainScreenShowsTheUserAndLeadsOn() throws Exception {
		MainsScreenActivity main = Robolectric.buildActivity(MainsScreenActivity.class, mainScreenIntent()).setup().get();
		assertEquals("Welcome Alice", text(main, R.id.nameMain));
		assertEquals("alice@example.com", text(main, R.id.usernameMain));
		assertEquals("us", text(main, R.id.locationMain));
		assertEquals(Backend.ALICE, text(main, R.id.phoneMain));
		assertEquals(Backend.ALICE_FRIENDS, app.getSharedPreferences("FriendList", Context.MODE_PRIVATE).getString("List", null));
		// For a single-row object, parseJSON returns that row's fields as a table keyed by field
		// name.
		Hashtable fuids = main.parseJSON("{\"Data0\":{\"uid\":\"a\",\"fuid\":\"b\"}}");
		assertEquals("b", fuids.get("fuid"));
		// The main screen fetches the user's info again in the background; the wait lasts until
		// userUpdateJSON equals the seeded row.
		Backend.waitFor(() -> main.userUpdateJSON.equals(Backend.ALICE_INFO));

		main.findViewById(R.id.EditandUpdate).performClick();
		Intent update = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateScreenActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(Backend.ALICE, update.getStringExtra("username"));
		assertEquals(Backend.ALICE_INFO, update.getStringExtra("userInfoJSON"));
		// The button with id logout opens MapActivity, and back leads to LoginActivity.
		main.findViewById(R.id.logout).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onBackPressed();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateReachesTheBackendAndComesBackWithTheFriendListKept() throws Exception {
		// The update screen is started without userFrdJSON, so the friend list it hands back to
		// the main screen must come from FriendList's List.
		app.getSharedPreferences("FriendList", Context.MODE_PRIVATE).edit().putString("List", Backend.ALICE_FRIENDS).commit();
		Intent intent = new Intent(app, UpdateScreenActivity.class).putExtra("username", Backend.ALICE)
				.putExtra("userInfoJSON", Backend.ALICE_INFO);
		UpdateScreenActivity update = Robolectric.buildActivity(UpdateScreenActivity.class, intent).setup().get();
		assertEquals("Alice", text(update, R.id.nameUpdate));
		assertEquals("alice@example.com", text(update, R.id.emailUpdate));

		((TextView) update.findViewById(R.id.nameUpdate)).setText("Alicia");
		// Once the update has reached the backend, the main screen reopens with the new name in
		// userInfoJSON and the same username.
		update.findViewById(R.id.update).performClick();
		Intent main = waitForNextActivity(update);
		assertEquals(MainsScreenActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getStringExtra("userInfoJSON").contains("\"name\":\"Alicia\""));
		assertEquals(Backend.ALICE_FRIENDS, main.getStringExtra("userFrdJSON"));
		assertEquals(Backend.ALICE, main.getStringExtra("username"));
	}

	@Test
	public void mapListsTheBuddiesWhoSharedTheirLocation() {
		app.getSharedPreferences("FriendList", Context.MODE_PRIVATE).edit().putString("List", Backend.ALICE_FRIENDS).commit();
		SharedPreferences bob = app.getSharedPreferences("5550002", Context.MODE_PRIVATE);
		bob.edit().putString("Name", "Bob").putString("Lat", "12.5").putString("Long", "77.5")
				.putString("Time", "01-01-2020 10:00:00").commit();
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// The map lists one line per buddy with a saved location, as "name lat,long time" plus a
		// newline; Carol has no saved entry and is absent.
		assertEquals("Bob 12.5,77.5 01-01-2020 10:00:00\n", text(map, R.id.buddiesMap));
	}

	@Test
	public void friendRequestLandsInUserRequest() throws Exception {
		app.getSharedPreferences("FriendList", Context.MODE_PRIVATE).edit().putString("Info", Backend.ALICE_INFO).commit();
		FriendRequestActivity request = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
		((TextView) request.findViewById(R.id.phoneRequest)).setText("5550009");
		// A request to a number with no account still reports success.
		request.findViewById(R.id.sendRequest).performClick();
		Backend.waitFor(() -> text(request, R.id.request_status_message).equals("Friend request sent"));
		String[] param = { "uid", "fuid" };
		String[] value = { Backend.ALICE, "NTU1MDAwOQ==" };
		// The backend must now hold a user_request row for Alice and the requested user, queried
		// by uid and fuid.
		assertFalse(new ServiceCalls().getUSerDataService(param, value, "user_request").equals("{}"));
	}
}
