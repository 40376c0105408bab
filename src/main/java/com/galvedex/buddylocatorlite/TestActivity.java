/*
 * Application subclass whose onCreate runs once per process start. It initialises the analytics
 * helper singleton with this application and catches any exception, only printing a message to
 * stdout.
 */
package com.galvedex.buddylocatorlite;

import android.app.Application;

public class TestActivity extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            System.out.println("buddylocatelite:Application onCreate()");
            GoogleAnalyticsUtil.getInstance().initGoogleAnalytics(this);

        } catch (Exception e){
            System.out.println("buddylocatelite:Application UnsupportedOperationException thrown - the device doesn't have any location providers");
        }
    }
}
