/*
 * Runs the info tab, which is pager page 4 with ContattiFragment, against the stub web service.
 * Two tests point server.content at an edited temporary copy of the JSON fixture, and restore puts
 * the original back after each test. The tests check the rows built from the server answer, the
 * dial and privacy taps, and the contact form's order of checks: the fields first, then privacy,
 * then the network, then the post.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridelin.spa001.Waits.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridelin.spa001.fragment.ContattiFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.webservice.StubWebService;

@RunWith(RobolectricTestRunner.class)
public class ContattiTest {
	private final StubWebService server = Waits.server();
	/**
	 * The fixture path is kept so that restore can undo a test's swap to a temporary copy.
	 */
	private final Path content = server.content;
	private MainActivity activity;

	@After
	public void restore() {
		server.content = content;
	}

	/**
	 * Builds a fresh MainActivity each time and returns the page only once R.id.contenuto turns
	 * VISIBLE; activity is kept so the tests can read its started intents.
	 */
	private View info() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = Waits.page(activity, 4, ContattiFragment.class);
		Waits.until("contacts", () -> view.findViewById(R.id.contenuto).getVisibility() == View.VISIBLE);
		return view;
	}

	@Test
	public void rowsFromServerEmptyOnesHiddenPhoneDialsPrivacyOpensWeb() throws Exception {
		Path copy = Files.createTempFile("content", ".json");
		// Blanking the twitter URL checks that an empty value hides both the twitterPage row and
		// its tw label.
		Files.writeString(copy, Files.readString(content).replace("\"https://twitter.com/spavillaglicine\"", "\"\""));
		server.content = copy;
		View page = info();
		assertEquals("Via dei Glicini 12,Bardolino (VR),37011", text(page, R.id.indirizzo));
		assertEquals("+39 045 000 1234", text(page, R.id.numeroTelefono));
		assertEquals("info@spavillaglicine.example", text(page, R.id.indirizzoMail));
		assertEquals("http://www.spavillaglicine.example", text(page, R.id.indirizzoSito));
		assertEquals(View.GONE, page.findViewById(R.id.twitterPage).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.tw).getVisibility());

		page.findViewById(R.id.telefono).performClick();
		// getNextStartedActivity removes the intent it returns, so each tap's intent is read
		// exactly once.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+39 045 000 1234", dial.getData().toString());

		page.findViewById(R.id.privacyLink).performClick();
		// The privacy intent is turned into a real Web activity, to check the url that its WebView
		// actually loads.
		Web web = Robolectric.buildActivity(Web.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("http://www.spavillaglicine.example/privacy",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void anEmptyPrivacyLinkOpensNothing() throws Exception {
		Path copy = Files.createTempFile("content", ".json");
		// With the privacy link blanked, the tap must start no activity at all.
		Files.writeString(copy, Files.readString(content).replace("\"http://www.spavillaglicine.example/privacy\"", "\"\""));
		server.content = copy;
		info().findViewById(R.id.privacyLink).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private String dialogAfterSend(View page) {
		page.findViewById(R.id.invia).performClick();
		// Clicking send shows an AlertDialog, and this helper returns the newest dialog's message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void formChecksFieldsPrivacyNetworkThenPosts() {
		View page = info();
		((TextView) page.findViewById(R.id.nomeContatto)).setText("Anna");
		((TextView) page.findViewById(R.id.numeroContatto)).setText("333");
		((TextView) page.findViewById(R.id.indirizzoMailContatti)).setText("a@b.it");
		// The message field is still empty, so the field check fails before privacy is even
		// considered.
		assertTrue(dialogAfterSend(page).contains("Campi non compilati correttamente"));
		((TextView) page.findViewById(R.id.testoMessaggio)).setText("Ciao");
		// With all fields filled, the missing privacy tick is the next complaint.
		assertTrue(dialogAfterSend(page).contains("Accettare i termini di privacy"));

		page.findViewById(R.id.privacy).performClick();
		// The number of forms posted so far, so the new post can be found at index sent.
		int sent = server.forms.size();
		page.findViewById(R.id.invia).performClick();
		// The post completes asynchronously, so the test waits for the "Inviato" title before
		// checking the message.
		Waits.until("form sent", () -> "Inviato".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Form inviato correttamente"));
		// The server must receive exactly these four fields, under these names.
		assertEquals(Map.of("nome", "Anna", "telefono", "333", "email", "a@b.it", "messaggio", "Ciao"), server.forms.get(sent));

		// Once offline, a valid form only brings up the connection toast.
		Waits.offline();
		page.findViewById(R.id.invia).performClick();
		Waits.until("toast", () -> "Controllare la connessione!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
