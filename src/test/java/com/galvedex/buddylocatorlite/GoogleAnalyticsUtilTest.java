/*
 * Checks that each of GoogleAnalyticsUtil's three send methods logs exactly one hit under the tag
 * "GA", in call order. The hits carry, in turn, the event's category, action and label, the
 * exception text, and the user id, along with the tracking id.
 */
package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsUtilTest {

	@Test
	public void theStartedAppSendsEventsExceptionsAndTheUserId() {
		GoogleAnalyticsUtil analytics = GoogleAnalyticsUtil.getInstance();
		analytics.sendEventValueforGA("Location", "Shared", "5550001");
		analytics.sendExceptionForGA("onStart", "no provider", true);
		analytics.sendUseridInfoForGA("NTU1MDAwMQ==", "Login", "SignIn");

		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GA");
		assertEquals(3, hits.size());
		assertTrue(hits.get(0).msg.contains("&ea=Shared, &ec=Location, &el=5550001"));
		assertTrue(hits.get(0).msg.contains("&tid=UA-00000000-0"));
		// The place and the message are joined by a colon, and a fatal flag of true becomes exf=1.
		assertTrue(hits.get(1).msg.contains("&exd=onStart:no provider, &exf=1"));
		assertTrue(hits.get(2).msg.contains("&ea=SignIn, &ec=Login"));
		assertTrue(hits.get(2).msg.contains("&uid=NTU1MDAwMQ=="));
	}
}
