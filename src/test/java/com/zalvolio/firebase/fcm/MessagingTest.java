/*
 * Tests the messaging extension through AirHost. The manifest's messaging service is created
 * before each test, and any context still open is disposed after it. Messages delivered while a
 * context lives become ON_MESSAGE events at once. Messages delivered without one are stored in
 * shared preferences and sent only when AIR calls getDataMessagesStack. Other tests cover the
 * token, topic subscriptions, and the activity that a notification tap starts.
 */
package com.zalvolio.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adobe.fre.FREContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvolio.firebase.example.AirHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest
{
	private Activity activity;
	private FirebaseMessagingService messages;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The service exists before any context is started, so a test can deliver messages while
		// no context lives.
		messages = AirHost.service("com.google.firebase.MESSAGING_EVENT");
	}

	@After
	public void disposeContext() {
		// AS3_CONTEXT is static and outlives a test. Disposing it sets it back to null, so the
		// next test's first deliveries go to the queue and not to an old context.
		if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispose();
	}

	private FREContext start() {
		return AirHost.start(new MyExtension(), activity);
	}

	private void deliver(String key, String value) {
		// The message's data map holds one key and value, which arrives in the ON_MESSAGE level as
		// a one-entry JSON object.
		messages.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap(key, value)));
	}

	@Test
	public void testVersionDialogShows() throws Exception {
		AirHost.call(start(), "isTestVersion");
		assertEquals("ANE BETA VERSION", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void messageWithLiveContextIsSentAtOnce() {
		FREContext context = start();
		deliver("news", "live");
		// The level is the message data as JSON, sent during the delivery itself.
		assertEquals(Arrays.asList("{\"news\":\"live\"}"), AirHost.levels(context, ExConsts.ON_MESSAGE));
	}

	@Test
	public void messagesWithoutContextAreQueuedAndSentOnce() throws Exception {
		deliver("n", "1");
		deliver("n", "2");
		FREContext context = start();
		// Starting a context alone sends nothing from the queue.
		assertTrue(AirHost.levels(context, ExConsts.ON_MESSAGE).isEmpty());
		AirHost.call(context, "getDataMessagesStack");
		AirHost.call(context, "getDataMessagesStack");
		// The first getDataMessagesStack sends both queued messages oldest first. The second finds
		// the queue empty, so there are two events in total, not four.
		assertEquals(Arrays.asList("{\"n\":\"1\"}", "{\"n\":\"2\"}"), AirHost.levels(context, ExConsts.ON_MESSAGE));
	}

	@Test
	public void storedQueueThatIsNotAnArrayIsLeftAsItWas() {
		SharedPreferences prefs = activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// "{broken" is not a JSON array. The test expects a delivery to leave the stored text as
		// it was, rather than replace it.
		prefs.edit().putString(ExConsts.KEY_DATA_MSG, "{broken").apply();
		deliver("n", "1");
		assertEquals("{broken", prefs.getString(ExConsts.KEY_DATA_MSG, null));
	}

	@Test
	public void getTokenReturnsTheToken() throws Exception {
		// getToken returns the same token that FirebaseInstanceId reports.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), AirHost.call(start(), "getToken").getAsString());
	}

	@Test
	public void tokenRefreshIsReportedOnce() throws Exception {
		FREContext context = start();
		FirebaseInstanceIdService ids = AirHost.service("com.google.firebase.INSTANCE_ID_EVENT");
		ids.onTokenRefresh();
		// isTokenRefreshed is true once after a refresh and false on the next call. The refresh
		// also sends TOKEN_REFRESHED with the token as its level.
		assertTrue(AirHost.call(context, "isTokenRefreshed").getAsBool());
		assertFalse(AirHost.call(context, "isTokenRefreshed").getAsBool());
		assertEquals(Arrays.asList(FirebaseInstanceId.getInstance().getToken()), AirHost.levels(context, ExConsts.TOKEN_REFRESHED));
	}

	@Test
	public void topicsAreSubscribedAndUnsubscribed() throws Exception {
		FREContext context = start();
		AirHost.call(context, "subscribeToTopic", "news");
		AirHost.call(context, "subscribeToTopic", "sport");
		AirHost.call(context, "unsubscribeFromTopic", "news");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
		// The last log line lists the current topics. After subscribing to news and sport and then
		// unsubscribing from news, only sport remains.
		assertEquals("topics: [sport]", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void notificationTapOpensTheAppWithItsExtras() throws Exception {
		// The intent's action matches the activity that the manifest registers for notification
		// clicks. The extras include a string and an int, so both types can be checked.
		Intent tap = new Intent("com.zalvolio.firebase.fcm.NOTIFICATION_CLICK").putExtra("orderId", "42").putExtra("count", 3);
		ActivityController<? extends Activity> controller = AirHost.tap(tap);
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The VIEW intent's scheme is the app's package name, and its authority holds the extras
		// as a JSON object.
		assertEquals(activity.getPackageName(), view.getData().getScheme());
		JSONObject extras = new JSONObject(view.getData().getAuthority());
		assertEquals("42", extras.getString("orderId"));
		assertEquals(3, extras.getInt("count"));
		// Only the two extras given appear, and count keeps its int value 3.
		assertEquals(2, extras.length());
		// Pausing the tapped activity leaves it finishing, so it does not stay on the stack.
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}
}
