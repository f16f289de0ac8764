/*
 * Receives messaging broadcasts and drops those with no message type or with a send-error or
 * deleted type. It converts the extras of the remaining messages into a JSON string and offers it
 * first to the plugin singleton. Only when that call returns false does sendNotification build and
 * post a system notification itself. That notification reads optional keys from the same extras
 * (title, subtitle, vibrate, sound, soundFile, tickerText, notificationId) and carries the JSON to
 * the app's launch activity as the notificationData extra.
 */
package com.quabelio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prime31.GoogleCloudMessagingPlugin;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "SP-Prime31-GCMReceiver";
	/**
	 * Fallback id for notify and for the PendingIntent request code when no parsable
	 * notificationId extra arrives, so all such notifications replace one another.
	 */
	public static final int NOTIFICATION_ID = 101;

	/**
	 * Copies each key and value of the bundle into a map and serializes it with JSONObject. An
	 * empty bundle gives {}, and any exception, including one from a null bundle, is logged and
	 * also yields {}.
	 */
	private String jsonize(Bundle extras) {
		String notificationData = "{}";
		try {
			HashMap<String,Object> dataMap = new HashMap<String, Object>();
			for (String key : extras.keySet()) {
				dataMap.put( key, extras.get(key) );
			}
			notificationData = new JSONObject(dataMap).toString();
		} catch (Exception e) {
			Log.i("Prime31-GCMReceiver", "Error creating JSON" + e.getMessage());
		}
		return notificationData;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// gather all the info we need about the push notification. weed out all
		// the error types so that we can forward non-error types only
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		Bundle extras = intent.getExtras();
		String messageType = gcm.getMessageType(intent);
		Log.i(TAG,
				"recieved broadcast. message type from bundle is " + messageType);
		if (messageType == null) {
			Log.i(TAG,
					"received a null message type so we arent interested. aborting");
			return;
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
				.equals(messageType)) {
			Log.i(TAG, "received a send error so aborting");
			return;
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			Log.i(TAG, "received a message deleted so aborting");
			return;
		}
		Log.i(TAG, "received a proper push notification.");
		// The same JSON string goes to the plugin and, if the plugin does not handle it, into the
		// notification's tap intent, so both paths carry an identical payload.
		String notificationData = jsonize(extras);
		// A true result means the plugin accepted the payload, and no system notification is
		// posted.
		if (GoogleCloudMessagingPlugin.instance().receivedNotification(
				notificationData)) {
			Log.i(TAG, "got notification while running. sending to Unity");
		} else {
			Log.i(TAG, "got notification while we are NOT running so posting now");
			// Failures while building the notification, such as a package with no launch intent,
			// are caught here and only logged, so they do not escape onReceive.
			try {
				sendNotification(context, extras, notificationData);
			} catch (Exception e) {
				Log.i(TAG, "Exception creating and sending notification: " + e);
			}

		}


	}

	@SuppressLint("NewApi")
	private void sendNotification(Context context, Bundle extras,
			String notificationData) {
		// create the base intent and component info pointing at the app's launch activity
		String className = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName())
				.getComponent().getClassName();
		ComponentName comp = new ComponentName(context.getPackageName(),
				className);
		// The payload travels as the notificationData extra. The PendingIntent below takes the
		// notification id as its request code with FLAG_CANCEL_CURRENT, so a post cancels only the
		// tap of the notification that it replaces.
		Intent notifIntent = new Intent().setComponent(comp);

		// add the extras!
		notifIntent.putExtra("notificationData", notificationData);

		// create the real NotificationManager
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context); // This version of NotificationCompat came from the
							// support library.
		builder.setAutoCancel(true);
		builder.setSmallIcon(context.getApplicationInfo().icon);

		if (extras.containsKey("title")) {
			builder.setContentTitle(extras.getString("title"));
		} else {
			builder.setContentTitle("Default title (title parameter not sent with notification)");
		}

		if (extras.containsKey("subtitle")) {
			builder.setContentText(extras.getString("subtitle"));
		} else {
			builder.setContentText("Default subtitle (subtitle parameter not sent with notification)");
		}

		// by default use all notification defaults. passing only vibrate or only sound
		// restricts the defaults to that one
		String tickerText = "Push Notification Received (default tickerText)";
		int defaults = Notification.DEFAULT_ALL;
		boolean hasSound = true;
		// Only the presence of the keys matters, not their values: vibrate alone gives
		// DEFAULT_VIBRATE and no sound, sound alone gives DEFAULT_SOUND, and both or neither keep
		// DEFAULT_ALL.
		if (extras.containsKey("vibrate") || extras.containsKey("sound")) {
			try {
				if (extras.containsKey("vibrate")
						&& !extras.containsKey("sound")) {
					defaults = Notification.DEFAULT_VIBRATE;
					hasSound = false;
				} else if (extras.containsKey("sound")
						&& !extras.containsKey("vibrate")) {
					defaults = Notification.DEFAULT_SOUND;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error fetching 'defaults' from the bundle: " + e);
			}
		}
		Log.i(TAG, "using notification defaults value: " + defaults);

		if (hasSound) {
			Uri soundUri = null;
			try {
				if (extras.containsKey("soundFile")) {
					String soundFile = extras.getString("soundFile");
					Log.i(TAG, "found custom soundFile: " + soundFile);
					
					String packageName = "com.example.game";
					soundUri = Uri.parse("android.resource://" +
					                    packageName + "/raw/" + soundFile);
					// Dropping DEFAULT_SOUND stops the system default sound from taking precedence
					// over the custom URI set below, while vibration and lights stay on.
					defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				}
				
				// Without a custom file, the notification, alarm and ringtone default URIs are
				// tried in that order. If all three are null, no sound is set explicitly and only
				// the defaults flags apply.
				if (soundUri == null)
					soundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (soundUri == null) {
					soundUri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_ALARM);
					if (soundUri == null)
						soundUri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				if (soundUri != null) {
					Log.i(TAG, "notification Uri: " + soundUri);
					builder.setSound(soundUri);
				}
			} catch (Exception e) {
				Log.i(TAG, "couldn't find Uri for a sound: " + e);
			}
		}
		
		builder.setDefaults(defaults);
		if (extras.containsKey("tickerText")) {
			tickerText = extras.getString("tickerText");
		}
		builder.setTicker(tickerText);
		builder.setWhen(System.currentTimeMillis());

		int notificationId = NOTIFICATION_ID;
		// getString returns null for a non-string value, so that case and text such as abc both
		// land in the catch and use 101. A value of 7 gives id 7.
		if (extras.containsKey("notificationId")) {
			try {
				notificationId = Integer.parseInt(extras.getString("notificationId"));
				Log.i(TAG, "found custom notificationId: " + notificationId);
			} catch (Exception e) {
				notificationId = NOTIFICATION_ID;
				Log.i(TAG, "failed to parse custom notificationId, using default: " + notificationId);
			}
		}
		// create the real PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
				notifIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(contentIntent);
		// Posting with an id that is already shown replaces that notification rather than adding a
		// second one.
		notificationManager.notify(notificationId, builder.build());
		Log.i(TAG, "notification posted");
	}

}
