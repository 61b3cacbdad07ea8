package com.g5e;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native context, which does not exist here: it records each call
 * it receives in s_Received.
 */
public class KDNativeContext {

	public static final List<String> s_Received = new ArrayList<String>();

	public KDNativeContext(Activity activity) {
	}

	public void start() {
		s_Received.add("start");
	}

	public void stop() {
		s_Received.add("stop");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		s_Received.add("onActivityResult " + requestCode + " " + resultCode);
	}
}
