package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient, which is not served here: connect reports
 * connected through the callbacks at once, disconnect ends it.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks m_Callbacks;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			m_Callbacks = callbacks;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(m_Callbacks);
		}
	}

	// Members
	private final ConnectionCallbacks 	m_Callbacks;
	private boolean 					m_Connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		m_Callbacks = callbacks;
	}

	public void connect() {
		m_Connected = true;
		// Reports onConnected at once on the caller's thread, unlike Play services, whose connect
		// returns first and reports later.
		m_Callbacks.onConnected(null);
	}

	public void disconnect() {
		m_Connected = false;
	}

	public boolean isConnected() {
		return m_Connected;
	}
}
