/*
 * Runs MainActivity under Robolectric and checks the feature pack end to end: its parts after
 * start, the Google Play connection through the lifecycle, resolution of a failed connection, and
 * Facebook login, logout and feed posts. setUp clears the recorded engine calls, installs
 * FacebookServer as the https handler with two tokens for one user, and builds the activity to
 * resumed state. Facebook flows go through the SDK's LoginActivity: authorize builds it from the
 * activity's last start for result, answers its page with a redirect and feeds the result back.
 * notified then reads the engine notifications from ShadowFacebookWrapper.s_Calls in order.
 */
package com.dravaren.featurepack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.server.FacebookServer;
import com.g5e.KDNativeContext;
import com.g5e.ShadowFacebookWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeaturePackTest {

	private static final String LOGIN_T1 	= "fbconnect://success#access_token=T1&expires_in=3600";
	private static final String GRANT_T2 	= "fbconnect://success#access_token=T2&expires_in=3600";

	private ActivityController<MainActivity> m_Controller;

	@Before
	public void setUp() {
		// These lists are static and outlive a test, so each test starts them empty.
		KDNativeContext.s_Received.clear();
		ShadowFacebookWrapper.s_Calls.clear();
		// install guards itself with a flag, so calling it in every setUp is harmless.
		FacebookServer.install();
		// Laid out as { id, name, permissions... }. T1 and T2 share this array, so a grant
		// answered with T2 keeps the same user.
		String[] ann = { "42", "Ann", "public_profile", "publish_actions" };
		FacebookServer.s_Tokens.put("T1", ann);
		FacebookServer.s_Tokens.put("T2", ann);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		// setup takes the activity through create, start and resume. FeaturePack.getInstance
		// therefore works in every test.
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static FacebookWrapper facebook() {
		return FeaturePack.getInstance().getFacebookWrapper();
	}

	private static GoogleApiClient client() {
		// Reads GooglePlay's private client by reflection, so tests can check and change its
		// connection state directly.
		return ReflectionHelpers.getField(FeaturePack.getInstance().getGooglePlay(), "m_Client");
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 1000 times, 10 ms apart (about ten seconds). Each round idles the main
		// looper so posted callbacks run. On timeout it returns quietly and the caller's assertion
		// fails instead.
		for (int i = 0; i < 1000 && done.getAsBoolean() == false; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the engine's next notification and returns it as { which, token, value }. */
	private static Object[] notified() throws InterruptedException {
		List<Object[]> calls = ShadowFacebookWrapper.s_Calls;
		// The wrapper records an entry each time it reads the app id. Dropping those leaves only
		// notifications.
		calls.removeIf(call -> call[0].equals("nativeGetAppId"));
		await(() -> calls.isEmpty() == false);
		// Removing the entry lets the next call see the following one. If nothing arrived in time,
		// remove(0) throws and fails the test.
		return calls.remove(0);
	}

	/** Runs the SDK's LoginActivity, answers its page with the redirect and hands the result back. */
	private void authorize(String redirect) throws InterruptedException {
		// The login just requested is the activity's next start for result. Its intent carries the
		// request the SDK built.
		ShadowActivity.IntentForResult started = shadowOf(m_Controller.get()).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		// Gives the login activity a calling package, as if this app had started it.
		shadowOf(login.get()).setCallingPackage("com.dravaren.featurepack");
		login.setup();
		FacebookServer.answerPage(redirect);
		await(login.get()::isFinishing);
		// Sends LoginActivity's result code and intent to MainActivity's onActivityResult, with
		// the original intent. Idling then runs whatever the SDK posted.
		shadowOf(m_Controller.get()).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object login() throws InterruptedException {
		Object token = facebook().login(m_Controller.get());
		// A second login while one is pending returns the same token instead of starting another
		// flow.
		assertSame(token, facebook().login(m_Controller.get()));
		authorize(LOGIN_T1);
		assertArrayEquals(new Object[] { "notifyLoginComplete", token, null }, notified());
		return token;
	}

	private IntentSender failWithResolution(int requestCode) {
		// A distinct requestCode gives each PendingIntent its own intent sender, so the assertions
		// below can tell the failures apart.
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
		// After setup the engine context has received exactly one call, start.
		assertEquals(Arrays.asList("start"), KDNativeContext.s_Received);
		assertEquals("nativeGetAppId", ShadowFacebookWrapper.s_Calls.get(0)[0]);
	}

	@Test
	public void lifecycleConnectsGooglePlayAndDestroyTearsDown() {
		// start connected the client. The disconnect below must clear it.
		assertTrue(client().isConnected());
		m_Controller.pause().stop();
		assertFalse(client().isConnected());
		m_Controller.destroy();
		// Destroying the activity clears the singleton.
		assertNull(FeaturePack.getInstance());
		// pause and destroy record nothing; only stop adds to the list.
		assertEquals(Arrays.asList("start", "stop"), KDNativeContext.s_Received);
	}

	@Test
	public void failedConnectionIsResolvedOnceAcrossRecreation() {
		IntentSender first = failWithResolution(1);
		// The first resolution is still pending, so this second failure starts nothing and the
		// last request is still the first one.
		failWithResolution(2);
		assertEquals(first, shadowOf(m_Controller.get()).getLastIntentSenderRequest().intentSender);

		// The pending flag survives recreation through saved state. So the failure on the new
		// activity starts no request either.
		m_Controller.recreate();
		failWithResolution(3);
		assertNull(shadowOf(m_Controller.get()).getLastIntentSenderRequest());

		client().disconnect();
		// 9001 is GooglePlay's REQUEST_RESOLVE_ERROR. Disconnecting first means isConnected can
		// only turn true through this result's reconnect.
		shadowOf(m_Controller.get()).callOnActivityResult(9001, Activity.RESULT_OK, null);
		assertTrue(client().isConnected());
	}

	@Test
	public void manifestDeclaresTheC2dMessagePermission() throws Exception {
		// With no import, Manifest is this package's generated class. The permission must be
		// declared by the app itself.
		assertEquals("com.dravaren.featurepack", m_Controller.get().getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}

	@Test
	public void loginCompletesWithTheProfile() throws Exception {
		login();
		assertTrue(facebook().isLoggedIn());
		assertEquals("42", facebook().getUserId());
		assertEquals("Ann", facebook().getUserName());
		// Once a session is open, login completes at once with a fresh token and no LoginActivity.
		Object again = facebook().login(m_Controller.get());
		assertArrayEquals(new Object[] { "notifyLoginComplete", again, null }, notified());
	}

	@Test
	public void loginCancelAndErrorReachTheEngine() throws Exception {
		Object token = facebook().login(m_Controller.get());
		authorize("fbconnect://cancel");
		assertArrayEquals(new Object[] { "notifyLoginCancel", token, null }, notified());

		token = facebook().login(m_Controller.get());
		// An error redirect reports notifyLoginError for that token and leaves the session closed.
		// Its description is not checked.
		authorize("fbconnect://success?error=server_error&error_code=1&error_msg=Down");
		Object[] error = notified();
		assertEquals("notifyLoginError", error[0]);
		assertSame(token, error[1]);
		assertFalse(facebook().isLoggedIn());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login();
		facebook().logout();
		assertFalse(facebook().isLoggedIn());
	}

	@Test
	public void savedProfileStaysWhenTheFetchFails() throws Exception {
		login();
		// The profile survives recreation. Emptying s_Tokens then makes every Graph request answer
		// 400, yet login still reports the saved id.
		m_Controller.recreate();
		assertEquals("Ann", facebook().getUserName());

		FacebookServer.s_Tokens.clear();
		Object token = facebook().login(m_Controller.get());
		assertArrayEquals(new Object[] { "notifyLoginComplete", token, null }, notified());
		assertEquals("42", facebook().getUserId());
	}

	@Test
	public void postOpensTheFeedDialogAndReportsThePostId() throws Exception {
		login();
		Bundle params = new Bundle();
		params.putString("name", "Level 3");
		Object token = facebook().post(params);
		// A post first goes through LoginActivity. GRANT_T2 answers that with a second token for
		// the same user before the feed dialog opens.
		authorize(GRANT_T2);
		String page = FacebookServer.pageUrl();
		// The dialog page is /dialog/feed, and "Level 3" arrives as Level%203 between two other
		// parameters, hence the & on both sides.
		assertTrue(page, page.contains("/dialog/feed?") && page.contains("&name=Level%203&"));
		// The post_id in the closing redirect, 42_7, becomes the notification's value.
		FacebookServer.answerPage("fbconnect://success?post_id=42_7");
		assertArrayEquals(new Object[] { "notifyPostComplete", token, "42_7" }, notified());
	}

	@Test
	public void postRefusedOrClosedWithoutPostId() throws Exception {
		login();
		Object refused = facebook().post(new Bundle());
		// A user_denied answer to the grant reports notifyPostError with the SDK's denial message.
		authorize("fbconnect://success?error=access_denied&error_reason=user_denied");
		assertArrayEquals(new Object[] { "notifyPostError", refused, "One or more requester permissions were denied." }, notified());

		Object closed = facebook().post(new Bundle());
		authorize(GRANT_T2);
		// A success redirect without post_id counts as a cancel.
		FacebookServer.answerPage("fbconnect://success");
		assertArrayEquals(new Object[] { "notifyPostCancel", closed, null }, notified());
	}

	@Test
	public void postWithoutAnOpenSessionFails() throws Exception {
		// With no login, a post fails at once, and a second post reports the same description.
		Object first = facebook().post(new Bundle());
		Object[] error = notified();
		assertSame(first, error[1]);
		Object second = facebook().post(new Bundle());
		assertArrayEquals(new Object[] { "notifyPostError", second, error[2] }, notified());

		// With no active session at all, post returns null instead of a token.
		Session.setActiveSession(null);
		assertNull(facebook().post(new Bundle()));
	}
}
