/*
 * Exposes Firebase Analytics to AIR ActionScript through one FREFunction, where args[0] names a
 * command that is mapped to the commands enum with valueOf, so an unknown name throws
 * IllegalArgumentException. initAnalytics must run before any analytics command, because
 * mFirebaseAnalytics stays null until it does. The activity is re-read on every call. logEvent
 * turns a JSON string into a Bundle through jsonToBundle. Every path returns null.
 */
package com.zalvolio.firebase.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import nativeTestFirebaseAnalytics.Conversions;
import nativeTestFirebaseAnalytics.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction {
	private Activity _activity;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * isDialogCalled is set once the test dialog is shown, and isDialogClicked is set once its OK
	 * button is pressed.
	 */
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;
	
	private enum commands {
		isTestVersion,
		initAnalytics,
		logEvent,
		
		setAnalyticsCollectionEnabled,
		setMinimumSessionDuration,
		setSessionTimeoutDuration,
		setUserId,
		setUserProperty
	}
	
	private void showTestVersionDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
		dialogBuilder.setTitle("FIREBASE BETA VERSION");
		dialogBuilder.setMessage("Thank you for beta testing this ANE! www.ane-vendor.example");
		// Because the dialog cannot be cancelled, only the OK button closes it, and that is the
		// path that sets isDialogClicked.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				isDialogClicked = true;
			}
		});
		AlertDialog myAlert = dialogBuilder.create();
		myAlert.show();
		isDialogCalled = true;
	}
	
	@Override
	public FREObject call( final FREContext context, final FREObject[] args) {
		final String command = Conversions.AS3toJavaString(args[0]);
		FREObject result = null;
		_activity = context.getActivity();
		
		// This first switch handles the commands that need no analytics instance and returns
		// early. Everything else falls through to the second switch.
		switch (commands.valueOf(command)) {
			case isTestVersion:
				showTestVersionDialog();
				return null;
				
			case initAnalytics:
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity.getApplicationContext());
				return null;
				
			default:
				break;
		}
		
		switch (commands.valueOf(command)) {
			case logEvent:
				logEvent(Conversions.AS3toJavaString(args[1]), Conversions.AS3toJavaString(args[2]));
				break;
			case setAnalyticsCollectionEnabled:
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(Conversions.AS3toJavaBoolean(args[1]));
				break;
			case setMinimumSessionDuration:
				// ActionScript numbers arrive as double and the cast truncates them, so 5000.9
				// becomes 5000.
				mFirebaseAnalytics.setMinimumSessionDuration((long) Conversions.AS3toJavaDouble(args[1]));
				break;
			case setSessionTimeoutDuration:
				mFirebaseAnalytics.setSessionTimeoutDuration((long) Conversions.AS3toJavaDouble(args[1]));
				break;
			case setUserId:
				mFirebaseAnalytics.setUserId(Conversions.AS3toJavaString(args[1]));
				break;
			case setUserProperty:
				// an empty value is passed on as null
				String value = Conversions.AS3toJavaString(args[2]);
				if(value.length() < 1) {
					value = null;
				}
				mFirebaseAnalytics.setUserProperty(Conversions.AS3toJavaString(args[1]), value);
				break;
		}
		
		return result;
	}
	
	private void logEvent(final String $event, final String $params) {
		if(ExConsts.DEBUGGING) Log.i(ExConsts.TAG, "01 logEvent > $event = " + $event);
		
		mFirebaseAnalytics.logEvent($event, jsonToBundle($params));
		
		if(ExConsts.DEBUGGING) Log.i(ExConsts.TAG, "02 logEvent > $event = " + $event);
	}
	
	/**
	 * Expects a JSON array of objects, such as [{"score":10},{"item_name":"a"}], and merges their
	 * keys into one Bundle. If a key appears twice, the later object's value replaces the earlier
	 * one. On a JSONException the stack trace is printed and the Bundle is returned with whatever
	 * keys were added before the failure.
	 */
	private Bundle jsonToBundle(String $str) {
		Bundle bundle = new Bundle();
		
		try {
			JSONArray arr = new JSONArray($str);
			JSONObject obj;
			String value_str;
			double value_double;
			long value_long;
			
			for(int i = 0; i < arr.length(); i++) {
				obj = arr.getJSONObject(i);
				Iterator<String> iter = obj.keys();
				
				while (iter.hasNext()){
					String key = iter.next();
					
					// The Bundle type depends on the key name: the listed count keys go in as
					// long, and the listed money keys further down go in as double.
					if(key.equals("level") || key.equals("number_of_nights") || key.equals("number_of_rooms") || key.equals("quantity") || key.equals("score") || key.equals("number_of_passengers")) {
						// long
						value_long = obj.getLong(key);
						bundle.putLong(key, value_long);
						
					} else if(key.equals("price") || key.equals("shipping") || key.equals("value") || key.equals("tax")) {
						// double
						value_double = obj.getDouble(key);
						bundle.putDouble(key, value_double);
						
					} else {
						// string
						value_str = obj.getString(key);
						bundle.putString(key, value_str);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bundle;
	}
}
