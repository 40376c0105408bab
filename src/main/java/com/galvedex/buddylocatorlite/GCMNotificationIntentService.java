/*
 * Handles incoming GCM pushes by turning the "message" payload into '#'-separated fields and
 * routing on them. A message with five or more fields is a buddy location update: it is stored in
 * a preferences file named by field 0, and then checkFriendNearby may raise a proximity alert. A
 * shorter message is routed by its tag in field 0: friend-list data, shared pins, friend requests,
 * admin messages or chat lines. These are saved to preferences, and some also post a notification.
 * sendNotification always reuses NOTIFICATION_ID, so each new notification replaces the one before
 * it.
 */
package com.galvedex.buddylocatorlite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GCMNotificationIntentService extends GcmListenerService {
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCMNotificationService";

	 String notificationType = "map";
  @Override
  public void onMessageSent(String msgId) {
     Log.d(TAG, "MESSAGE SENT "+ msgId);
  }

  @Override
  public void onSendError(String msgId, String error) {
     Log.d(TAG, "MESSAGE SENT error "+msgId+" "+error);
  }

  @Override
  public void onMessageReceived(String from, Bundle data) {
  try{
     Log.d(TAG, "gcm message type is "+data.toString());
     // Save received GCM Notifcation to Preferences
     if (!data.isEmpty()) {
       // Bundle.get returns null when the key is absent, so toString then throws; the outer catch
       // logs this and the message is dropped.
       String GCMMessage = data.get("message").toString();
       System.out.println("buddylocate:GCM Message  :"+GCMMessage);
       // Mapping '$' to '#' makes both characters field separators, so "a$b#c" splits into [a, b,
       // c].
       GCMMessage = GCMMessage.replace("$", "#");
       String[] GCMMessages = GCMMessage.split("#");
       
       // At least five fields: [0] preference file name, [1] buddy name, [2] latitude, [3]
       // longitude, [4] time.
       if(GCMMessages.length>4){
    	    // GCM Message for Location Tracking
    	   notificationType = "map";
    	    SharedPreferences settings = getSharedPreferences(GCMMessages[0], MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit(); 
		    String nowdate = ServiceCalls.getCurrentTimeAndorid();
		   
		    editor.putString("Name", GCMMessages[1]);
		    editor.putString("Lat", GCMMessages[2]);
		    editor.putString("Long", GCMMessages[3]);
		    try{
		    editor.putString("Time", GCMMessages[4]);
		    }catch(Exception e){
		    editor.putString("Time", nowdate);
		    }
		    
		    // This reads the committed value from settings, not the pending put, so it yields the
		    // previously stored time, or the default on the first update.
		    String prevSyncTime = settings.getString("Time", "01-01-2000 01:00:00");
		// Check for difference in time
		    long differenceInTime = ServiceCalls.getDifferenceFromDatesInSeconds(prevSyncTime, GCMMessages[4]);
		    // The edits are committed and the proximity check runs only for a positive difference;
		    // otherwise the editor is discarded and the stored position stays unchanged.
		    if(differenceInTime>0){
				editor.commit();
				checkFriendNearby(GCMMessages[1],GCMMessages[2],GCMMessages[3],GCMMessages[4]);
		    }
    	   
       }
       else{
	       // Each of these tags writes field 1 under its own key in FriendList, so a newer message
	       // replaces the older one. A one-field message throws on [1] and lands in the outer
	       // catch.
	       if(GCMMessages[0].equalsIgnoreCase("Info")||GCMMessages[0].equalsIgnoreCase("List")||GCMMessages[0].equalsIgnoreCase("Request")){
	    	   SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();   
			    editor.putString(GCMMessages[0], GCMMessages[1]);
			      
			    editor.commit();
			    
	       }
	       if(GCMMessages[0].equalsIgnoreCase("Share")){
	    	   SharedPreferences settings = getSharedPreferences("SharedPin", MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();   
			    // Fields are [1] latitude, [2] longitude, [3] sender. The key includes the sender,
			    // so each sender keeps only their latest pin, stored as "lat#lon".
			    editor.putString("Shared Pin From "+GCMMessages[3], GCMMessages[1]+"#"+GCMMessages[2]);
			    editor.commit();
			    String translatedaddress = "";
			    // If parsing or geocoding fails, the address stays empty and the invitation is
			    // still notified.
			    try{
			    translatedaddress = getAddress(Double.parseDouble(GCMMessages[1]),Double.parseDouble(GCMMessages[2]));
			    }catch(Exception e){
			    	
			    }
			    sendNotification("Your Friend "+GCMMessages[3]+" invited you to a location "+translatedaddress);
	       }
	       // The Share notification above ignores this setting; the tags below are only notified
	       // when "notifications_new_message" is on, and it defaults to true.
	       SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	       boolean defaultAllowLNotifcationValue = sharedPref.getBoolean("notifications_new_message", true);
		if(defaultAllowLNotifcationValue){
			if(GCMMessages[0].equalsIgnoreCase("FriendRequest")){
				   sendNotification(GCMMessages[1]);
			}
			if(GCMMessages[0].equalsIgnoreCase("AdminMessage"))
			    sendNotification(GCMMessages[1]);
			// Field [1] names a per-sender preferences file and [2] is the text. New lines are
			// prepended with '~', so a queue "hi" plus "yo" becomes "yo~hi". A stored queue of one
			// character or fewer is overwritten rather than kept.
			if(GCMMessages[0].equalsIgnoreCase("ChatMessage")){
				notificationType = "chat";
				 SharedPreferences settings = getSharedPreferences(GCMMessages[1], MODE_PRIVATE);
				 String QueueChat = settings.getString("Chat", "");
				 SharedPreferences.Editor editor = settings.edit();
				 String newChat = GCMMessages[2];
				 if(QueueChat.length()>1){
					 newChat = newChat+"~"+QueueChat;
				 }
				 editor.putString("Chat", newChat);
				 editor.commit();
				 sendNotification(GCMMessages[2]);
			}
		}
	    }
       	
       }
  } catch (Exception e_GCMReceive) {

		// Logging is wrapped again so that a failure while printing cannot escape the service.
		try {
			System.out.println("buddylocate:GCM Exep in GCM Receive :"+e_GCMReceive.toString());
		  } catch (Exception e) {

		  }

  }
	
  }
  /**
   * Tapping opens LoginActivity. Cancelling and then notifying with the same ID leaves at most one
   * notification from this service on screen.
   */
  private void sendNotification(String msg) {
      mNotificationManager = (NotificationManager)
              this.getSystemService(Context.NOTIFICATION_SERVICE);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
              new Intent(this, LoginActivity.class), 0);
      NotificationCompat.Builder mBuilder =
              new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.gcm_cloud)
              .setContentTitle("Buddy Locate Notification")
              .setStyle(new NotificationCompat.BigTextStyle()
              .bigText(msg))
              .setContentText(msg);
      mBuilder.setContentIntent(contentIntent);
      mNotificationManager.cancel(NOTIFICATION_ID);
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
  }
  /**
   * Builds "address line\nlocality\ncountry" from the first geocoder result. It returns an empty
   * string when there is no result or an IOException occurs, and a null part appends as "null".
   */
  private String getAddress(double latitude, double longitude)
  {
      StringBuilder result = new StringBuilder();
      try {
          Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
          List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
          if (addresses.size() > 0) {
              Address address = addresses.get(0);
              result.append(address.getAddressLine(0)).append("\n");
              result.append(address.getLocality()).append("\n");
              result.append(address.getCountryName());
          }
      } catch (IOException e) {

      }

      return result.toString();
  }
  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;
  /**
   * Alerts only when three things hold: the buddy's timestamp is recent, the device has a stored
   * nonzero position, and the distance lies in the alert window. Unparsable lat/lon throw at
   * Double.valueOf, which sits outside any local catch, so the exception reaches
   * onMessageReceived's handler.
   */
  private void checkFriendNearby(String name, String lat, String lon, String time){
	  boolean buddynearByRecenttime = false;
	  // A time of "0" is never treated as recent, so no proximity alert follows.
	  if(!time.equalsIgnoreCase("0")){
	// Checking for difference in time
	  String nowdate = ServiceCalls.getCurrentTimeAndorid();
	  long differenceInTime = ServiceCalls.getDifferenceFromDatesInMinutes(time, nowdate);
	  System.out.println("buddylocate:Diff in time is "+differenceInTime+" for "+name);
	  // Recent means 0 to 19 minutes: a difference of 5 passes, while 20 or -1 do not.
	  if(differenceInTime<20&&differenceInTime>-1)
	  {
		  buddynearByRecenttime = true;
	  }
	  }
	  // Check Use Given location long & lat
	  Double sharedLat = Double.valueOf(lat);
	  Double sharedLong = Double.valueOf(lon);
	  
	  // Check Current Location Long & Lat
	  	double latitude1 = 0;
		double longitude1 = 0;
		try {
			// The device's own position comes from the "buddylocator" preferences under these
			// exact key spellings; a missing or unparsable value leaves 0 and skips the check.
			SharedPreferences settings = this.getSharedPreferences("buddylocator", MODE_PRIVATE);
			String curentLat = settings.getString("latitude", "0");
			String curentLong = settings.getString("longtitude", "0");
			latitude1 = Double.valueOf(curentLat);
			longitude1 = Double.valueOf(curentLong);
			}catch (Exception e) {

		}
	  
	  if(latitude1!=0&&longitude1!=0){
	  // Now check the distance of the shared user and current user
	  try{
		  double kmDistance = calculateDistance(
				  sharedLat, 
				  sharedLong,
		  			latitude1, 
		  			longitude1);
		  System.out.println("buddylocate:GCM Buddy "+name+" is "+kmDistance+" away");
		  // Alerts only between 0.035 km and 1.68 km exclusive: 1 km notifies, 0.02 km does not.
		  if(kmDistance<1.68&&kmDistance>0.035&&buddynearByRecenttime){
			  // Check user setting for notification
			  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			  boolean defaultAllowLNotifcationValue = sharedPref.getBoolean("notifications_friends_nearby", true);
			  if(defaultAllowLNotifcationValue)
			  sendNotification("Your Friend "+name+" is near your current location");
		  }
	  }catch(Exception e_KmDistance){

		  System.out.println("buddylocate:GCM Exception in Km is "+e_KmDistance.toString());
	  }
	  }
  }
  /**
   * Haversine great-circle distance in kilometres. For example, one degree of latitude at equal
   * longitude gives 6371 × π/180 ≈ 111.19 km.
   */
  public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {

	    int r = 6371; // average radius of the earth in km
	    double dLat = Math.toRadians(lat2 - lat1);
	    double dLon = Math.toRadians(lng2 - lng1);
	    double a = 
	       Math.sin(dLat / 2) * Math.sin(dLat / 2) +
	       Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
	       Math.sin(dLon / 2) * Math.sin(dLon / 2);
	    // The atan2 form keeps c within [0, π], even when rounding pushes a slightly off.
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double d = r * c;
	    return d;
	}

}
