/*
 * Shows the logged-in user's profile from intent extras and caches the friend-list JSON under
 * FriendList/"List", the same key that GCM "List" messages write. It also wires the edit and
 * logout buttons and starts a background user_info fetch whose result is only logged. onCreate
 * swallows every exception, so missing extras leave the screen partly filled.
 */
package com.galvedex.buddylocatorlite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class MainsScreenActivity extends Activity {
	// UI references.
	String appname = "buddylocator";
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView email;
	private TextView Name;
	private TextView phone;
	private TextView location;
	private TextView bloodgroup;
	private TextView lastdonated;
	private TextView mLoginStatusMessageView;
	private CheckBox mVisibleView;
	private UserInfoTask mAuthTask = null;
	String loginName = "";

	String userUpdateJSON = "";

	@Override
	public void onBackPressed() {
		// Finishes this screen and opens LoginActivity before the default back handling runs.
		finish();
		Intent i_login = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(i_login);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_mains_screen);

			mLoginFormView = findViewById(R.id.main_form);
			mLoginStatusView = findViewById(R.id.main_login_status);
			mLoginStatusMessageView = (TextView) findViewById(R.id.main_login_status_message);

			Name = (TextView) findViewById(R.id.nameMain);
			email = (TextView) findViewById(R.id.usernameMain);
			location = (TextView) findViewById(R.id.locationMain);
			phone = (TextView) findViewById(R.id.phoneMain);

			Intent intent_main = getIntent();
			// getExtras() must be non-null and carry "username", "userInfoJSON" and "userFrdJSON";
			// otherwise the outer catch silently ends setup.
			loginName = intent_main.getExtras().getString("username");
			final String userInfoJSON = intent_main.getExtras().getString("userInfoJSON");
			String userFrdJSON = intent_main.getExtras().getString("userFrdJSON");
			
			try{
			SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("List", userFrdJSON);
		    editor.commit();
			}catch(Exception e){
			
			}

			JSONObject jsonObj_parent;
			try {
				jsonObj_parent = new JSONObject(userInfoJSON);
				// Expects {"Data0":{name,email,country,username}}, and the username is what fills
				// the phone view. A missing key throws JSONException, skips the remaining setText
				// calls and is logged.
				JSONObject jsonObj_child = (JSONObject) jsonObj_parent.get("Data0");
				Name.setText("Welcome " + jsonObj_child.getString("name"));
				email.setText(jsonObj_child.getString("email"));
				location.setText(jsonObj_child.getString("country"));
				phone.setText(jsonObj_child.getString("username"));
			} catch (Exception e_json) {
				System.out.println(appname + ":Excep " + e_json.toString());
			}
			findViewById(R.id.EditandUpdate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Finishing first keeps this screen off the back stack; the same user JSON is
					// forwarded.
					finish();
					Intent i_mainscreen = new Intent(getApplicationContext(), UpdateScreenActivity.class);
					i_mainscreen.putExtra("username", loginName);
					i_mainscreen.putExtra("userInfoJSON", userInfoJSON);
					startActivity(i_mainscreen);
				}
			});

			findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					// The logout button opens MapActivity without passing any extras.
					Intent i_login = new Intent(getApplicationContext(), MapActivity.class);
					startActivity(i_login);
				}
			});
			mAuthTask = new UserInfoTask();
			mAuthTask.execute((Void) null);
		} catch (Exception e) {

		}
	}

	/**
	 * Walks Data0 up to Data(n-1), where n is the number of top-level keys, and keeps only "fuid"
	 * entries. Because the key repeats, later objects overwrite earlier ones:
	 * {"Data0":{"fuid":"7"},"Data1":{"fuid":"9"}} yields {fuid=9}. A missing or non-object DataN
	 * stops the walk and returns what was gathered.
	 */
	public Hashtable parseJSON(String jsonvalue) {
		Hashtable h_result = new Hashtable();
		try {
			JSONObject jsonObj = new JSONObject(jsonvalue);
			for (int i_json = 0; i_json < jsonObj.length(); i_json++) {
				JSONObject jsonObj_child = (JSONObject) jsonObj.get("Data" + i_json);
				Iterator<String> keys = jsonObj_child.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (key.equalsIgnoreCase("fuid")) {
						h_result.put(key, jsonObj_child.get(key).toString());
					}
				}
			}
		} catch (Exception e) {

		}
		return h_result;
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and above the two views cross-fade; older versions just switch visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// The view is made visible before animating so a fade-in can be seen; the end listener
			// then sets the final VISIBLE or GONE state.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Runs the user_info request off the main thread, using the device's country to build
	 * ServiceCalls, and stores the response in userUpdateJSON.
	 */
	public class UserInfoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String country = ServiceCalls.getUserCountry(getApplicationContext());
				ServiceCalls Scall = new ServiceCalls(country);
				// Send username to get User info
				String[] param = new String[1];
				String[] value = new String[1];

				param[0] = "username";
				value[0] = loginName;

				userUpdateJSON = Scall.getUSerDataService(param, value, "user_info");

				// Waits two seconds after the request; it returns false only if this sleep is
				// interrupted.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The task reference is cleared and the progress view hidden on the UI thread in both
			// the success and cancel paths.
			mAuthTask = null;
			showProgress(false);

			if (success) {
				System.out.println(appname + ":USER update JSON " + userUpdateJSON);
			} else {
				System.out.println(appname + ":USER update json failure");
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

}
