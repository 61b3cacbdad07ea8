/*
 * Keeps the activity passed at construction in a final field and offers no other state or
 * behaviour.
 */
package com.dravaren.featurepack;

import android.app.Activity;

/**
 * Utilities for the activity; FeaturePack creates it and hands it out.
 */
public class Utilities {

	// Members
	private final Activity m_Activity;

	// Construction
	public Utilities(Activity activity) {
		m_Activity = activity;
	}
}
