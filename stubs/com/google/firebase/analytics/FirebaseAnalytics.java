// Stand-in for Firebase Analytics (an analytics service that can't run here): it keeps the
// settings and logs, through android.util.Log, what the real service would send.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one process-wide instance; getInstance ignores its Context, and of the settings only
 * collectionEnabled changes behaviour, by muting logEvent.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private long minimumSessionDuration = 10000;
    private long sessionTimeoutDuration = 1800000;
    private String userId;
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Logs "event name {param=value (Type), ...}"; nothing while collection is disabled. */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        StringBuilder line = new StringBuilder("event " + name + " {");
        String separator = "";
        // params must not be null here (keySet would throw), whereas the real logEvent accepts a
        // null Bundle.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            line.append(separator).append(key).append('=').append(value)
                    .append(" (").append(value.getClass().getSimpleName()).append(')');
            separator = ", ";
        }
        Log.i(TAG, line.append('}').toString());
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "analytics collection enabled: " + enabled);
    }

    public void setMinimumSessionDuration(long milliseconds) {
        minimumSessionDuration = milliseconds;
        Log.i(TAG, "minimum session duration: " + milliseconds);
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        sessionTimeoutDuration = milliseconds;
        Log.i(TAG, "session timeout duration: " + milliseconds);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
            Log.i(TAG, "user property " + name + " cleared");
        } else {
            userProperties.put(name, value);
            Log.i(TAG, "user property " + name + ": " + value);
        }
    }
}
