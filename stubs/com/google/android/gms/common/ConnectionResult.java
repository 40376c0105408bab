/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base): the type that
 * GoogleApiClient.OnConnectionFailedListener receives.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
