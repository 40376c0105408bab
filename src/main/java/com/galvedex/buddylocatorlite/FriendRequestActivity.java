/*
 * Sends a friend request from the signed-in user to the phone number typed on screen. The click
 * handler turns the trimmed phone into a Base64 id in friendId and starts FriendRequestTask. The
 * task reads the user's own record from the "FriendList" preferences entry "Info", which
 * LoginActivity writes after sign-in. It passes that username and friendId to the service with
 * "user_request", and onPostExecute shows the boolean result.
 */
package com.galvedex.buddylocatorlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class FriendRequestActivity extends Activity {
	String appname = "buddylocator";
	private EditText mPhoneView;
	private TextView mRequestStatusMessageView;
	/**
	 * Set by the click handler before execute, so the task always sends the id from the latest
	 * click.
	 */
	String friendId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);

		mPhoneView = (EditText) findViewById(R.id.phoneRequest);
		mRequestStatusMessageView = (TextView) findViewById(R.id.request_status_message);

		findViewById(R.id.sendRequest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// NO_WRAP keeps the encoded id on one line, with no trailing newline, so it can be
				// sent as a single value.
				friendId = Base64.encodeToString(mPhoneView.getText().toString().trim().getBytes(), Base64.NO_WRAP);
				new FriendRequestTask().execute((Void) null);
			}
		});
	}

	public class FriendRequestTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
				// "Info" holds the user's row under "Data0". With no stored user, the default "{}"
				// has no "Data0", so get throws and the catch below returns false.
				JSONObject jsonObj_child = (JSONObject) new JSONObject(settings.getString("Info", "{}")).get("Data0");
				ServiceCalls Scall = new ServiceCalls(ServiceCalls.getUserCountry(getApplicationContext()));
				return Scall.InsertUserFrdRequestService(jsonObj_child.getString("username"), friendId, "user_request");
			} catch (Exception e) {
				// Any failure (no stored user, bad JSON or a service exception) is logged and
				// reported as false, so the user sees the failure text.
				System.out.println(appname + ":Friend request excep " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mRequestStatusMessageView.setText(success ? "Friend request sent" : "Friend request could not be sent");
		}
	}
}
