/*
 * Signs the user in with phone number and password, then caches the user's record and opens the
 * main screen. The click handler fills loginName and password and starts UserLoginTask. Only after
 * ServiceCalls.LoginService accepts them does the task fetch the user's own row from "user_info"
 * and the friend rows through "user_friend". onPostExecute saves the user row as "Info" in the
 * "FriendList" preferences and starts GCMSendDataService. It then opens MainsScreenActivity with
 * the username and both JSON strings.
 */
package com.galvedex.buddylocatorlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity {
	// UI references.
	String appname = "buddylocator";
	private EditText mPhoneView;
	private EditText mPasswordView;
	private TextView mLoginStatusMessageView;
	/**
	 * Holds the running task and is reset to null when it finishes.
	 */
	private UserLoginTask mAuthTask = null;
	String loginName = "";
	String password = "";
	/**
	 * Both JSON fields start as "{}" and are overwritten by the task only when the login succeeds.
	 */
	String userInfoJSON = "{}";
	String userFrdJSON = "{}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mPhoneView = (EditText) findViewById(R.id.phoneLogin);
		mPasswordView = (EditText) findViewById(R.id.passwordLogin);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		// Asks for fine location access as soon as the sign-in screen opens, with request code 1.
		ServiceCalls.givePermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, 1);

		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Usernames are the Base64 of the phone number
				loginName = Base64.encodeToString(mPhoneView.getText().toString().trim().getBytes(), Base64.NO_WRAP);
				// Unlike the phone, the password is not trimmed, so leading or trailing spaces
				// count as part of it.
				password = mPasswordView.getText().toString();
				mLoginStatusMessageView.setText("Signing in...");
				mAuthTask = new UserLoginTask();
				mAuthTask.execute((Void) null);
			}
		});
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			String country = ServiceCalls.getUserCountry(getApplicationContext());
			ServiceCalls Scall = new ServiceCalls(country);
			// A rejected login returns at once, so no user or friend data is fetched.
			if (!Scall.LoginService(loginName, password)) {
				return false;
			}
			String[] param = { "username" };
			String[] value = { loginName };
			userInfoJSON = Scall.getUSerDataService(param, value, "user_info");
			String[] returnparam = { "username", "name", "regid" };
			// Asks for username, name and regid of the user's friends, passing the tables
			// "user_info" and "user_friend", the link columns "fuid" and "uid", and loginName.
			userFrdJSON = Scall.getUserFrdDataService(returnparam, "username", "user_info", "fuid", "uid", loginName, "user_friend");
			// Returns true once the login passes, whatever the two fetches gave back.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			if (success) {
				System.out.println(appname + ":USER login JSON " + userInfoJSON);
				SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("Info", userInfoJSON);
				// commit writes synchronously, so "Info" is stored before the service and the next
				// screen start.
				editor.commit();
				startService(new Intent(getApplicationContext(), GCMSendDataService.class));

				Intent i_mainscreen = new Intent(getApplicationContext(), MainsScreenActivity.class);
				i_mainscreen.putExtra("username", loginName);
				i_mainscreen.putExtra("userInfoJSON", userInfoJSON);
				i_mainscreen.putExtra("userFrdJSON", userFrdJSON);
				startActivity(i_mainscreen);
				// Finishing removes the sign-in screen, so Back from the main screen does not
				// return here.
				finish();
			} else {
				mLoginStatusMessageView.setText("Wrong phone number or password");
			}
		}
	}
}
