package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: a resolution is started for result on the
 * activity.
 */
public class ConnectionResult {

	private final PendingIntent m_Resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		m_Resolution = resolution;
	}

	public boolean hasResolution() {
		// The status code is ignored here; Play services also requires it to be nonzero.
		return m_Resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
