/*
 * Activity that receives a notification's extras, turns them into one JSON object, and relaunches
 * the app with a VIEW intent. That intent's URI scheme is the package name and its authority is
 * the JSON text, the same form MyFirebaseMessagingService builds for its notifications. The
 * activity finishes itself in onPause, so it lives only long enough to forward the data; the other
 * lifecycle overrides only log.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingIntent extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "---------------------- MyFirebaseMessagingIntent --------------------------");
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onCreate");
		
		Bundle extras = getIntent().getExtras();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, String.format("%s %s (%s)", key,
					value.toString(), value.getClass().getName()));
		}
		
		// forward the extras as JSON to the app in a VIEW intent; this activity finishes itself on pause.
		
		JSONObject json = new JSONObject();
		Set<String> keys = extras.keySet();
		
		for (String key : keys) {
			try {
				// On KitKat and later, JSONObject.wrap converts arrays, collections and maps into
				// JSON values; older versions put the raw value. Any key the JSON object rejects
				// is skipped silently and the rest are kept.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					json.put(key, JSONObject.wrap(extras.get(key)));
				}
				else {
					json.put(key, extras.get(key));
				}
			} catch(JSONException e) {
			}
		}
		
		// With package "com.example.app" and extras {id="5"}, the URI has scheme com.example.app
		// and the JSON text {"id":"5"} as its authority, which the builder encodes.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(this.getPackageName());
		uriBuilder.authority(json.toString());
		Uri newUri = uriBuilder.build();
		
		Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
		// CLEAR_TOP removes activities above an existing instance of the target in its task, so
		// the receiving screen comes forward instead of stacking on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onDestroy");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onNewIntent");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onPause");
		// Once the forwarded intent brings another activity forward, this one pauses and is
		// closed, so it does not stay on the back stack.
		finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onRestart");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "onStop");
	}
}
