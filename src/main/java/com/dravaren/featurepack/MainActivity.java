/*
 * Builds one FeaturePack in onCreate and passes every later callback to it, including saved state,
 * activity results and new intents. Going up, the platform's method runs before the pack's. On
 * pause, stop and destroy the pack runs first, while the activity is still in its earlier state.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: creates the feature pack and forwards each lifecycle call to it.
 */
public class MainActivity extends Activity {

	// Members
	private FeaturePack m_FeaturePack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null on a first launch. Every other method here relies on onCreate
		// having set the pack.
		m_FeaturePack = new FeaturePack(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_FeaturePack.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_FeaturePack.resume();
	}

	@Override
	protected void onPause() {
		m_FeaturePack.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		m_FeaturePack.stop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_FeaturePack.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_FeaturePack.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_FeaturePack.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		m_FeaturePack.destroy();
		super.onDestroy();
	}
}
