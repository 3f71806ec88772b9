package com.zalvolio.firebase.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import nativeTestFirebaseFcm.ExConsts;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private SharedPreferences _prefs;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onTokenRefresh depends on _prefs being set here.
		_prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "MyFirebaseInstanceIDService - onCreate");
	}
	
	/**
	 * Called when the InstanceID token is updated. The new token is stored
	 * and flagged as refreshed so the AIR side can pick it up.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "Refreshed token received");
		// Token and flag are persisted so AirCommand can report the refresh later, even if no AIR
		// context is running now.
		_prefs.edit().putString(ExConsts.KEY_TOKEN, refreshedToken).apply();
		_prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, true).apply();
		
		super.onTokenRefresh();
	}
}
