/*
 * Wraps each FREObject getter or factory in a try block. Any exception has its stack trace
 * printed, and a fixed fallback is returned instead: null for strings and objects, false, or 0. A
 * bad AIR value therefore never throws into the caller. The caller also cannot tell a fallback
 * from a real value.
 */
package com.zalvolio;

import com.adobe.fre.FREObject;

/**
 * Converts between AIR values and Java values. A value that can't be converted is printed and
 * comes back as null, 0 or false.
 */
public class Conversions
{
	public static String AirToJava_String(FREObject value) {
		try {
			return value.getAsString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean AirToJava_Boolean(FREObject value) {
		try {
			return value.getAsBool();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns 0 when conversion fails, so a handle-like argument that is not an int reads as 0,
	 * which is also a valid first handle.
	 */
	public static int AirToJava_Integer(FREObject value) {
		try {
			return value.getAsInt();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static double AirToJava_Double(FREObject value) {
		try {
			return value.getAsDouble();
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback 0 widens to 0.0, the same as a real zero.
			return 0;
		}
	}

	public static FREObject JavaToAir_String(String value) {
		try {
			return FREObject.newObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static FREObject JavaToAir_Boolean(boolean value) {
		try {
			return FREObject.newObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static FREObject JavaToAir_Integer(int value) {
		try {
			return FREObject.newObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static FREObject JavaToAir_Double(double value) {
		try {
			return FREObject.newObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
