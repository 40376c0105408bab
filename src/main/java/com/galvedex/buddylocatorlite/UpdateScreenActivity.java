/*
 * Lets the signed-in user edit name, email and country. The fields are filled from the
 * "userInfoJSON" extra, and the username comes from the "username" extra. On click, UserUpdateTask
 * sends one update per field and then fetches the user's row again from "user_info". On success it
 * opens MainsScreenActivity with the new row and the friend list cached under "List" in the
 * "FriendList" preferences, then finishes. On failure it shows a retry message and the user stays
 * on this screen.
 */
package com.galvedex.buddylocatorlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class UpdateScreenActivity extends Activity {
	// UI references.
	String appname = "buddylocator";
	private EditText Name;
	private EditText email;
	private EditText location;
	private TextView mUpdateStatusMessageView;
	/**
	 * Holds the running task and is reset to null when it finishes.
	 */
	private UserUpdateTask mAuthTask = null;
	String loginName = "";
	String newName = "";
	String newEmail = "";
	String newCountry = "";
	/**
	 * Filled with the row fetched after the updates and passed to the main screen on success.
	 */
	String userUpdateJSON = "{}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_screen);

		Name = (EditText) findViewById(R.id.nameUpdate);
		email = (EditText) findViewById(R.id.emailUpdate);
		location = (EditText) findViewById(R.id.countryUpdate);
		mUpdateStatusMessageView = (TextView) findViewById(R.id.update_status_message);

		Intent intent_update = getIntent();
		// Requires the starting intent to carry extras. getExtras() on an intent without them
		// gives null and this line throws.
		loginName = intent_update.getExtras().getString("username");
		String userInfoJSON = intent_update.getExtras().getString("userInfoJSON");
		try {
			// The fields are filled in order, so if "email" is missing the name is set, but email
			// and country stay blank because getString throws first.
			JSONObject jsonObj_child = (JSONObject) new JSONObject(userInfoJSON).get("Data0");
			Name.setText(jsonObj_child.getString("name"));
			email.setText(jsonObj_child.getString("email"));
			location.setText(jsonObj_child.getString("country"));
		} catch (Exception e_json) {
			System.out.println(appname + ":Excep " + e_json.toString());
		}

		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All three values are trimmed before sending, so surrounding spaces never reach
				// the server.
				newName = Name.getText().toString().trim();
				newEmail = email.getText().toString().trim();
				newCountry = location.getText().toString().trim();
				mUpdateStatusMessageView.setText("Updating...");
				mAuthTask = new UserUpdateTask();
				mAuthTask.execute((Void) null);
			}
		});
	}

	public class UserUpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			String country = ServiceCalls.getUserCountry(getApplicationContext());
			ServiceCalls Scall = new ServiceCalls(country);
			// && stops at the first failure. If name succeeds and email fails, country is never
			// sent and success is false, leaving the name already changed on the server.
			boolean success = Scall.UpdateDataForAnyUsername(loginName, "name", newName)
					&& Scall.UpdateDataForAnyUsername(loginName, "email", newEmail)
					&& Scall.UpdateDataForAnyUsername(loginName, "country", newCountry);
			String[] param = { "username" };
			String[] value = { loginName };
			// The row is fetched even after a failed update, but it is only used when success is
			// true.
			userUpdateJSON = Scall.getUSerDataService(param, value, "user_info");
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			if (success) {
				System.out.println(appname + ":USER update JSON " + userUpdateJSON);
				SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
				Intent i_mainscreen = new Intent(getApplicationContext(), MainsScreenActivity.class);
				i_mainscreen.putExtra("username", loginName);
				i_mainscreen.putExtra("userInfoJSON", userUpdateJSON);
				// Passes the friend list saved in preferences instead of fetching it again, or
				// "{}" if none is stored.
				i_mainscreen.putExtra("userFrdJSON", settings.getString("List", "{}"));
				startActivity(i_mainscreen);
				// Finishing removes this screen, so Back from the main screen does not return to
				// the edit form.
				finish();
			} else {
				mUpdateStatusMessageView.setText("Update failed, please try again");
			}
		}
	}
}
