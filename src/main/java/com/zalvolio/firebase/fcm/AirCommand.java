/*
 * Runs string commands sent from the AIR runtime against native Firebase messaging features. call
 * turns args[0] into a command name, maps it to the private enum and runs one branch. Only
 * getToken and isTokenRefreshed return a value to AIR; every other branch returns null. Shared
 * preferences, opened on the first call and then cached, are where MyFirebaseMessagingService
 * queues data messages and MyFirebaseInstanceIDService stores a refreshed token and its flag.
 * Queued messages and refresh notices go back to AIR as asynchronous status events through
 * MyExtension.AS3_CONTEXT.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvolio.Conversions;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction
{
	/**
	 * Null until the first call opens it; later calls reuse the same instance.
	 */
	private SharedPreferences _prefs;
	private boolean isDialogCalled=false;
	private boolean isDialogClicked=false;
	private Activity _activity;

	/**
	 * Builds a dialog on the AIR activity that can only be closed with OK; the two flags record
	 * that it was shown and that OK was pressed.
	 */
	private void showTestVersionDialog( FREContext context ) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context.getActivity());

		dialogBuilder.setTitle("ANE BETA VERSION");
		dialogBuilder.setMessage("Thanks for beta testing this extension! www.ane-maker.example");
		dialogBuilder.setCancelable(false);

		dialogBuilder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						isDialogClicked=true;
					}
				}
		);

		AlertDialog myAlert = dialogBuilder.create();
		myAlert.show();

		isDialogCalled=true;
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		String command = Conversions.AirToJava_String(args[0]);
		FREObject result=null;
		_activity = context.getActivity();

		if(_prefs == null) {
			_prefs = _activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		}

		// valueOf needs the exact enum constant name, case included, so "GetToken" throws
		// IllegalArgumentException, and a null command throws NullPointerException.
		switch (commands.valueOf(command)) {

			case isTestVersion:
				showTestVersionDialog(context);
				break;
			case getDataMessagesStack:

				// Defaults to "[]" when nothing is queued. After dispatching, the queue is reset
				// to an empty array so each stored message is delivered once.
				String data = _prefs.getString(ExConsts.KEY_DATA_MSG, "[]");
				dispatchStack(data);
				_prefs.edit().putString(ExConsts.KEY_DATA_MSG, "[]").apply();

				break;
			case getToken:
				String refreshedToken = FirebaseInstanceId.getInstance().getToken();

				// Returns an empty string rather than null while no token exists yet.
				if(refreshedToken == null) {
					result = Conversions.JavaToAir_String("");
				}
				else {
					result = Conversions.JavaToAir_String(refreshedToken);
				}

				if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "id = " + FirebaseInstanceId.getInstance().getId());

				break;
			case isTokenRefreshed:
				boolean isTokenRefreshed = _prefs.getBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false);

				// The stored token is dispatched once, and the flag is then cleared, so later
				// calls return false until the service sets it again.
				if(isTokenRefreshed == true) {
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TOKEN_REFRESHED, _prefs.getString(ExConsts.KEY_TOKEN, "this def value will always be overriden by the real token."));
					_prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false).apply();
				}

				result = Conversions.JavaToAir_Boolean(isTokenRefreshed);
				break;
			case subscribeToTopic:
				// args[1] carries the topic name for both topic commands.
				FirebaseMessaging.getInstance().subscribeToTopic(Conversions.AirToJava_String(args[1]));
				break;
			case unsubscribeFromTopic:
				FirebaseMessaging.getInstance().unsubscribeFromTopic(Conversions.AirToJava_String(args[1]));
				break;
		}

		return result;
	}

	private enum commands {
		isTestVersion,
		getDataMessagesStack,
		getToken,
		isTokenRefreshed,
		subscribeToTopic,
		unsubscribeFromTopic
	}

	/**
	 * Parses the stack as a JSON array and sends each object as its own ON_MESSAGE event. For
	 * example, "[{\"a\":\"1\"},{\"b\":\"2\"}]" gives two events. Text that is not a JSON array
	 * only prints the exception. A non-object element stops the loop there, after the earlier
	 * elements have already been sent.
	 */
	public void dispatchStack( String stack ) {

		try {
			JSONArray json = new JSONArray( stack );

			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject( i );
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync( ExConsts.ON_MESSAGE, obj.toString() );

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
