/*
 * Checks the analytics extension through AirHost by the lines it logs under the tag
 * FirebaseAnalytics. Each test starts a fresh context on a new activity, issues commands, and
 * compares the logged messages in order. Together the tests pin down the argument order of each
 * command, how logEvent types its parameters from a JSON array of objects, that collection can be
 * switched off and on, and that a command before initAnalytics throws.
 */
package com.zalvolio.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.zalvolio.firebase.example.AirHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private FREContext context;
	
	@Before
	public void start() {
		// A new context for each test replaces the static AS3_CONTEXT, so no test sees another
		// test's context.
		context = AirHost.start(new MyExtension(), Robolectric.buildActivity(Activity.class).setup().get());
	}
	
	/**
	 * Collects only the messages, in logging order, so the tests can compare them as one list.
	 */
	private List<String> logged() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) lines.add(item.msg);
		return lines;
	}
	
	@Test
	public void testVersionDialogClosesOnOk() throws Exception {
		AirHost.call(context, "isTestVersion");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("FIREBASE BETA VERSION", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's dismissal runs as a main-looper message, so isShowing is still true until
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
	
	@Test
	public void logEventTypesItsParams() throws Exception {
		AirHost.call(context, "initAnalytics");
		// The objects in the array are merged into one event's parameters. The string "3" is
		// logged as Long while 1.5 is logged as Double, so numeric strings become longs.
		AirHost.call(context, "logEvent", "level_up", "[{\"level\":\"3\",\"character\":\"ann\"},{\"value\":1.5}]");
		// A parameter argument that is not a JSON array still logs the event, with no parameters.
		AirHost.call(context, "logEvent", "broken", "{not an array");
		List<String> lines = logged();
		// Only the shape is matched here, because the order of parameters inside the braces is not
		// asserted.
		assertTrue(lines.get(0), lines.get(0).matches("event level_up \\{.*\\}"));
		assertTrue(lines.get(0).contains("level=3 (Long)"));
		assertTrue(lines.get(0).contains("character=ann (String)"));
		assertTrue(lines.get(0).contains("value=1.5 (Double)"));
		assertEquals("event broken {}", lines.get(1));
	}
	
	@Test
	public void disabledCollectionLogsNoEventAndDurationsTruncate() throws Exception {
		AirHost.call(context, "initAnalytics");
		AirHost.call(context, "setAnalyticsCollectionEnabled", false);
		// With collection off, this event logs nothing, while the setting changes around it still
		// log.
		AirHost.call(context, "logEvent", "hidden", "[]");
		// 1500.9 is logged as 1500, so the duration is truncated rather than rounded.
		AirHost.call(context, "setMinimumSessionDuration", 1500.9);
		AirHost.call(context, "setAnalyticsCollectionEnabled", true);
		AirHost.call(context, "logEvent", "shown", "[]");
		assertEquals("[analytics collection enabled: false, minimum session duration: 1500, "
				+ "analytics collection enabled: true, event shown {}]", logged().toString());
	}
	
	@Test
	public void emptyUserPropertyClearsIt() throws Exception {
		AirHost.call(context, "initAnalytics");
		AirHost.call(context, "setUserId", "u7");
		AirHost.call(context, "setUserProperty", "tier", "gold");
		// An empty value logs "cleared" in place of setting the property to the empty string.
		AirHost.call(context, "setUserProperty", "tier", "");
		assertEquals("[user id: u7, user property tier: gold, user property tier cleared]", logged().toString());
	}
	
	/**
	 * Without initAnalytics first, the command throws NullPointerException straight out of the
	 * call rather than being caught.
	 */
	@Test(expected = NullPointerException.class)
	public void commandBeforeInitThrows() throws Exception {
		AirHost.call(context, "setUserId", "u7");
	}
}
