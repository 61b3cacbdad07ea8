/*
 * Builds MainActivity to resumed state under Robolectric and prints every call recorded by
 * KDNativeContext and then by ShadowFacebookWrapper, one line each. It asserts nothing, so it
 * passes whenever startup does not throw.
 */
package com.dravaren.featurepack;

import com.g5e.KDNativeContext;
import com.g5e.ShadowFacebookWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start under Robolectric: builds and resumes the launcher activity with the stand-ins and
 * prints what the engine stand-in received. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		for (String call : KDNativeContext.s_Received) {
			System.out.println("KDNativeContext." + call);
		}
		for (Object[] call : ShadowFacebookWrapper.s_Calls) {
			System.out.println("FacebookWrapper native " + Arrays.toString(call));
		}
	}
}
