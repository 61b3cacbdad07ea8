/*
 * Keeps the activity passed at construction in a final field and offers no other state or
 * behaviour.
 */
package com.dravaren.featurepack;

import android.app.Activity;

/**
 * The in-game browser; FeaturePack creates it and hands it out.
 */
public class InternalBrowser {

	// Members
	private final Activity m_Activity;

	// Construction
	public InternalBrowser(Activity activity) {
		m_Activity = activity;
	}
}
