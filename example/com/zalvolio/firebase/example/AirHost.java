// The host's part, under Robolectric (Android's host here): what the AIR runtime does to start an
// extension and call its "command" function, and what the messaging host does to reach the
// components that the manifest registers. The example and the tests run the extensions through it.
package com.zalvolio.firebase.example;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;

import nativeTestFirebaseRealtimeDB.ExConsts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AirHost {
    private AirHost() {
    }

    /** What AIR does when the AS3 side creates the extension's context. */
    public static FREContext start(FREExtension extension, Activity activity) {
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setActivity(activity);
        return context;
    }

    /** Calls the function "command" with args as AIR passes them: Integer, Double, Boolean or String. */
    public static FREObject call(FREContext context, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            objects[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Double ? FREObject.newObject((Double) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a)
                    : FREObject.newObject((String) a);
        }
        return context.getFunctions().get("command").call(context, objects);
    }

    /** The levels of the status events with this code so far, in order. */
    public static List<String> levels(FREContext context, String code) {
        List<String> levels = new ArrayList<>();
        for (String[] event : context.getEvents()) {
            if (event[0].equals(code)) levels.add(event[1]);
        }
        return levels;
    }

    /** Waits up to 10 s for the n-th event with this code (from 1), which may come from another thread. */
    public static String await(FREContext context, String code, int n) throws InterruptedException {
        for (int i = 0; i < 1000 && levels(context, code).size() < n; i++) Thread.sleep(10);
        return levels(context, code).get(n - 1);
    }

    /**
     * Answers a transaction that sent TRANSACTION_PROGRESS with continueSuccess or continueAbort,
     * and waits until it completes.
     */
    public static String complete(FREContext context, String command) throws Exception {
        int n = levels(context, ExConsts.TRANSACTION_COMPLETE).size() + 1;
        call(context, command);
        return await(context, ExConsts.TRANSACTION_COMPLETE, n);
    }

    /** Creates the service that the manifest registers for the action, as the messaging host does. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(String action) throws ClassNotFoundException {
        List<ResolveInfo> found = packageManager().queryIntentServices(inPackage(new Intent(action)), 0);
        return Robolectric.buildService((Class<T>) Class.forName(found.get(0).serviceInfo.name)).create().get();
    }

    /** Starts the activity that the manifest registers for the intent's action, as a notification tap does. */
    public static ActivityController<? extends Activity> tap(Intent intent) throws ClassNotFoundException {
        List<ResolveInfo> found = packageManager().queryIntentActivities(inPackage(intent), 0);
        Class<? extends Activity> activity = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static Intent inPackage(Intent intent) {
        return intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
