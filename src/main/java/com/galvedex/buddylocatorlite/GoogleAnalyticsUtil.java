/*
 * Shares one GoogleAnalytics instance and Tracker through a lazily created singleton. Both live in
 * static fields that only initGoogleAnalytics sets. The getters return null until then, and every
 * send method except the overload that takes a caller's tracker dereferences mTracker, so init
 * must run first.
 */
package com.galvedex.buddylocatorlite;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtil {

	    private static class InnergoogleAnalyticsUtil{
	    	/**
	    	 * Class initialization of the holder runs once, on the first getInstance call, so a
	    	 * single instance is created.
	    	 */
	    	private static final GoogleAnalyticsUtil INSTANCE = new GoogleAnalyticsUtil();
	    }
	    public static GoogleAnalyticsUtil getInstance(){
	    	return InnergoogleAnalyticsUtil.INSTANCE; 
	    }
	
	
	  public static final String TAG = GoogleAnalyticsUtil.class.getSimpleName();
	  /**
	   * These are static, so every caller shares them; calling init again replaces both.
	   */
	  private static GoogleAnalytics analytics;
	  private static Tracker mTracker;
	  
	  public Tracker getGaTrackerForGA(){
		  return mTracker;
		  
	  }
	  public GoogleAnalytics getGaInstance(){
		  return analytics;
		  
	  }
	  private void googleAnalyticsUtil() {

	  }

	  public Tracker initGoogleAnalytics(Context context) {
	    analytics = GoogleAnalytics.getInstance(context);
	    // The tracker's configuration is loaded from the app_tracker XML resource.
	    mTracker = analytics.newTracker(R.xml.app_tracker);
	    // Enable automatic activity tracking for your app
	    mTracker.enableAutoActivityTracking(true);
	    return mTracker;
	  }

	  /**
	   * Sends an Event value to analytics.
	   *
	   * @param eventCategory
	   * @param eventAction
	   * @param eventLabel
	   */
	  public void sendEventValueforGA(String eventCategory, String eventAction, String eventLabel) {
	    mTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).setLabel(eventLabel).build());
	  }
	  /**
	   * Uses the caller's tracker, so it works without initGoogleAnalytics.
	   */
	  public void sendEventValueforGA(Tracker mlocalTracker,String eventCategory, String eventAction, String eventLabel) {
		    mlocalTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).setLabel(eventLabel).build());
		  }

	  /**
	   * Sends an exception to analytics.
	   *
	   * @param methodName Contains the name of the Method where the exception is occurred.
	   * @param exceptionMessage
	   * @param fatalException Whether the exception is fatal.
	   */
	  public void sendExceptionForGA(String methodName, String exceptionMessage, boolean fatalException) {
	    mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(methodName + ":" + exceptionMessage).setFatal(fatalException).build());
	  }

	  public void sendUseridInfoForGA(String userId, String categoryValue, String categoryAction) {
		  // A value set on the tracker applies to this hit and to all later hits sent through it,
		  // not only to this event.
		  mTracker.set("&uid", userId);
		  mTracker.send(new HitBuilders.EventBuilder().setCategory(categoryValue).setAction(categoryAction).build());

	  }
	  
}
