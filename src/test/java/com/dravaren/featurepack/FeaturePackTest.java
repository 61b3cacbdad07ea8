package com.dravaren.featurepack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.g5e.KDNativeContext;
import com.g5e.ShadowFacebookWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeaturePackTest {

	private ActivityController<MainActivity> m_Controller;

	@Before
	public void setUp() {
		KDNativeContext.s_Received.clear();
		ShadowFacebookWrapper.s_Calls.clear();
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static GoogleApiClient client() {
		return ReflectionHelpers.getField(FeaturePack.getInstance().getGooglePlay(), "m_Client");
	}

	private IntentSender failWithResolution(int requestCode) {
		PendingIntent resolution = PendingIntent.getActivity(m_Controller.get(), requestCode, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		FeaturePack.getInstance().getGooglePlay().onConnectionFailed(new ConnectionResult(4, resolution));
		return resolution.getIntentSender();
	}

	@Test
	public void startJoinsTheParts() {
		FeaturePack pack = FeaturePack.getInstance();
		assertSame(m_Controller.get(), pack.getActivity());
		assertNotNull(pack.getFacebookWrapper());
		assertNotNull(pack.getInternalBrowser());
		assertNotNull(pack.getUtilities());
		assertEquals(Arrays.asList("start"), KDNativeContext.s_Received);
		assertEquals("nativeGetAppId", ShadowFacebookWrapper.s_Calls.get(0)[0]);
	}

	@Test
	public void lifecycleConnectsGooglePlayAndDestroyTearsDown() {
		assertTrue(client().isConnected());
		m_Controller.pause().stop();
		assertFalse(client().isConnected());
		m_Controller.destroy();
		assertNull(FeaturePack.getInstance());
		assertEquals(Arrays.asList("start", "stop"), KDNativeContext.s_Received);
	}

	@Test
	public void failedConnectionIsResolvedOnceAcrossRecreation() {
		IntentSender first = failWithResolution(1);
		failWithResolution(2);
		assertEquals(first, shadowOf(m_Controller.get()).getLastIntentSenderRequest().intentSender);

		m_Controller.recreate();
		failWithResolution(3);
		assertNull(shadowOf(m_Controller.get()).getLastIntentSenderRequest());

		client().disconnect();
		shadowOf(m_Controller.get()).callOnActivityResult(9001, Activity.RESULT_OK, null);
		assertTrue(client().isConnected());
	}

	@Test
	public void manifestDeclaresTheC2dMessagePermission() throws Exception {
		assertEquals("com.dravaren.featurepack", m_Controller.get().getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}
}
