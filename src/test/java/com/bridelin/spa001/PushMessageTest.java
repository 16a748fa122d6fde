/*
 * Sends push messages the way GCM delivers them, then checks the effect. push broadcasts the
 * intent, idles the main looper so GcmBroadcastReceiver runs, and takes the GcmIntentService start
 * it produced. It then runs that service at once and returns every posted notification. Depending
 * on the extras, a message sets a preference flag, posts a notification, or does both.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bridelin.spa001.gcm.GcmIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a push as GCM does and runs the service the receiver starts; returns the notifications. */
	private List<Notification> push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.bridelin.spa001")
				.addCategory("com.bridelin.spa001");
		// Extras come as key and value pairs: an even index is a key and the next index is its
		// value.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// Sent as an ordered broadcast, as GCM sends it, so the receiver can set a result code.
		app.sendOrderedBroadcast(intent, null);
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work synchronously, so the flags and notifications can
		// be checked right after.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private SharedPreferences pref() {
		return app.getSharedPreferences("mypref", Context.MODE_PRIVATE);
	}

	@Test
	public void messageFlagsNewsAndNotificationOpensNewsTab() {
		Waits.server();
		List<Notification> posted = push("titolo", "Saldi", "message", "Sconti in negozio");
		// A titolo/message push flags news for a new download and posts exactly one notification
		// with that title and text.
		assertTrue(pref().getBoolean("aggiornaNews", false));
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Saldi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sconti in negozio", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's PendingIntent opens MainActivity with news2 set to 2, which is the
		// news page.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("news2", 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("NEWS", ((TextView) activity.findViewById(R.id.tab)).getText().toString());
	}

	@Test
	public void aggiornaFlagsFourSectionsSilently() {
		// An "aggiorna" push posts nothing and sets these four flags.
		assertEquals(0, push("aggiorna", "1").size());
		for (String key : new String[] { "aggiornaHome", "aggiornaContatti", "aggiornaGallery", "aggiornaVetrina" })
			assertTrue(key, pref().getBoolean(key, false));
	}

	@Test
	public void sendErrorPostsItsDescription() {
		List<Notification> posted = push("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR);
		assertEquals(1, posted.size());
		// A send-error message type posts a notification whose big text begins with "Send error:
		// ".
		assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Send error: "));
	}
}
