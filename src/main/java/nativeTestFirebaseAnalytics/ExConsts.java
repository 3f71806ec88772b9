/*
 * Debug switch and log tag for the analytics extension.
 */
package nativeTestFirebaseAnalytics;

public class ExConsts {
	public static final boolean DEBUGGING = true;
	public static final String TAG = "FirebaseAnalyticsANE";
}
