/*
 * Runs in the background and repeatedly pushes this device's position, as a "#"-separated text
 * message, to every contact held in three friend tables, over Google Cloud Messaging upstream
 * sends. onCreate builds the location client, starts a fixed-rate timer and a refresh thread, and
 * onStart either uses a position passed in the intent or gathers one from the fused provider or
 * LocationManager. loadUSerInfoandFriendInfo rebuilds the tables and identity fields from the
 * "FriendList" preferences, and sendGCMMessagetoBuddies turns gpsLocation into messages for
 * sendMessageToFriend. Timer, listener, client callbacks and worker threads all read and overwrite
 * the same gpsLocation and table fields, and "last done" timestamps in preferences throttle
 * pushes, refreshes and notifications.
 */
package com.galvedex.buddylocatorlite;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GCMSendDataService extends Service implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Never assigned in the shown code; the timer, the listener and the client callbacks do the
	 * scheduling instead.
	 */
	public Handler handler;
	public TimerTask ttask,ttaskReversePull;
	public Runnable  gpsTask;
	/**
	 * Key is the decoded username, then "#" and the display name once the "name" key is read;
	 * value is that friend's registration id.
	 */
	public Hashtable hFriendList = new Hashtable();
	public   String loginName="";
	public   String nickName="";
	public Timer timer = new Timer();
	public Timer timerReversePull = new Timer();
	String defaultSyncValue;
	/**
	 * Sync period in milliseconds, set in onCreate and used both as the timer period and, divided
	 * back to minutes, as the push throttle.
	 */
	int idefaultSyncValue;
	String fbEmail;
	String fbId ;
	String fbName;
	String fbGCM;
	/**
	 * Raw JSON read from preferences; "{}" is kept until the first load replaces it.
	 */
	String 	fbInfoJSON = "{}";
	String fbFrdJSON = "{}";
	String gplusEmail;
	String gplusId ;
	String gplusName;
	String gplusGCM;
	String 	gplusInfoJSON = "{}";
	String gplusFrdJSON = "{}";
	public Hashtable hFBFriendList = new Hashtable();
	public Hashtable hgplusFriendList = new Hashtable();
	/**
	 * Registered for screen on, screen off and user-present broadcasts in onCreate and
	 * unregistered in onDestroy.
	 */
	public BroadcastReceiver mReceiver = new receiverScreen();
	/**
	 * Shared by every path that finds a position; sendGCMMessagetoBuddies reads it without a null
	 * check, so each caller tests it first.
	 */
	public Location gpsLocation = null;
	GoogleCloudMessaging gcm =  null;
	public static final String TAG = "BuddyLocateLite";
	private GoogleApiClient mGoogleApiClient;
	String publicRegid="";
	String notificationType = "map";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Only starts receiving updates once turnLocationGPSOn requests them; onDestroy removes it.
	 */
	MyLocationListener mlocListener = new MyLocationListener();
    /**
     * Both notification methods post under this one id, so a new notice replaces the one on
     * screen.
     */
    public static final int NOTIFICATION_ID = 1;

	@Override
	@SuppressWarnings({ "deprecation", "unused" })
	public void onStart(Intent intent, int startId) {
		// Becomes true only when the intent carried both "lat" and "long" and both parsed as
		// doubles.
		boolean fluffReceiver = false;
		
		// connect() returns before the client is connected; if onCreate failed to build the
		// client, this throws and the start request is dropped.
		try{
			mGoogleApiClient.connect();
		}
		catch(Exception excep){
			return;
		}
		try{
		String mylat = intent.getExtras().getString("lat");
		String mylong = intent.getExtras().getString("long");
		double i_mylat = Double.parseDouble(mylat);
		double i_mylong = Double.parseDouble(mylong);
		// "fluffy" is only the provider label of a hand-built Location; nothing else reads it.
		gpsLocation = new Location("fluffy");
		gpsLocation.setLatitude(i_mylat);
		gpsLocation.setLongitude(i_mylong);
		fluffReceiver = true;
		}
		catch(Exception excep){
			
		}
		try{
		System.out.println("BuddyLocate:Entering start Service");
		
		// A position supplied by the sender is pushed at once, skipping the refresh thread and the
		// enabled-location check.
		if(fluffReceiver && gpsLocation != null){
			//Fluffy broadcast , use gpsLocation from intent.
			try{
			loadUSerInfoandFriendInfo();
			sendGCMMessagetoBuddies();
			}
			catch(Exception ex_request_diff_user_friend){}
		}
		else{
		// Usually throws right after connect() because the client is not connected yet; the catch
		// leaves gpsLocation as it was, and onConnected retries later.
		try{
		gpsLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
		catch(Exception excep_notconnected){}
		// Runs on its own thread, so the lines below run without waiting for the refreshed friend
		// lists.
		gcmReversePullData();
		loadUSerInfoandFriendInfo();
		turnLocationAgain();
		checkLocationEnabledandPopup();
		}
		super.onStart(intent, startId);
		
		}
		catch(Exception excep){
			
		}
		
	}
	/**
	 * Posts a reminder when system location is off, at most once per window tracked by
	 * "lastLocationNotification".
	 */
	public void checkLocationEnabledandPopup(){
		if (!isLocationEnabled(this.getApplicationContext())){
			SharedPreferences settings = getSharedPreferences("buddylocator", MODE_PRIVATE);
			String lastGCMdate = settings.getString("lastLocationNotification", "0");
			String nowdate = ServiceCalls.getCurrentTimeAndorid();
			// -1 stands for "never reminded" and makes the test below pass on the first run.
			long DiffTime = -1;
			if (!lastGCMdate.equalsIgnoreCase("0")){
				DiffTime = ServiceCalls.getDifferenceFromDatesInMinutes(lastGCMdate ,nowdate);
				}
			// 20*60 is 1200, so with a difference in minutes the reminder repeats at most once per
			// 20 hours; a negative difference also passes.
			if((DiffTime > 20*60) || (DiffTime < 0)) {
			sendNotification("Turn on Location Reporting for better Results !");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastLocationNotification", nowdate);
			editor.commit();}
		}
	}
	
	/**
	 * Everything here runs once per service instance, before any onStart call.
	 */
	public void onCreate()
	{
		
		try{
			
			gcmReversePullData();
			// The client is built only once and is needed by onStart, the timer task and
			// onDestroy.
			if (mGoogleApiClient==null){
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build(); 
			}
			defaultSyncValue =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sync_frequency","15");
			idefaultSyncValue = Integer.parseInt(defaultSyncValue);
			// For example the default "15" gives 15 * 60 * 1000 = 900000 ms, the same value the
			// catch block falls back to.
			idefaultSyncValue = idefaultSyncValue * 60 * 1000;
		}
		catch(Exception excep)
		{
			try
			{
				// Reached if building the client or parsing the preference fails, so a non-numeric
				// sync_frequency gives a 15-minute period.
				idefaultSyncValue = 900000;			
			
			}
			catch(Exception excep2)
			{
				
			}
			
		}
		
		try{
	
	        // Runs on the Timer's own thread: reloads the friend tables, reads the fused last
	        // location and pushes it when one exists.
	        ttask = new TimerTask() {
				public void run() {
					try{
	        	loadUSerInfoandFriendInfo();
				gpsLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				if (gpsLocation !=  null){
		        	sendGCMMessagetoBuddies();
				}
					}
					catch(Exception e_getGPSlocation){
						
					}
	          }
	        };
	        // The first run is immediate; a period of zero or below throws here, and the outer
	        // catch then also skips the receiver registration and the invite notice below.
	        timer.scheduleAtFixedRate(ttask, 0, idefaultSyncValue);
	        
	        try{
	
	        	// Registration uses the service context, so receiverScreen gets these events only
	        	// while the service is alive.
	        	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        	filter.addAction(Intent.ACTION_SCREEN_OFF);
	        	filter.addAction(Intent.ACTION_USER_PRESENT);
	        	this.registerReceiver(mReceiver, filter);
	        	}
	        	catch(Exception excep_register)
	        	{
	        	}
	        // This timestamp is built with "GMT" and kept in its own preferences file, apart from
	        // the "buddylocator" stamps.
	        SharedPreferences settings = getSharedPreferences("buddylocate_notifications", MODE_PRIVATE);
			String lastADdate = settings.getString("lastNotificationPush", "0");
			String nowdate = ServiceCalls.getCurrentTimeAndorid("GMT");
			long DiffTime = -1;
			if (!lastADdate.equalsIgnoreCase("0")){
				DiffTime = ServiceCalls.getDifferenceFromDatesInMinutes(lastADdate ,nowdate);
				}
			// Invite notice is shown on first start and then again only once the difference passes
			// 5000.
			if((DiffTime > 5000) || (DiffTime < 0)) {
			sendNotificationinvite("Invite your friends to use the application.Share and track their location realtime !");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastNotificationPush", nowdate);
			editor.commit();}
		}
		catch(Exception excep)
		{
		}
	
	}
	
	
	
	/**
	 * Started service only; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Stops everything onCreate and the location paths started: client, timer, location updates
	 * and screen receiver.
	 */
	public void onDestroy(){
		
		
		mGoogleApiClient.disconnect();
		timer.cancel();
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
		super.onDestroy();
		unregisterReceiver(mReceiver);

		return;
	}

	/**
	 * Falls back to LocationManager's last fixes, network first and then GPS, when the fused
	 * client cannot connect.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		try{
		LocationManager mlocManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		 // An existing gpsLocation, for instance one from the intent, is kept and not replaced.
		 if (gpsLocation == null) {
           String locationProvider = LocationManager.NETWORK_PROVIDER;
           gpsLocation = mlocManager.getLastKnownLocation(locationProvider);
		 }
		 if (gpsLocation == null) {
	           String locationProvider = LocationManager.GPS_PROVIDER;
	           gpsLocation = mlocManager.getLastKnownLocation(locationProvider);
			 }
		if (gpsLocation !=  null){
        	sendGCMMessagetoBuddies();
		}
		}
		catch(Exception excep){
		}
	}

	/**
	 * Called once connect() from onStart succeeds, which is the main point where the fused last
	 * location is available.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try{
			// The "example_checkbox" preference, true by default, gates sharing here and again
			// inside sendGCMMessagetoBuddies.
			boolean defaultAllowLocValue =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("example_checkbox", true);
			if(defaultAllowLocValue) //Send only if user has enabled location sharing
			{
			gpsLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			LocationManager mlocManager;
			mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (gpsLocation == null) {
		           String locationProvider = LocationManager.NETWORK_PROVIDER;
		           gpsLocation = mlocManager.getLastKnownLocation(locationProvider);
				 }
			if (gpsLocation !=  null){
				sendGCMMessagetoBuddies();
			}
			}
					
			}
			catch(Exception e){
				//Request failed
			}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	/**
	 * Sends userMessage to each registration id in hListofBuddies on a new thread, because the GCM
	 * send call does network work and blocks.
	 */
	public void sendMessageToFriend(final Hashtable hListofBuddies, final String userMessage){
		try{
		Thread threadGCMSend = new Thread(new Runnable() {
			public void run() {
				try{
					
					SharedPreferences settings = getSharedPreferences("buddylocator", MODE_PRIVATE);
					String lastGCMdate = settings.getString("lastGCMPush", "0");
					String nowdate = ServiceCalls.getCurrentTimeAndorid();
					// -1 means no push recorded yet, which always allows a send.
					long DiffTime = -1;
					if (!lastGCMdate.equalsIgnoreCase("0")){
						DiffTime = ServiceCalls.getDifferenceFromDatesInMinutes(lastGCMdate ,nowdate);
						}
					// Skip pushing if the last push was within the sync interval
					 int waitTime = idefaultSyncValue/(60 * 1000);
					if((DiffTime > waitTime) || (DiffTime < 0)) {
				      Enumeration enumKey = hListofBuddies.keys();
				      // Message ids start at 100 and go up once per batch, not per recipient.
				      int iatomic = 100;
				      while(enumKey.hasMoreElements()) {
				         String key = enumKey.nextElement().toString();
				         String regId = hListofBuddies.get(key).toString();
				         // The "#" part of the key is dropped in isblocked, so blocking is checked
				         // by username alone.
				         if (isblocked(key)){
				        	 System.out.println("BuddyLocate:GCM Status in service blocked for "+ key);
				         }
				         else{
				         Bundle data = new Bundle();
				         data.putString("message", userMessage);
				         data.putString("my_action", "SAY_HELLO");
				         String id = iatomic+ "";
				         // Upstream send addressed to "<regId>@gcm.googleapis.com", carrying the
				         // text and action "SAY_HELLO".
				         GoogleCloudMessaging.getInstance(getApplicationContext()).send(regId + "@gcm.googleapis.com", id, data);
				         System.out.println("Buddylocate:GCM send is  "+ regId + data.toString());
				         	}
				      }
				      iatomic++; 
				      // Stamped after the loop; one "lastGCMPush" value is shared by every list,
				      // so each call passes or skips against the same time.
				      SharedPreferences.Editor editor = settings.edit();
						editor.putString("lastGCMPush", nowdate);
						editor.commit();
				   }
				
		}
		catch(Exception e){
			System.out.println("BuddyLocate:-GCM Send excep "+ e.toString());
		}
		}
	});
	threadGCMSend.start();
		} catch(Exception e2){}
	}
	
	/**
	 * Precondition: gpsLocation is non-null, since its coordinates are read without a check.
	 */
	@SuppressWarnings("deprecation")
	private  void sendGCMMessagetoBuddies(){
			boolean defaultAllowLocValue =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("example_checkbox", true);
			 if(defaultAllowLocValue){
			String nowdate = ServiceCalls.getCurrentTimeAndorid();
			// loginName is stored Base64-encoded; it is decoded so the receiver gets the plain
			// username.
			byte[] decodedKey = Base64.decode(loginName.trim(), Base64.DEFAULT);
		    String decryptedLoginName = new String(decodedKey).trim();
			// Message format is username#nickname#latitude#longitude#time, e.g.
			// "ann#Ann#12.5#77.6#<now>"; the same layout is reused for the fb and gplus sends.
			String messageSent = decryptedLoginName+"#"+ nickName +"#"+gpsLocation.getLatitude()+"#"+gpsLocation.getLongitude()+"#"+nowdate;
			System.out.println("BuddyLocate Service:-Msg  to be Sent  "+messageSent);
			sendMessageToFriend(hFriendList, messageSent);
			// To send GCM to FB and gplus friends
			
			 //Loading Facebook list started
			  SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
		        // Fills fbId and fbName from preferences only when the parsed values are missing,
		        // empty or the literal text "null".
		        if (fbId == null || fbId.equalsIgnoreCase("null") || fbId.length() < 1){
		            	fbId =settings.getString("fbid", ""); 
		        }
		        
		        if (fbName == null || fbName.equalsIgnoreCase("null") || fbName.length() < 1){
	            		fbName=settings.getString("fbName", "");
		        }
		        
		        // The fb list is messaged only when both a name and an id are present.
		        if (fbName != null  && fbName.trim().length() > 0 && !fbName.equals("null") && 
		            		fbId != null && fbId.trim().length() > 0 && !fbId.equals("null")){
		        	decryptedLoginName = fbId.trim();
		        	messageSent = decryptedLoginName+"#"+fbName+"#"+gpsLocation.getLatitude()+"#"+gpsLocation.getLongitude()+"#"+nowdate;
					sendMessageToFriend(hFBFriendList,messageSent);
		        }
		        
		        //Loading Facebook list finished
		    //Loading gplus list started
			  settings = getSharedPreferences("FriendList", MODE_PRIVATE);
		        if (gplusId == null || gplusId.equalsIgnoreCase("null") || gplusId.length() < 1){
		            	gplusId =settings.getString("gplusid", ""); 
		        }
		        
		        if (gplusName == null || gplusName.equalsIgnoreCase("null") || gplusName.length() < 1){
		        	gplusName=settings.getString("gplusName", "");
		        }
		        
		        if (gplusName != null  && gplusName.trim().length() > 0 && !gplusName.equals("null") && 
		        		gplusId != null && gplusId.trim().length() > 0 && !gplusId.equals("null")){
		        	decryptedLoginName = gplusId.trim();
		        	messageSent = decryptedLoginName+"#"+gplusName+"#"+gpsLocation.getLatitude()+"#"+gpsLocation.getLongitude()+"#"+nowdate;
					sendMessageToFriend(hgplusFriendList,messageSent);
		        }
		        
		        //Loading gplus list finished
			 }
	}
	
	/**
	 * Rebuilds the identity fields and the three friend tables from "FriendList" preferences; each
	 * block has its own try, so a bad fb or gplus entry does not stop the others.
	 */
	private void loadUSerInfoandFriendInfo()
	{
		try{
			SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
	        String userInfoJSON = settings.getString("Info", "{}");
	        // A fresh table is assigned before parsing, so a failed parse leaves it empty instead
	        // of holding stale friends.
	        hFriendList = new Hashtable();
	        JSONObject jsonObj_name = new JSONObject(userInfoJSON);
	        
			// Stored JSON is an object whose entries are named "Data0", "Data1" and so on; the
			// user's own record is "Data0".
			JSONObject jsonObj_child_name = (JSONObject) jsonObj_name.get("Data"+0);
			nickName = jsonObj_child_name.getString("name");
			loginName = jsonObj_child_name.getString("username");
			jsonObj_child_name.getString("regid");
			
			 settings = getSharedPreferences("FriendList", MODE_PRIVATE);
		        String sharedUserId = settings.getString("List", "");
		        JSONObject jsonObj = new JSONObject(sharedUserId);
				// Assumes keys Data0 to Data(n-1) with nothing else, where n is the key count; any
				// other key makes get throw and ends the loop, keeping friends already added.
				for (int i_json = 0; i_json < jsonObj.length(); ++i_json)  
				{
					JSONObject jsonObj_child = (JSONObject) jsonObj.get("Data"+i_json);
					
					// Key is assembled in iteration order: "username" sets the decoded name and
					// "name" appends "#name", so the result depends on which key comes first.
					Iterator<String> keys = jsonObj_child.keys();
					String regid_front="";
					String username_front="";
					while( keys.hasNext()){ 
						String key = keys.next();
						if(key.equalsIgnoreCase("username")){
						  byte[] decodedKey = Base64.decode(jsonObj_child.get(key).toString().trim(), Base64.DEFAULT);
						    username_front = new String(decodedKey).trim();
						    }
						    
						if (key.equalsIgnoreCase("name")){
							username_front=username_front+"#"+jsonObj_child.get(key).toString();
						}
						
						if (key.equalsIgnoreCase("regid"))
						    regid_front = jsonObj_child.get(key).toString();
					       
						}
					
					// Duplicate keys overwrite, so two entries with the same username and name
					// keep only the later regid.
					hFriendList.put(username_front, regid_front);
			}
		}
			catch(Exception e){
			}
			// The fb block mirrors the plain one but also keeps its own id, name and registration
			// id in fields.
			try{
				hFBFriendList = new Hashtable();
				SharedPreferences fbsettings = getSharedPreferences("FriendList", MODE_PRIVATE);
				fbInfoJSON= fbsettings.getString("fbInfo", "{}");
				JSONObject jsonObj_name = new JSONObject(fbInfoJSON);
				
				JSONObject jsonObj_child_name = (JSONObject) jsonObj_name.get("Data"+0);
				fbName = jsonObj_child_name.getString("name");
				fbId= jsonObj_child_name.getString("username");
				 // Unlike loginName, fbId is decoded here, so sendGCMMessagetoBuddies uses it as
				 // read.
				 byte[] decodedFBKey = Base64.decode(fbId.trim(), Base64.DEFAULT);
				    fbId = new String(decodedFBKey).trim();
				
				fbGCM= jsonObj_child_name.getString("regid");
				
				SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
				String sharedUserId= settings.getString("fbList", "");
				JSONObject jsonObj = new JSONObject(sharedUserId);
				for (int i_json = 0; i_json < jsonObj.length(); ++i_json)  
				{
			    JSONObject jsonObj_child = (JSONObject) jsonObj.get("Data"+i_json);
			    Iterator<String> keys = jsonObj_child.keys();
			   String regid_front="";
		       String username_front="";
		       
		       while( keys.hasNext()){
		       	String key = keys.next();
		       	if(key.equalsIgnoreCase("username")){
		       		byte[] decodedKey = Base64.decode(jsonObj_child.get(key).toString().trim(), Base64.DEFAULT);
			    username_front = new String(decodedKey).trim();
		       	}
		       	if (key.equalsIgnoreCase("name")){
		       		username_front=username_front+"#"+jsonObj_child.get(key).toString();
		       	}
		       	if (key.equalsIgnoreCase("regid"))
			    regid_front = jsonObj_child.get(key).toString();
			       
				}
		       hFBFriendList.put(username_front, regid_front);
			}
			}
			catch(Exception e){}
			
			//Loading gplus list started
			try{
				// The gplus block repeats the fb steps against "gplusInfo" and "gplusList".
				hgplusFriendList = new Hashtable();
				SharedPreferences fbsettings = getSharedPreferences("FriendList", MODE_PRIVATE);
				gplusInfoJSON= fbsettings.getString("gplusInfo", "{}");
				JSONObject jsonObj_name = new JSONObject(gplusInfoJSON);
				
				JSONObject jsonObj_child_name = (JSONObject) jsonObj_name.get("Data"+0);
				gplusName = jsonObj_child_name.getString("name");
				gplusId= jsonObj_child_name.getString("username");
				 byte[] decodedFBKey = Base64.decode(gplusId.trim(), Base64.DEFAULT);
				    gplusId = new String(decodedFBKey).trim();
				
				gplusGCM= jsonObj_child_name.getString("regid");
				
				SharedPreferences settings = getSharedPreferences("FriendList", MODE_PRIVATE);
				String sharedUserId= settings.getString("gplusList", "");
				JSONObject jsonObj = new JSONObject(sharedUserId);
				for (int i_json = 0; i_json < jsonObj.length(); ++i_json)  
				{
			    JSONObject jsonObj_child = (JSONObject) jsonObj.get("Data"+i_json);
			    Iterator<String> keys = jsonObj_child.keys();
			   String regid_front="";
		       String username_front="";
		       
		       while( keys.hasNext()){
		       	String key = keys.next();
		       	if(key.equalsIgnoreCase("username")){
		       		byte[] decodedKey = Base64.decode(jsonObj_child.get(key).toString().trim(), Base64.DEFAULT);
			    username_front = new String(decodedKey).trim();
		       	}
		       	if (key.equalsIgnoreCase("name")){
		       		username_front=username_front+"#"+jsonObj_child.get(key).toString();
		       	}
		       	if (key.equalsIgnoreCase("regid"))
			    regid_front = jsonObj_child.get(key).toString();
			       
				}
		       hgplusFriendList.put(username_front, regid_front);
			}
			}
			catch(Exception e){}
			//Loading gplus list finished
		 }
		
		/**
		 * Returns whether system location is on; any failure, including a missing setting, counts
		 * as off.
		 */
		public static boolean isLocationEnabled(Context mContext){
			try {
		      int	gpsSignal;
		      boolean gpsStatus= true;
		      // From KitKat on the single LOCATION_MODE setting is read; older releases list
		      // allowed providers, and any non-empty list counts as enabled.
		      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
					try {
						gpsSignal = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
						
						if(gpsSignal==Settings.Secure.LOCATION_MODE_OFF)
							gpsStatus =false;
						else 
							gpsStatus =true;
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
						gpsStatus =false;
					}
		      }
		      else{
		    	String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		    	
		    	 if (!TextUtils.isEmpty(locationProviders)) {
		    		 gpsStatus= true;}
		    	 else
		    		 gpsStatus= false;
		    	
		      }
            return gpsStatus;
			}
			catch(Exception e){
				return false;
			}
		}
		
		/**
		 * Does nothing if a position already exists; otherwise takes the provider's last fix and
		 * subscribes mlocListener for further updates.
		 */
		public void turnLocationGPSOn(String locationprovider){
			
				 if (gpsLocation == null){
					 LocationManager mlocManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					 gpsLocation = mlocManager.getLastKnownLocation(locationprovider);
					 // 15 is the minimum time in milliseconds and 0 the minimum distance, so
					 // updates arrive as often as the provider delivers them.
					 mlocManager.requestLocationUpdates(locationprovider, 15, 0, mlocListener);
					 if (gpsLocation !=  null){
				        	sendGCMMessagetoBuddies();
						}
				 }
		}
		
		/**
		 * Stores each new fix in preferences and pushes it at once, and on provider loss falls
		 * back to any enabled provider's last fix.
		 */
		public class MyLocationListener implements LocationListener
		{
			int updateCount = 1;

			@Override
				public void onLocationChanged(Location loc)
				{
					try{
					
					loc.getLatitude();
					loc.getLongitude();
					
				    // Saved under "latitude" and "longtitude" in "buddylocator"; the second key is
				    // spelled that way, and readers must use it exactly.
				    SharedPreferences settings = getSharedPreferences("buddylocator", MODE_PRIVATE);
	                SharedPreferences.Editor editor = settings.edit();
	                editor.putString("latitude", loc.getLatitude()+"");
	    	        editor.putString("longtitude", loc.getLongitude()+"");
	                editor.commit();	
					gpsLocation = loc;
					if (gpsLocation !=  null){
					
			        	sendGCMMessagetoBuddies();
					}
					}
					catch(Exception e_getGPSlocation){
						System.out.println("BuddyLocate:GPS Exception "+ e_getGPSlocation.toString());
					}
				}

			@Override
			public void onProviderDisabled(String provider) {
                try{
					
                	// A null result leaves the previous gpsLocation in place, so a position can
                	// still be pushed.
                	Location tempLocation = getLastKnownLoaction(true);
                	if (tempLocation != null){ //Not to overwrite null value with previous value
					gpsLocation=tempLocation;
                	}
                	if (gpsLocation !=  null){
                	
                	sendGCMMessagetoBuddies();
                	}
					}
					catch(Exception e_locprovider){
						System.out.println("BuddyLocate:onProviderDisabled Exception "+ e_locprovider.toString());
					}
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}


		}
		
		/**
		 * With no position, tries the network provider and starts updates; with one, pushes
		 * straight away.
		 */
		public void turnLocationAgain(){
			if(gpsLocation == null)
			{
				turnLocationGPSOn(LocationManager.NETWORK_PROVIDER);
				
			}
			else{
				sendGCMMessagetoBuddies();
			}
		}
		
		
		/**
		 * Blocking registration; the id is kept in publicRegid and returned, or "empty" comes back
		 * if registration throws.
		 */
		public String registerGCM() {
			String registrationId="";
			try{
	        if (gcm==null){
	        gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
	        }
	        registrationId = gcm.register("YOUR_GCM_SENDER_ID");
	        publicRegid = registrationId;
	        Log.d("RegisterActivity", "registerInBackground - regId: "
	                + registrationId);
			}
			catch(Exception registerGCMexception){
				registrationId = "empty";
	        }
	        return registrationId;
	    }

		
		/**
		 * Refreshes friend and request lists from the server on a background thread, at most once
		 * per window stored in "reverseGCMTime".
		 */
		private void gcmReversePullData(){
			Thread threadGCMSend = new Thread(new Runnable() {
			public void run() {
			try{
				SharedPreferences settings = getSharedPreferences("buddylocator", MODE_PRIVATE);
				String lastGCMdate = settings.getString("reverseGCMTime", "0");
				String nowdate = ServiceCalls.getCurrentTimeAndorid();
				long DiffTime = -1;
				if (!lastGCMdate.equalsIgnoreCase("0")){
					DiffTime = ServiceCalls.getDifferenceFromDatesInMinutes(lastGCMdate ,nowdate);
					}
				
				// 720 is the threshold the log text below calls 12 hours; -1 from a missing stamp
				// always passes.
				if((DiffTime > 720) || (DiffTime < 0)) {
				loadUSerInfoandFriendInfo();
				String mEmail = loginName;
		        String[] returnparam = {"username","name","regid"};
		        ServiceCalls Scall = new ServiceCalls();
			     String userFrdJSON = Scall.getUserFrdDataService(returnparam,"username", "user_info" , "fuid" ,  "uid" , mEmail , "user_friend");
			     String[] returnparam_Request = {"username","name","regid"};
			     String userFrdRequestJSON = Scall.getUserFrdDataService(returnparam_Request,"username", "user_info" , "fuid" ,  "uid" , mEmail , "user_request");
			     SharedPreferences settings_frdlist = getSharedPreferences("FriendList", MODE_PRIVATE);
			     SharedPreferences.Editor editor_frdlist = settings_frdlist.edit();
				// A reply of 3 characters or fewer leaves the stored "List" unchanged; "Request"
				// is written whatever came back.
				if (userFrdJSON.length() > 3)
				editor_frdlist.putString("List", userFrdJSON);
				editor_frdlist.putString("Request", userFrdRequestJSON);
				editor_frdlist.commit();
				String paramFrd = "username";
				try{
					  SharedPreferences settingsFB = getSharedPreferences("FriendList", MODE_PRIVATE);
				         String valueFrd = settingsFB.getString("fbfrdrawlist", "");
				         // The stored raw list has its last character dropped before it is sent as
				         // the lookup value.
				         if (valueFrd.length() > 1){
				        	 valueFrd = valueFrd.substring(0, valueFrd.length() - 1);
				        	 String tempfbFrdJSON = Scall.getFBFrdService(paramFrd , valueFrd, "user_info");
				        	 if (tempfbFrdJSON.length() > 3)
				  				{
				  				SharedPreferences.Editor editor1 = settings_frdlist.edit();
				  				editor1.putString("fbList", tempfbFrdJSON);
				  				editor1.commit();
				  				}
				     } 
				         }
				         catch(Exception ex_getting_FB){}
				// Stamped even if the fb lookup failed, since that failure is caught inside.
				SharedPreferences.Editor editor1 = settings.edit();
				editor1.putString("reverseGCMTime", nowdate);
				editor1.commit();
				   }
				else{
					System.out.println("BuddyLocate:-Reverse GCM postponed for 12 hour");
				}
			} //try catch end
		  catch(Exception gcm_Reverse){
			  System.out.println("BuddyLocate:-Reverse GCM"+ gcm_Reverse.toString());
		  }
		}
		});
		threadGCMSend.start();		
	}
		
		
		/**
		 * Returns the first non-null last fix among the providers, or null if none has one.
		 */
		@SuppressWarnings({ "deprecation" })
		private Location getLastKnownLoaction(boolean enabledProvidersOnly) 
		{
		    LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		    List<String> providers = manager.getProviders(enabledProvidersOnly);

		    Location location;
		    // Order follows getProviders, so the first provider with a fix wins, not the newest
		    // fix.
		    for (String provider : providers) {
		        location = manager.getLastKnownLocation(provider);
		        
		        if (location != null) {
		            return location;
		        }
		    }

		    return null;
		}
		
		/**
		 * A key is blocked when its part before the first "#" exists as a key in "blockedList"
		 * preferences; errors count as not blocked.
		 */
		private boolean isblocked(String phoneno){
			boolean boolBlock = false;
			try{
			String[] phonenos = phoneno.split("#");
			SharedPreferences settings = getSharedPreferences("blockedList", MODE_PRIVATE);			
			boolBlock = settings.contains(phonenos[0]);
			}
			catch(Exception e){}
			return boolBlock;
		}
		/**
		 * Tapping opens the system location settings screen.
		 */
		private void sendNotification(String msg) {
	        mNotificationManager = (NotificationManager)
	                 this.getSystemService(Context.NOTIFICATION_SERVICE);

	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	    	new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);  
	        
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.gcm_cloud)
	        .setContentTitle("Buddy Locate Notification")
	        .setStyle(new NotificationCompat.BigTextStyle()
	        .bigText(msg))
	        .setContentText(msg);

	        mBuilder.setContentIntent(contentIntent);
	        // Clearing the id first makes the new text replace any notice already showing.
	        mNotificationManager.cancel(NOTIFICATION_ID);
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    }
		/**
		 * Same layout as sendNotification, but tapping opens FriendRequestActivity.
		 */
		private void sendNotificationinvite(String msg) {
	        mNotificationManager = (NotificationManager)
	                 this.getSystemService(Context.NOTIFICATION_SERVICE);

	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	    	new Intent(this, FriendRequestActivity.class), 0);  
	        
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
		 * Builds a two-button dialog from the application context: "Open Settings" starts the
		 * location settings screen and "Cancel" closes it.
		 */
		public void askUserToOpenGPS()
	       {
	    	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
	    	   alertDialogBuilder.setTitle("Location not available, Open GPS?");
	    	   alertDialogBuilder
	    	   .setMessage("Activate GPS to use use location services?")
	    	   .setPositiveButton("Open Settings",new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog,int id) {
	    	   Intent callGPSSettingIntent = new Intent(
	    	   android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	   getApplicationContext().startActivity(callGPSSettingIntent);
	    	   }
	    	   });
	    	   alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog,int id) {
	    	    dialog.cancel();
	    	   }
	    	   });
	    	   AlertDialog alert = alertDialogBuilder.create();
	    	   alert.show();
	    	  }
	}
