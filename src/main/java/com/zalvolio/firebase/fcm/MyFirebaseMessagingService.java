/*
 * Receives FCM messages and delivers each message's data map as a JSON object string. When
 * MyExtension.AS3_CONTEXT is set, it goes straight to AIR as an ON_MESSAGE status event. Otherwise
 * it is appended to a JSON array in shared preferences under KEY_DATA_MSG, which AirCommand's
 * getDataMessagesStack later reads, dispatches and clears. Notification fields are only logged. A
 * helper pair builds a system notification whose tap opens a VIEW URI made from the package name
 * and a JSON payload.
 */
package com.zalvolio.firebase.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Opened only on the queuing path, on first use, and then reused.
	 */
	private SharedPreferences _prefs;
	
	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived( RemoteMessage remoteMessage ) {
		super.onMessageReceived( remoteMessage );

		// All of these fields are written to the log only when DEBUGGING is on; none of them
		// affect delivery.
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "-------------------------------------------------");
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "toString: " + remoteMessage.toString());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getFrom: " + remoteMessage.getFrom());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getTo: " + remoteMessage.getTo());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getData: " + remoteMessage.getData());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getCollapseKey: " + remoteMessage.getCollapseKey());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getMessageId: " + remoteMessage.getMessageId());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getMessageType: " + remoteMessage.getMessageType());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getSentTime: " + remoteMessage.getSentTime());
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getTtl: " + remoteMessage.getTtl());

		// Data-only messages have no notification part, so getNotification is null; the guard
		// keeps the logging from dereferencing it.
		if (remoteMessage.getNotification() != null) {
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getBody: " + remoteMessage.getNotification().getBody());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getBodyLocalizationKey: " + remoteMessage.getNotification().getBodyLocalizationKey());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getClickAction: " + remoteMessage.getNotification().getClickAction());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getColor: " + remoteMessage.getNotification().getColor());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getIcon: " + remoteMessage.getNotification().getIcon());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getTag: " + remoteMessage.getNotification().getTag());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getSound: " + remoteMessage.getNotification().getSound());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getTitle: " + remoteMessage.getNotification().getTitle());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "getNotification getTitleLocalizationKey: " + remoteMessage.getNotification().getTitleLocalizationKey());
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "-------------------------------------------------");
		}
		
		// A non-null context means the extension is live, so the message goes to AIR immediately
		// and is not queued.
		if(MyExtension.AS3_CONTEXT != null) {
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ON_MESSAGE, new JSONObject(remoteMessage.getData()).toString());
		}
		else {
			if(_prefs == null) {
				_prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			}
			
			// Appends to the stored queue. For example, stored "[{\"a\":\"1\"}]" plus data {b=2}
			// becomes "[{\"a\":\"1\"},{\"b\":\"2\"}]". Data values are strings.
			String currData = _prefs.getString(ExConsts.KEY_DATA_MSG, "[]");
			try {
				JSONArray json = new JSONArray(currData);
				json.put(new JSONObject(remoteMessage.getData()));
				_prefs.edit().putString(ExConsts.KEY_DATA_MSG, json.toString()).apply();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * These three overrides only call the base class; deleted, sent and send-error events get no
	 * further handling here.
	 */
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}
	
	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
	}
	
	@Override
	public void onSendError(String msgId, Exception error) {
		super.onSendError(msgId, error);
	}
	
	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification( String messageBody, String messageTitle, String payload ) {
		
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "-------------------- sendNotification --------");
		
		PendingIntent.getBroadcast( this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT );
		PackageInfo ai = null;
		
		// The package info supplies the application icon resource that is used as the
		// notification's small icon.
		try {
			PackageManager pm = this.getApplicationContext().getPackageManager();
			ai = pm.getPackageInfo(this.getPackageName(), 0);
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "ai.packageName = " + ai.packageName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "e.getLocalizedMessage() = " + e.getLocalizedMessage());
		}
		
		Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
		// Tapping runs the content intent, and auto-cancel removes the notification at that point;
		// the sound is the device's default notification tone.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this )
				.setSmallIcon( ai.applicationInfo.icon )
				.setContentTitle( messageTitle )
				.setContentText( messageBody )
				.setAutoCancel( true )
				.setSound( defaultSoundUri )
				.setContentIntent(buildPendingIntent(this, getPackageName(), payload));
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "NotificationCompat.Builder");
		
		NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		// The fixed id 0 means each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(0, notificationBuilder.build());
	}
	
	/**
	 * The scheme is the package name and the authority is the JSON payload. For example,
	 * "com.example.app" with {"k":"v"} gives a VIEW URI that the app registered for that scheme
	 * can read.
	 */
	private PendingIntent buildPendingIntent(Context context, String scheme, String jsonResult) {
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "buildPendingIntent 01");

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(scheme);
		uriBuilder.authority(jsonResult);
		Uri newUri = uriBuilder.build();

		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "buildPendingIntent $scheme = " + scheme);
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "buildPendingIntent $jsonResult = " + jsonResult);

		Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
		// With CLEAR_TOP and SINGLE_TOP, a target activity already at the top receives the intent
		// in onNewIntent rather than being recreated.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(ExConsts.DEBUGGING) Log.d(ExConsts.TAG, "buildPendingIntent 02");

		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent that matches this intent (same
		// action and URI) before creating the new one.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
