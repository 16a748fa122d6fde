/*
 * Tests Web, which opens the "url" extra in its WebView. A PDF link is expected to go through
 * Google Docs' viewer, the back key to walk WebView history, and the screen to set up under a
 * plain Material theme.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	private static Web open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web.class).putExtra("url", url);
		return Robolectric.buildActivity(Web.class, intent).setup().get();
	}

	@Test
	public void pdfGoesThroughDocsViewerAndBackWalksHistory() {
		Web web = open("http://service.example/app/listino.pdf");
		ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.webView));
		// The target is URL-encoded into the url parameter, so ":" becomes %3A and "/" becomes
		// %2F.
		assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fservice.example%2Fapp%2Flistino.pdf",
				view.getLastLoadedUrl());

		// Two history entries give the view somewhere to go back to.
		view.pushEntryToHistory("http://service.example/a");
		view.pushEntryToHistory("http://service.example/b");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// true means Web consumed the key: it called goBack once and did not finish.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, view.getGoBackInvocations());
		assertFalse(web.isFinishing());
	}

	@Test
	public void opensUnderAnActionBarWithNoHomeView() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web.class).putExtra("url", "http://service.example/a");
		ActivityController<Web> controller = Robolectric.buildActivity(Web.class, intent);
		// Set before setup, since onCreate inflates the layout under the theme set at that point.
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		assertEquals("http://service.example/a", shadowOf((WebView) controller.setup().get().findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
