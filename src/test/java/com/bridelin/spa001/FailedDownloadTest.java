/*
 * Checks that all five sections still show when a download fails or finishes after MainActivity is
 * gone. The first test makes the stub answer every section page first with "{}" and then with an
 * HTML error page. Each time the section must stay visible from what was saved, and its update
 * flag must stay set so the download is tried again. The second test holds AsyncTasks back until
 * the activity is destroyed, then runs them and checks the saved flags.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.bridelin.spa001.fragment.AziendaFragment;
import com.bridelin.spa001.fragment.ContattiFragment;
import com.bridelin.spa001.fragment.GalleryFragment;
import com.bridelin.spa001.fragment.NewsFragment;
import com.bridelin.spa001.fragment.VetrinaFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.webservice.StubWebService;

/** The five sections when a download fails or ends after the screen has closed. */
@RunWith(RobolectricTestRunner.class)
public class FailedDownloadTest {
	/**
	 * PAGES, FLAGS, FRAGMENTS and SHOWN are parallel arrays indexed by tab position, so entry i of
	 * each belongs to the same section.
	 */
	private static final String[] PAGES = { "home.php", "vetrina.php", "news.php", "galleria.php", "contatti.php" };
	private static final String[] FLAGS = { "aggiornaHome", "aggiornaVetrina", "aggiornaNews", "aggiornaGallery", "aggiornaContatti" };
	private static final Class<?>[] FRAGMENTS = { AziendaFragment.class, VetrinaFragment.class, NewsFragment.class,
			GalleryFragment.class, ContattiFragment.class };
	private static final int[] SHOWN = { R.id.contenuto, R.id.list, R.id.newsList, R.id.gridView, R.id.contenuto };

	private final StubWebService server = Waits.server();
	/**
	 * The preference file that holds the aggiorna and wait flags.
	 */
	private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);

	@After
	public void restore() {
		// Drops the per-page answers, so later tests get the normal fixture again.
		server.pages.clear();
	}

	/** Opens MainActivity and waits for every tab to show its section. */
	private void showAll() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 5; i++) {
			View page = Waits.page(activity, i, FRAGMENTS[i]);
			int shown = SHOWN[i];
			// A section counts as shown once its main view is VISIBLE, whether its content came
			// from the server or from the cache.
			Waits.until(PAGES[i], () -> page.findViewById(shown).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void aBrokenAnswerShowsTheSavedSectionsAndIsTriedAgain() {
		showAll();
		// an answer that lacks every key, then an error page
		for (String answer : new String[] { "{}", "<html>Errore</html>" }) {
			for (int i = 0; i < 5; i++) {
				server.pages.put(PAGES[i], answer);
				// Setting each flag forces that section to download again on the next showAll.
				pref.edit().putBoolean(FLAGS[i], true).commit();
			}
			showAll();
			for (String flag : FLAGS)
				assertTrue(flag, pref.getBoolean(flag, false));
		}
		// Offline, every section must still appear from what was saved earlier.
		Waits.offline();
		showAll();
	}

	@Test
	public void downloadsEndingAfterTheScreenClosesStillSaveTheirSections() {
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks are queued here instead of run, so they can only finish after the activity is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Waits.page(controller.get(), 1, VetrinaFragment.class);
		Waits.page(controller.get(), 2, NewsFragment.class);
		controller.pause().stop().destroy();
		// An index loop, because running a task may add more tasks to the list; a for-each over an
		// ArrayList would throw ConcurrentModificationException.
		for (int i = 0; i < tasks.size(); i++)
			tasks.get(i).run();
		Waits.idle(0);
		for (String section : new String[] { "waitHome", "waitVetrina", "waitNews", "waitGallery" })
			assertTrue(section, pref.getBoolean(section, false));
	}
}
