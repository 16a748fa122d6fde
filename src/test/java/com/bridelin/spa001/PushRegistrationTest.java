/*
 * Checks that starting MainActivity posts a push token to scrivitoken.php and keeps it in the
 * "news" preferences under regId. The server records each posted body in server.tokens, and
 * Waits.server first sets the base URL that the app reads.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.webservice.StubWebService;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private final StubWebService server = Waits.server();
	private final SharedPreferences news = RuntimeEnvironment.getApplication().getSharedPreferences("news", Context.MODE_PRIVATE);

	/**
	 * The server is shared by all tests and tokens only grows, so callers pass its size from
	 * before the start. The 200 ms pause lets a duplicate post arrive, which then fails the size
	 * check.
	 */
	private Map<String, String> nextToken(int before) {
		Waits.until("a token posted", () -> server.tokens.size() > before);
		Waits.idle(200);
		assertEquals(before + 1, server.tokens.size());
		return server.tokens.get(before);
	}

	@Test
	public void firstStartRegistersPostsAndStoresTheToken() {
		int before = server.tokens.size();
		Robolectric.buildActivity(MainActivity.class).setup();
		Map<String, String> posted = nextToken(before);
		// The GCM stub's register returns the first sender ID, a colon and a random UUID, so this
		// prefix shows which sender ID the app used.
		assertTrue(posted.get("token").startsWith("YOUR_SENDER_ID:"));
		assertEquals("android", posted.get("telefono"));
		Waits.until("the token stored", () -> posted.get("token").equals(news.getString("regId", "")));
	}

	@Test
	public void laterStartSendsTheStoredTokenAgain() {
		// With a token already stored, the app is expected to post that token again rather than
		// register anew.
		news.edit().putString("regId", "stored-token").commit();
		int before = server.tokens.size();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("stored-token", nextToken(before).get("token"));
		assertEquals("stored-token", news.getString("regId", ""));
	}
}
