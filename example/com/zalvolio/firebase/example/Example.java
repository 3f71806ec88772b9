// The example: the AIR runtime's part for the three extensions, run under Robolectric by
// `mvn -q test -Dtest=Example`. It prints each command with its result, every status event
// (as "code level") and the stand-ins' log lines.
package com.zalvolio.firebase.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;

import nativeTestFirebaseRealtimeDB.ExConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * One test runs the three extensions in turn on a single host activity. Each part starts its
     * own context and disposes it at the end, so that extension's static AS3_CONTEXT is back to
     * null before the next part begins.
     */
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's log goes to standard output, so the extensions' log lines appear between
        // the printed commands.
        ShadowLog.stream = System.out;
        analytics(activity);
        messaging(activity);
        database(activity);
    }

    /**
     * Wraps AirHost.call to print the arguments next to the result. It returns that result so
     * callers can read handles from it, such as the int that createReferenceWithPath gives.
     */
    private static FREObject run(FREContext context, Object... args) throws Exception {
        FREObject result = AirHost.call(context, args);
        System.out.println("> " + Arrays.toString(args) + " returns " + result);
        return result;
    }

    private void analytics(Activity activity) throws Exception {
        System.out.println("\n== analytics");
        FREContext context = AirHost.start(new com.zalvolio.firebase.analytics.MyExtension(), activity);
        run(context, "isTestVersion");
        // isTestVersion shows an alert dialog, and the shadow returns the most recently shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handler dismisses it through a message on the main looper, so the
        // looper is idled before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing after OK: " + dialog.isShowing());
        run(context, "initAnalytics");
        run(context, "logEvent", "purchase", "[{\"item\":\"sword\",\"quantity\":2},{\"price\":9.99}]");
        // An empty value is the case that the analytics test expects to log the property as
        // cleared.
        run(context, "setUserProperty", "tier", "");
        context.dispose();
    }

    private void messaging(Activity activity) throws Exception {
        System.out.println("\n== cloud messaging");
        // The service is built from the manifest's registration before any messaging context
        // exists. The first message therefore arrives with no live context, and
        // getDataMessagesStack must hand it over later. The message at the next step reaches a
        // started context directly.
        FirebaseMessagingService messages = AirHost.service("com.google.firebase.MESSAGING_EVENT");
        messages.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("offer", "spring")));
        FREContext context = AirHost.start(new com.zalvolio.firebase.fcm.MyExtension(), activity);
        messages.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("news", "live")));
        run(context, "getDataMessagesStack");
        run(context, "getToken");
        // Refreshing the token through the registered instance-id service is what makes the
        // following isTokenRefreshed return true.
        FirebaseInstanceIdService ids = AirHost.service("com.google.firebase.INSTANCE_ID_EVENT");
        ids.onTokenRefresh();
        run(context, "isTokenRefreshed");
        run(context, "subscribeToTopic", "news");
        Intent tap = new Intent("com.zalvolio.firebase.fcm.NOTIFICATION_CLICK").putExtra("orderId", "42");
        // The tap starts the registered activity, which starts a VIEW intent of its own. The
        // messaging test expects the tap's extras, as JSON, in that intent's data authority.
        Intent view = shadowOf(AirHost.tap(tap).get()).getNextStartedActivity();
        System.out.println("tap starts " + view.getAction() + " " + view.getData() + "\n  authority " + view.getData().getAuthority());
        context.dispose();
    }

    private void database(Activity activity) throws Exception {
        System.out.println("\n== realtime database");
        FREContext context = AirHost.start(new com.zalvolio.firebase.realtimeDB.MyExtension(), activity);
        run(context, "init");
        run(context, "getSdkVersion");
        // The returned int is a reference handle. DBReference_ and DBQuery_ commands take it back
        // as their first argument, with a last string naming whether it is a DBReference or a
        // DBQuery handle.
        int scores = run(context, "createReferenceWithPath", "example/scores").getAsInt();
        run(context, "DBQuery_addValueEventListener", scores, "DBReference");
        // Each query step returns a new handle, so top is replaced: first the ordered query, then
        // its limited form, and the child listener attaches to the last one.
        int top = run(context, "DBQuery_orderByValue", scores, "DBReference").getAsInt();
        top = run(context, "DBQuery_limitToLast", top, 2, "DBQuery").getAsInt();
        run(context, "DBQuery_addChildEventListener", top, "DBQuery");
        int ann = run(context, "DBReference_child", scores, "ann").getAsInt();
        // The arguments are value, priority and type code. In the tests, 3 goes with doubles, 2
        // with strings, 1 with JSON objects, 4 with booleans and 5 with JSON arrays.
        run(context, "DBReference_setValue", ann, 10.0, "", 3);
        run(context, "DBReference_updateChildren", scores, "{\"bob\":25,\"cy\":17}");
        // The transaction sends TRANSACTION_PROGRESS from another thread and then waits for AIR's
        // answer. That is why the next step blocks until the event arrives before the mutable data
        // is read.
        run(context, "DBReference_runTransaction", ann);
        AirHost.await(context, ExConsts.TRANSACTION_PROGRESS, 1);
        run(context, "DBMutableData_getValue");
        run(context, "DBMutableData_setValue", ann, 30.0, 3);
        // complete notes how many TRANSACTION_COMPLETE events exist, sends continueSuccess, and
        // waits for one more. Here the count goes from 0 to 1.
        AirHost.complete(context, "DBMutableData_continueSuccess");
        // The dispose command drops the extension's handles, which the database test sees as
        // numbering restarting at 0. The context's own dispose after it clears AS3_CONTEXT.
        run(context, "dispose");
        context.dispose();
    }
}
