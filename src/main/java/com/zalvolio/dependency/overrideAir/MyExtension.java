package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Trace output shared by the extensions.
 */
public class MyExtension {
    public static void toTrace(String aneName, String className, String msg) {
        Log.d(aneName, className + ": " + msg);
    }
}
