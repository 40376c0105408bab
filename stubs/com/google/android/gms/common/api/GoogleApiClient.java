/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base), which binds to the Google Play
 * services app that no machine here has. connect() connects and reports onConnected(null) later on the main
 * thread; until then the location calls throw IllegalStateException, as the real client's do.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connecting, connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connecting) {
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		/**
		 * The listener is dropped, unlike the real client's, and this stub never reports failure.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
