/*
 * Builds the activity's service helpers once in the constructor and offers them through getters
 * and a static instance. Activity results go to the native context, the Facebook wrapper and
 * GooglePlay in that order; saving state, pause, resume, start and stop reach only GooglePlay.
 * destroy stops GooglePlay and the native context, detaches the Facebook status callback from the
 * static active session and clears the static instance.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GooglePlay;
import com.facebook.Session;
import com.g5e.KDNativeContext;

/**
 * Wrapper for the external services ("feature packs") used by the activity.
 */
public class FeaturePack {

	// Members 
	private static FeaturePack m_Instance = null;
	
	private final Activity m_Activity;

	private final GooglePlay 		m_GooglePlay;
	private final FacebookWrapper	m_FacebookWrapper;
	private final KDNativeContext	m_NativeContext;
	private final InternalBrowser 	m_InternalBrowser;
	private final Utilities 		m_Utilities;
	
	// Construction
	public FeaturePack(Activity activity, Bundle savedInstanceState) {
		
		// Set before any helper is built, so getInstance already returns this object while they
		// are being constructed.
		m_Instance = this;
		
		m_Activity 		= activity;
		m_Utilities		= new Utilities(m_Activity);
		m_GooglePlay	= new GooglePlay(m_Activity, savedInstanceState);
		m_FacebookWrapper = new FacebookWrapper(m_Activity);
		
		// Started here and stopped in destroy.
		m_NativeContext	= new KDNativeContext(m_Activity);
		m_NativeContext.start();
		
		m_InternalBrowser = new InternalBrowser(m_Activity);
	
	}
	
	public static FeaturePack getInstance() {
		return m_Instance;
	}
	
	// Interface
	public void destroy() {
		// GooglePlay and the native context are torn down, and the Facebook wrapper's callback leaves
		// the static active session, which would otherwise hold the activity. The browser needs no
		// stop call here.
		m_GooglePlay.destroy();
		m_NativeContext.stop();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(m_FacebookWrapper.m_StatusCallback);
		}
		
		// getInstance returns null from here until another FeaturePack is constructed.
		m_Instance = null;
	}

	public Activity getActivity() {
		return m_Activity;
	}

	public FacebookWrapper getFacebookWrapper() {
		return m_FacebookWrapper;
	}

	public GooglePlay getGooglePlay() {
		return m_GooglePlay;
	}

	public InternalBrowser getInternalBrowser() {
		return m_InternalBrowser;
	}	

	public Utilities getUtilities() {
		return m_Utilities;
	}	

	/**
	 * Every result is passed to all three helpers in turn; none of them is skipped based on the
	 * request code here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
		m_FacebookWrapper.authorizeCallback(requestCode, resultCode, data);
		m_GooglePlay.onActivityResult(requestCode, resultCode, data);
	}	

	/**
	 * Intentionally empty: no helper needs new intents.
	 */
	public void onNewIntent(Intent intent) 	{ 
	}	

	public void onSaveInstanceState(Bundle outState) {
		m_GooglePlay.onSaveInstanceState(outState);
	}
	
	public void pause() {
		m_GooglePlay.pause();
	}
	
	public void resume() {
		m_GooglePlay.resume();
	}
	
	public void start() {
		m_GooglePlay.start();
	}

	public void stop() {
		m_GooglePlay.stop();
	}
}
