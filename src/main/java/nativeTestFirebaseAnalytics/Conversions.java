/*
 * Gives the analytics extension its own names for three of the shared conversions. Each one
 * forwards unchanged to the inherited AirToJava method, with the same fallbacks on failure.
 */
package nativeTestFirebaseAnalytics;

import com.adobe.fre.FREObject;

/**
 * The analytics extension's names for the shared conversions.
 */
public class Conversions extends com.zalvolio.Conversions {
	public static String AS3toJavaString(FREObject value) {
		return AirToJava_String(value);
	}
	
	public static boolean AS3toJavaBoolean(FREObject value) {
		return AirToJava_Boolean(value);
	}
	
	public static double AS3toJavaDouble(FREObject value) {
		return AirToJava_Double(value);
	}
}
