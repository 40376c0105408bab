/*
 * Tests ServiceCalls in four groups. The first is a full round against the local server: register,
 * login, password change, user info insert, query and update, a friend link with its join query,
 * and delete. The others cover the date difference helpers, an encrypt and decrypt round trip, and
 * the SIM country and permission helpers.
 */
package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

	@Test
	public void backendCallsGiveTheAnswersTheirCallersExpect() throws Exception {
		HttpServer server = Backend.start();
		try {
			ServiceCalls Scall = new ServiceCalls("us");
			// The password holds a comma, an ampersand, a space and a plus. The server splits
			// query pairs on '&' and search values on commas, so these characters must reach it
			// encoded for login to match.
			assertTrue(Scall.RegisterUserService("NTU1MDAwOQ==", "pw,9&x"));
			assertTrue(Scall.LoginService("NTU1MDAwOQ==", "pw,9&x"));
			assertFalse(Scall.LoginService("NTU1MDAwOQ==", "pw"));
			assertTrue(Scall.UpdatePasswordDataForUserService("NTU1MDAwOQ==", "new pw+1"));
			assertTrue(Scall.LoginService("NTU1MDAwOQ==", "new pw+1"));

			assertTrue(Scall.InsertDataForUserService("NTU1MDAwOQ==", "Dan", "dan@example.com", "in", "regid-dan"));
			String[] param = { "username" };
			String[] value = { "NTU1MDAwOQ==" };
			assertTrue(Scall.getUSerDataService(param, value, "user_info").contains("\"email\":\"dan@example.com\""));
			assertTrue(Scall.UpdateDataForAnyUsername("NTU1MDAwOQ==", "name", "Daniel Smith"));
			assertTrue(new ServiceCalls().getUSerDataService(param, value, "user_info").contains("\"name\":\"Daniel Smith\""));
			// Updating a username that has no row returns false, because the server answers "{}".
			assertFalse(Scall.UpdateDataForAnyUsername("NTU1MDAwMA==", "name", "Nobody"));

			// The user_friend row links the new user to Alice, and the join then returns only the
			// requested columns of Alice's row, leaving out email and country.
			assertTrue(Scall.InsertUserFrdRequestService("NTU1MDAwOQ==", Backend.ALICE, "user_friend"));
			String[] returnparam = { "username", "name", "regid" };
			assertEquals("{\"Data0\":{\"username\":\"" + Backend.ALICE + "\",\"name\":\"Alice\",\"regid\":\"regid-alice\"}}",
					Scall.getUserFrdDataService(returnparam, "username", "user_info", "fuid", "uid", "NTU1MDAwOQ==", "user_friend"));

			// Delete succeeds once; afterwards the query gives "{}", and a second delete returns
			// false because no row is left.
			assertTrue(Scall.DeleteDataForUserService("NTU1MDAwOQ==", "username", "user_info"));
			assertEquals("{}", Scall.getUSerDataService(param, value, "user_info"));
			assertFalse(Scall.DeleteDataForUserService("NTU1MDAwOQ==", "username", "user_info"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dateRulesCountWholeDaysOnceAndRejectUnreadableDates() throws Exception {
		// Dates are day-month-year, so 1 to 3 January is 2 days, and 2 × 1440 = 2880 minutes.
		assertEquals(2880, ServiceCalls.getDifferenceFromDatesInMinutes("01-01-2020 00:00:00", "03-01-2020 00:00:00"));
		// For 1 day, 2 hours and 5 minutes, the day is shown once in brackets and is not counted
		// again in the hours.
		assertEquals("(1 Day) 2 Hours 5 Minutes  Before",
				ServiceCalls.getDifferenceFromDates("01-01-2020 00:00:00", "02-01-2020 02:05:00"));
		// Under one minute, only seconds are shown.
		assertEquals("30 Seconds  Before", ServiceCalls.getDifferenceFromDates("01-01-2020 00:00:00", "01-01-2020 00:00:30"));
		// A date that cannot be read gives -1 from the minutes form and an empty string from the
		// text form.
		assertEquals(-1, ServiceCalls.getDifferenceFromDatesInMinutes("0", "01-01-2020 00:00:00"));
		assertEquals("", ServiceCalls.getDifferenceFromDates("yesterday", "01-01-2020 00:00:00"));

		String before = ServiceCalls.getCurrentTimeAndorid();
		// Moving the clock forward by 2 days and 5 minutes gives 2880 + 5 = 2885 minutes.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2 * 24 * 60 + 5));
		assertEquals(2885, ServiceCalls.getDifferenceFromDatesInMinutes(before, ServiceCalls.getCurrentTimeAndorid()));
	}

	@Test
	public void decryptReadsWhatEncryptWrote() {
		ServiceCalls Scall = new ServiceCalls();
		// The key is 16 characters long; decrypting the encrypted text with the same key must give
		// back the original.
		assertEquals("5550001#Alice", Scall.decrypt("0123456789abcdef", Scall.encrypt("0123456789abcdef", "5550001#Alice")));
	}

	@Test
	public void countryComesFromTheSimAndPermissionsFromTheGrant() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("IN");
		// The SIM's country code is returned in lower case.
		assertEquals("in", ServiceCalls.getUserCountry(app));

		// Permission is denied until the shadow application grants it.
		assertFalse(ServiceCalls.selfPermissionGranted(app, Manifest.permission.ACCESS_FINE_LOCATION));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(ServiceCalls.selfPermissionGranted(app, Manifest.permission.ACCESS_FINE_LOCATION));
	}
}
