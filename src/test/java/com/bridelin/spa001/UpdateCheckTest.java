/*
 * Tests Splash's update check and the Aggiornamento service against the shared server. Its
 * generico.php answer gives Attivo, the store links and, as TimeAggiornamento, the modified time
 * of server.content. Tests point content at temporary copies to change that answer, then read the
 * results from the "mypref" preferences, the toasts and the next started activity.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridelin.spa001.services.Aggiornamento;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stub.webservice.StubWebService;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private final StubWebService server = StubWebService.start();
	/**
	 * The server outlives each test, so the first content path is kept for restoreContent; without
	 * it a replaced file would carry into later tests.
	 */
	private final Path original = server.content;
	private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	private static final String[] SECTIONS = { "aggiornaHome", "aggiornaContatti", "aggiornaNews", "aggiornaGallery", "aggiornaVetrina" };

	@After
	public void restoreContent() {
		server.content = original;
	}

	private Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void newerContentClearsCachesFlagsSectionsAndOpensMain() throws Exception {
		// A stored time of 1 is older than any file time, so the content counts as newer; the
		// "news" entry stands for a cache that should be cleared.
		pref.edit().putLong("TimeAggiornamentoApp", 1).putString("news", "old").commit();
		Robolectric.buildActivity(Splash.class).setup();
		Intent next = Waits.untilStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Files.getLastModifiedTime(original).toMillis(), pref.getLong("TimeAggiornamentoApp", -1));
		assertFalse(pref.contains("news"));
		for (String section : SECTIONS)
			assertTrue(section, pref.getBoolean(section, false));
		assertTrue(pref.getString("playstore", "").startsWith("https://play.google.com/"));
		assertTrue(pref.getString("appstore", "").startsWith("https://apps.apple.com/"));
	}

	@Test
	public void inactiveAppClearsPreferencesAndSaysSo() throws Exception {
		Path copy = Files.createTempFile("content", ".json");
		// Relies on the content file writing the field exactly as "attivo": 1 with one space; with
		// any other spacing the copy stays unchanged.
		Files.writeString(copy, Files.readString(original).replace("\"attivo\": 1", "\"attivo\": 0"));
		server.content = copy;
		pref.edit().putString("news", "old").commit();
		Robolectric.buildActivity(Splash.class).setup();
		Waits.untilStarted();
		// The whole of mypref is expected to be empty, not only the cached sections.
		assertTrue(pref.getAll().isEmpty());
		assertEquals("Applicazione non più attiva", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answerWithNoJsonOpensMainOnce() throws Exception {
		Path copy = Files.createTempFile("content", ".json");
		// The server then fails to parse the file and answers 500 with the exception text, so the
		// app gets a body that is not JSON.
		Files.writeString(copy, "not json");
		server.content = copy;
		Robolectric.buildActivity(Splash.class).setup();
		assertEquals(MainActivity.class.getName(), Waits.untilStarted().getComponent().getClassName());
		// The pause gives a second start time to happen, so a double navigation would make
		// nextActivity non-null.
		Waits.idle(500);
		assertNull(nextActivity());
	}

	@Test
	public void offlineSaysSoAndOpensMainAfterThreeSeconds() {
		Waits.offline();
		Robolectric.buildActivity(Splash.class).setup();
		assertEquals("Impossibile controllare gli aggiornamenti!", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
		long start = System.currentTimeMillis();
		Intent next = Waits.untilStarted();
		// The clock starts only after setup returns, so part of the delay has already passed; 2500
		// ms leaves room for that.
		assertTrue(System.currentTimeMillis() - start >= 2500);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void updateServiceFlagsSectionsAgainWhenContentChanges() throws Exception {
		// Splash is not run here, so the base URL it would store in "news" is set directly.
		Waits.server();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Aggiornamento.class.getName(), service.getComponent().getClassName());
		long changed = Files.getLastModifiedTime(original).toMillis();
		// One millisecond older than the file, so the server's time counts as newer; the flags are
		// cleared so their return to true can be seen.
		SharedPreferences.Editor editor = pref.edit().putLong("TimeAggiornamentoApp", changed - 1);
		for (String section : SECTIONS)
			editor.putBoolean(section, false);
		editor.commit();
		ServiceController<Aggiornamento> controller = Robolectric.buildService(Aggiornamento.class, service).create().startCommand(0, 1).startCommand(0, 2);
		try {
			Waits.until("the update check", () -> pref.getLong("TimeAggiornamentoApp", -1) == changed);
			for (String section : SECTIONS)
				assertTrue(section, pref.getBoolean(section, false));
		} finally {
			// Stops the service even when an assertion above fails.
			controller.destroy();
		}
	}
}
