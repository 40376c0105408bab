/*
 * Shows each friend's last known position as text, one line per friend with name,
 * latitude,longitude and time. It reads the friend list stored under "List" in the "FriendList"
 * preferences. For each entry it decodes the Base64 username back to a phone and opens the
 * preferences file of that name. Friends with no stored "Lat" are left out.
 */
package com.galvedex.buddylocatorlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import org.json.JSONObject;

public class MapActivity extends Activity {
	String appname = "buddylocator";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		StringBuilder buddies = new StringBuilder();
		try {
			SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
			JSONObject jsonObj = new JSONObject(settings.getString("List", "{}"));
			// Assumes keys run Data0 to Data(n-1): for a list of 2 entries, i reads "Data0" then
			// "Data1". A missing key makes get throw and ends the loop early.
			for (int i_json = 0; i_json < jsonObj.length(); i_json++) {
				JSONObject jsonObj_child = (JSONObject) jsonObj.get("Data" + i_json);
				byte[] decodedKey = Base64.decode(jsonObj_child.getString("username").trim(), Base64.DEFAULT);
				// Each buddy's last location is kept in preferences named by the buddy's phone
				SharedPreferences buddy = getSharedPreferences(new String(decodedKey).trim(), MODE_PRIVATE);
				if (buddy.contains("Lat")) {
					// Example line: a buddy named Ann at 1.5,2.5 at 10:00 gives "Ann 1.5 ,2.5
					// 10:00" with single spaces, i.e. "Ann 1.5,2.5 10:00".
					buddies.append(buddy.getString("Name", "") + " " + buddy.getString("Lat", "") + ","
							+ buddy.getString("Long", "") + " " + buddy.getString("Time", "") + "\n");
				}
			}
		} catch (Exception e_json) {
			// Because the text is set after the catch, lines built before an error are still
			// shown.
			System.out.println(appname + ":Excep " + e_json.toString());
		}
		((TextView) findViewById(R.id.buddiesMap)).setText(buddies.toString());
	}
}
