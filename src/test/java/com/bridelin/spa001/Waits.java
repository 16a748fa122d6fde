/*
 * Background threads of the app post their results to the main looper, which Robolectric runs only
 * when told. So until sleeps 10 ms and drains the looper between checks of its condition, and the
 * other helpers start activities, read views and set up the server and network on top of that.
 */
package com.bridelin.spa001;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.webservice.StubWebService;

/**
 * Runs the main looper while background work goes on, and sets the app up as Splash leaves it.
 */
public class Waits {

	/**
	 * Fails after 20 s, about 2000 rounds; a condition that is already true returns at once, with
	 * no idling.
	 */
	public static void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle(10);
		}
	}

	/** Waits for the next activity that the app starts, and returns its intent. */
	public static Intent untilStarted() {
		// The array lets the lambda keep the intent, since getNextStartedActivity removes it from
		// the queue and a second call would give the next one or null.
		Intent[] next = new Intent[1];
		until("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Shows tab n of MainActivity and returns the view of its fragment of class c. */
	public static View page(MainActivity activity, int n, Class<?> c) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(n);
		// Runs the posted page change so the tab's fragment is added before the search.
		idle(0);
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return f.getView();
		throw new AssertionError(c + " not shown");
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The sleep gives background threads time first; idle then runs only the tasks already due on
	 * the main looper.
	 */
	public static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the stand-in server and stores its base URL as Splash does. */
	public static StubWebService server() {
		// start returns the same server on every call, so recorded tokens, forms and page
		// overrides carry over between tests.
		StubWebService server = StubWebService.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("news", Context.MODE_PRIVATE).edit()
				.putString("urlgenerico", StubWebService.BASE).commit();
		return server;
	}

	/**
	 * Opens item screen c for id while the server answers page with an error page, waits for it
	 * to give up, then opens it again with the server mended and returns it.
	 */
	public static <T extends Activity> T reopenedAfterBrokenAnswer(Class<T> c, String page, String id) {
		StubWebService server = server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("id", id);
		// The server then answers 200 with this HTML for the path, rather than an error status.
		server.pages.put(page, "<html>Errore</html>");
		try {
			View spinner = Robolectric.buildActivity(c, intent).setup().get().findViewById(R.id.spinner);
			until("the broken item", () -> spinner.getVisibility() == View.GONE);
		} finally {
			// clear removes every override, including any set before this call, and runs even when
			// the wait times out.
			server.pages.clear();
		}
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo then returns null, as on a device with no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
