package com.galvedex.buddylocatorlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import backend.BuddyServer;

/** Starts the backend stand-in with its seed rows and points the app's HTTP calls at it. */
final class Backend {
	static final String ALICE = "NTU1MDAwMQ==", BOB = "NTU1MDAwMg==", CAROL = "NTU1MDAwMw==";
	static final String ALICE_INFO = "{\"Data0\":{\"username\":\"" + ALICE
			+ "\",\"name\":\"Alice\",\"email\":\"alice@example.com\",\"regid\":\"regid-alice\",\"country\":\"us\"}}";
	static final String ALICE_FRIENDS = "{\"Data0\":{\"username\":\"" + BOB + "\",\"name\":\"Bob\",\"regid\":\"regid-bob\"},"
			+ "\"Data1\":{\"username\":\"" + CAROL + "\",\"name\":\"Carol\",\"regid\":\"regid-carol\"}}";

	/**
	 * Port 0 lets the system pick a free port. The seed path is resolved against the working
	 * directory of the test run.
	 */
	static HttpServer start() throws Exception {
		HttpServer server = BuddyServer.start(0, "stubs/backend/seed.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Runs the main looper until the background work has done what the test waits for. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 15 s in nanoseconds. nanoTime is used because it is not moved by wall-clock changes.
		long deadline = System.nanoTime() + 15_000_000_000L;
		boolean finished;
		while (!(finished = done.getAsBoolean()) && System.nanoTime() < deadline) {
			// Work posted to the main looper from background threads runs only when the test idles
			// the looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The last result is checked, so a condition met on the final pass still counts.
		assertTrue("timed out", finished);
	}
}
