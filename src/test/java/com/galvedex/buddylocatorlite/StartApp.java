/*
 * Builds the launcher activity, fills phone and password from system properties (empty when unset)
 * and clicks sign in. It waits until the login screen finishes or its status stops reading
 * "Signing in...". It then builds each activity that was started, in turn, and prints the last
 * screen's class name and every non-empty text in its view tree.
 */
package com.galvedex.buddylocatorlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and signs in with -Dphone and -Dpassword; not part of the default test run:
 * mvn -B test -Dtest=StartApp -Dphone=5550001 -Dpassword=alice123 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void signIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		((TextView) screen.findViewById(R.id.phoneLogin)).setText(System.getProperty("phone", ""));
		((TextView) screen.findViewById(R.id.passwordLogin)).setText(System.getProperty("password", ""));
		screen.findViewById(R.id.sign_in).performClick();
		Activity login = screen;
		// The lambda needs an effectively final variable, and screen is reassigned below, so login
		// holds the login screen.
		Backend.waitFor(() -> login.isFinishing()
				|| !((TextView) login.findViewById(R.id.login_status_message)).getText().toString().equals("Signing in..."));
		for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null;) {
			// Intents without a component name no class to build and are skipped.
			if (next.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
		}
		System.out.println("Open: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// The loop tests for ViewGroup on every pass, so leaf views stop the depth-first walk.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
