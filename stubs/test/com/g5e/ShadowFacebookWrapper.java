/*
 * Robolectric runs these methods in place of FacebookWrapper's own, so under test each one logs
 * its name, token and text to s_Calls, and nativeGetAppId returns s_AppId.
 */
package com.g5e;

import com.dravaren.featurepack.FacebookWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native library on FacebookWrapper's side: a Robolectric shadow of
 * its native methods. nativeGetAppId answers s_AppId; each call is recorded in s_Calls as
 * { which, token, value }.
 */
@Implements(value = FacebookWrapper.class, isInAndroidSdk = false)
public class ShadowFacebookWrapper {

	public static String 				s_AppId = "1000";
	public static final List<Object[]> 	s_Calls = new ArrayList<Object[]>();

	private static void record(String which, Object token, String value) {
		s_Calls.add(new Object[] { which, token, value });
	}

	@Implementation
	protected String nativeGetAppId() {
		record("nativeGetAppId", null, s_AppId);
		return s_AppId;
	}

	@Implementation
	protected void notifyLoginComplete(Object token) {
		record("notifyLoginComplete", token, null);
	}

	@Implementation
	protected void notifyLoginCancel(Object token) {
		record("notifyLoginCancel", token, null);
	}

	@Implementation
	protected void notifyLoginError(Object token, String description) {
		record("notifyLoginError", token, description);
	}

	@Implementation
	protected void notifyPostComplete(Object token, String postId) {
		record("notifyPostComplete", token, postId);
	}

	@Implementation
	protected void notifyPostCancel(Object token) {
		record("notifyPostCancel", token, null);
	}

	@Implementation
	protected void notifyPostError(Object token, String description) {
		record("notifyPostError", token, description);
	}
}
