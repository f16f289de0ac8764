/*
 * Tests the GCM push receiver from end to end under Robolectric: push builds a receive intent from
 * key and value extras, broadcasts it and runs the main looper, and each test then checks what
 * came out. When the game activity is current, the push's extras reach Unity as JSON through the
 * plugin's log line and no notification is posted. Otherwise a notification is posted, and tapping
 * it opens the game activity with that JSON. The static UnityPlayer.currentActivity decides which
 * path runs, so it is cleared after every test.
 */
package com.quabelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest {
	/**
	 * JUnit builds a new test instance for each test, so these fields are read from the fresh
	 * application Robolectric gives that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf(app.getSystemService(NotificationManager.class));

	@After
	public void quitGame() {
		// The activity built in the running-game test is never destroyed, so its onCreate
		// assignment would leak into later tests and send every push to Unity instead of a
		// notification.
		UnityPlayer.currentActivity = null;
	}

	/**
	 * Arguments pair up as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException at extras[i + 1].
	 */
	private void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// The broadcast is only queued on the main looper; idling the looper runs the receiver
		// before the caller's asserts look.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the notification and returns the push's JSON that the opened game activity gets. */
	private JSONObject tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		// Takes the oldest recorded start off the queue, so two taps in a row each see their own
		// intent.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
		return new JSONObject(opened.getStringExtra("notificationData"));
	}

	@Test
	public void runningGameGetsThePushAsJson() throws Exception {
		// setup runs onCreate, which makes this activity current, so the receiver takes the
		// running-game path.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		push("title", "Hi", "score", "7");

		String sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
		// The log line is the object and method name, a space, then the JSON, so cutting at the
		// first brace leaves only the JSON.
		JSONObject json = new JSONObject(sent.substring(sent.indexOf('{')));
		assertEquals("Hi", json.getString("title"));
		assertEquals("7", json.getString("score"));
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void pushWhileNotRunningPostsANotificationThatOpensTheGame() throws Exception {
		// No activity is built, so currentActivity is null and the plugin reports that the game is
		// not running.
		push("title", "Hello", "subtitle", "World", "tickerText", "Tick");

		// With no notificationId extra, the notification is posted under the receiver's
		// NOTIFICATION_ID.
		Notification notification = notifications.getNotification(GCMBroadcastReceiver.NOTIFICATION_ID);
		assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
		assertEquals("World", shadowOf(notification).getContentText().toString());
		assertEquals("Tick", notification.tickerText.toString());
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		// Without this check, an icon of 0 on both sides would pass the next assert without
		// showing that the app icon was used.
		assertTrue(app.getApplicationInfo().icon != 0);
		assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
		assertEquals("World", tap(notification).getString("subtitle"));
	}

	@Test
	public void whatIsNotAPushMessageIsIgnored() {
		// These carry a message_type other than "gcm", the value getMessageType gives when the
		// extra is absent; the direct call uses another action, for which getMessageType gives
		// null.
		push("message_type", "send_error");
		push("message_type", "deleted_messages");
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("title", "x"));

		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void vibrateAndSoundKeysPickTheDefaultsAndSoundFileTheSound() {
		// Vibrate alone gives DEFAULT_VIBRATE and no sound; sound alone gives DEFAULT_SOUND with
		// the default notification ringtone URI; both give DEFAULT_ALL; soundFile gives vibrate
		// plus lights, with a raw resource URI named by its value.
		push("notificationId", "1", "vibrate", "1");
		push("notificationId", "2", "sound", "1");
		push("notificationId", "3", "vibrate", "1", "sound", "1");
		push("notificationId", "4", "soundFile", "ping");

		assertEquals(Notification.DEFAULT_VIBRATE, notifications.getNotification(1).defaults);
		assertNull(notifications.getNotification(1).sound);
		assertEquals(Notification.DEFAULT_SOUND, notifications.getNotification(2).defaults);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
				notifications.getNotification(2).sound);
		assertEquals(Notification.DEFAULT_ALL, notifications.getNotification(3).defaults);
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
				notifications.getNotification(4).defaults);
		assertEquals(Uri.parse("android.resource://com.example.game/raw/ping"),
				notifications.getNotification(4).sound);
	}

	@Test
	public void missingTextsGetDefaultsAndAnUnparsableIdFallsBackTo101() {
		push("notificationId", "7");
		// "seven" does not parse as an int, so the test expects id 101; the size of 2 below shows
		// that this push did not overwrite id 7.
		push("notificationId", "seven", "title", "Second");

		Notification notification = notifications.getNotification(7);
		assertEquals("Default title (title parameter not sent with notification)",
				shadowOf(notification).getContentTitle().toString());
		assertEquals("Default subtitle (subtitle parameter not sent with notification)",
				shadowOf(notification).getContentText().toString());
		assertEquals("Push Notification Received (default tickerText)", notification.tickerText.toString());
		assertEquals("Second", shadowOf(notifications.getNotification(101)).getContentTitle().toString());
		assertEquals(2, notifications.size());
	}

	@Test
	public void eachNotificationIdKeepsItsOwnTap() throws Exception {
		// Both notifications stay posted, so tapping 1 after 2 exists checks that the later push's
		// data did not replace the earlier one's.
		push("notificationId", "1", "title", "One");
		push("notificationId", "2", "title", "Two");

		assertEquals("One", tap(notifications.getNotification(1)).getString("title"));
		assertEquals("Two", tap(notifications.getNotification(2)).getString("title"));
	}
}
