/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which binds to the
 * Google Play services app that no machine here has. getLastLocation hands on to the device's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		public Location getLastLocation(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			// Reads only the GPS, then network, last fixes, not a fused one.
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		}
	}
}
