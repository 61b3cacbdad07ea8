/*
 * Runs a GoogleApiClient built for the Games API alongside the activity: start connects and stop
 * disconnects, while pause, resume and the connected and suspended callbacks do nothing. When a
 * connection fails with a resolution, the resolution is started for result under
 * REQUEST_RESOLVE_ERROR. m_ResolvingError then stays set until onActivityResult sees that code.
 * The flag goes into the saved state and the constructor reads it back, so recreation keeps it.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * The Google Play games connection, kept in step with the activity.
 */
public class GooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// Constants
	private static final int 	REQUEST_RESOLVE_ERROR 	= 9001;
	private static final String RESOLVING_ERROR_KEY 	= "GOOGLE_PLAY_RESOLVING_ERROR";

	// Members
	private final Activity 	m_Activity;
	private GoogleApiClient m_Client;
	private boolean 		m_ResolvingError;

	// Construction
	public GooglePlay(Activity activity, Bundle savedInstanceState) {
		m_Activity 			= activity;
		// False on a first launch. After recreation it restores the saved flag, so a resolution
		// still pending blocks new ones.
		m_ResolvingError 	= savedInstanceState != null && savedInstanceState.getBoolean(RESOLVING_ERROR_KEY);
		m_Client 			= new GoogleApiClient.Builder(activity, this, this).addApi(Games.API).build();
	}

	// Interface
	public void destroy() {
		// The client is not disconnected here. start, stop and onActivityResult use it, so they
		// must not run after destroy.
		m_Client = null;
	}

	/**
	 * Ends a resolution started by onConnectionFailed, and connects again when it succeeded.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Cleared for any result code, so a cancelled resolution lets the next failure start
			// another. Only RESULT_OK reconnects.
			m_ResolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				m_Client.connect();
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(RESOLVING_ERROR_KEY, m_ResolvingError);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void start() {
		m_Client.connect();
	}

	public void stop() {
		m_Client.disconnect();
	}

	// GoogleApiClient callbacks
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * A resolution is started once; further failures are ignored until its result comes back.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (m_ResolvingError == false && result.hasResolution()) {
			try {
				m_ResolvingError = true;
				result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
			}
			catch (IntentSender.SendIntentException e) {
				// The resolution could not be started; try to connect again.
				m_ResolvingError = false;
				m_Client.connect();
			}
		}
	}
}
