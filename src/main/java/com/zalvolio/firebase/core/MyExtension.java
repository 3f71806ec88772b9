package com.zalvolio.firebase.core;

/**
 * Settings shared by the extensions.
 */
public class MyExtension {
    /** Firebase's log level: 0 none, 1 warn, 2 debug. */
    public static int GLOBAL_LOGGER_LEVEL = 0;
}
