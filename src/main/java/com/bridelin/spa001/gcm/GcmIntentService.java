/*
 * Handles intents passed on by GcmBroadcastReceiver. One with a non-empty "aggiorna" extra only
 * sets the refresh flags for home, contacts, gallery and showcase in "mypref". Any other intent is
 * sorted by GCM message type into a notification for a send error, deleted messages or a regular
 * message. A regular message also sets "aggiornaNews". Each notification opens MainActivity in a
 * new task with the extra "news2" set to 2, and the wake lock is released at the end of
 * onHandleIntent.
 */
package com.bridelin.spa001.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bridelin.spa001.MainActivity;
import com.bridelin.spa001.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	/**
	 * A fixed id means each new notification replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "Notifica-GcmIntentService";
	private NotificationManager mNotificationManager;

	/**
	 * message and titolo carry values from onHandleIntent to sendNotification. They are set only
	 * on the notification path.
	 */
	private String message;
	private String titolo;
	private String aggiorna;

	private SharedPreferences pref;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		aggiorna = extras.getString("aggiorna");

		if (aggiorna == null) {
			aggiorna = "";
		}
		// "aggiornaNews" is not among these flags, so a refresh-only message does not make the
		// news screen fetch again.
		if (!aggiorna.equals("")) {
			pref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putBoolean("aggiornaHome", true);
			editor.putBoolean("aggiornaContatti", true);
			editor.putBoolean("aggiornaGallery", true);
			editor.putBoolean("aggiornaVetrina", true);
			editor.commit();
		} else {

			// These are read before the type check, so error notifications also use this intent's
			// title and message fields, which may be null.
			message = extras.getString("message");
			titolo = extras.getString("titolo");

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// With empty extras no notification is posted, but the wake lock is still released
			// below.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type; any other message
				 * types are ignored.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					sendNotification("Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					sendNotification("Deleted messages on server: "
							+ extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
							
				// Setting the flag before notifying makes the news screen fetch fresh data when it
				// is next created.
				getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
						.putBoolean("aggiornaNews", true).commit();				
					/*
					 * Post notification of received message.
					 */
					sendNotification(message);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TASK discards any existing task, so MainActivity starts fresh on top
		// of an empty stack.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("news2", 2);
			// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
			// PendingIntent, whose extras the latest call replaces.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		Log.i("ddd", msg+"----");
		
		// The expanded view shows msg and the collapsed view shows the message field. These differ
		// only for error notifications. Auto-cancel removes the notification when tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(titolo)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(message).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setAutoCancel(true);
				mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
