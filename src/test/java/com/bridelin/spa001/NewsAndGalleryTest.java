/*
 * Tests the news list and news items, and the gallery grid and full gallery, against the stub
 * server and then from the cache. tab builds a new MainActivity and stores it in activity, so the
 * started intents can be read later. tapSecondNews is the shared route into news item "2".
 * Counting requests in server.requests shows whether an item came from the network or from the
 * cache.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridelin.spa001.fragment.GalleryFragment;
import com.bridelin.spa001.fragment.NewsFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.webservice.StubWebService;

@RunWith(RobolectricTestRunner.class)
public class NewsAndGalleryTest {

	/**
	 * Set by tab and read by the tests through shadowOf.
	 */
	private MainActivity activity;

	/** Opens tab n from MainActivity and returns the view of its fragment of class c. */
	private View tab(int n, Class<?> c) {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return Waits.page(activity, n, c);
	}

	/** Shows the NEWS list, taps the second row and returns the intent it started. */
	private Intent tapSecondNews() {
		ListView list = (ListView) tab(2, NewsFragment.class).findViewById(R.id.newsList);
		// The fixture has three news rows, and the list is ready once all three are laid out.
		Waits.until("news list", () -> list.getChildCount() == 3);
		for (int i = 0; i < 3; i++)
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.speciale).getVisibility());
		list.getChildAt(1).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newsListMarksSpecialeAndTapMarksReadAndOpensItem() {
		Waits.server();
		Intent intent = tapSecondNews();
		assertEquals(NewsId.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("id"));
		// Tapping a row adds its id to the "letti" set in the "news" preferences.
		assertEquals(Collections.singleton("2"), activity.getSharedPreferences("news", Context.MODE_PRIVATE).getStringSet("letti", null));
	}

	@Test
	public void newsItemShowsTitleAndTextThenComesFromCache() {
		StubWebService server = Waits.server();
		Intent intent = tapSecondNews();
		for (int pass = 0; pass < 2; pass++) {
			// The number of requests for this item before the pass.
			int asked = Collections.frequency(server.requests, "news.php?id=2");
			NewsId item = Robolectric.buildActivity(NewsId.class, intent).setup().get();
			TextView text = (TextView) item.findViewById(R.id.contenuto);
			Waits.until("news text", () -> text.length() > 0);
			assertEquals("Offerta di primavera", ((TextView) item.findViewById(R.id.categoria)).getText().toString());
			assertEquals("Sconto del 20% su tutti i massaggi fino al 30 aprile.", text.getText().toString().trim());
			// Pass 0 must add exactly one request; pass 1 must add none, because the item comes
			// from the cache. For example, asked 1 must reach 2, then stay at 2.
			assertEquals(asked + 1 - pass, Collections.frequency(server.requests, "news.php?id=2"));
		}
	}

	@Test
	public void aNewsItemThatCameBrokenDropsItsSpinnerAndIsDownloadedAgain() {
		TextView title = (TextView) Waits.reopenedAfterBrokenAnswer(NewsId.class, "news.php", "2").findViewById(R.id.categoria);
		Waits.until("the item", () -> title.getText().toString().equals("Offerta di primavera"));
	}

	/**
	 * A cell counts as loaded once its spinner is GONE, which must hold for a missing photo too.
	 */
	private static boolean loaded(View cell) {
		return cell != null && cell.findViewById(R.id.spinner).getVisibility() == View.GONE;
	}

	@Test
	public void aGalleryOfOnePhotoLoadsItAndAFailedPhotoDropsItsSpinner() throws Exception {
		StubWebService server = Waits.server();
		Path original = server.content;
		Path copy = Files.createTempFile("content", ".json");
		// Cuts the gallery list in the fixture down to the one photo foto2.png.
		Files.writeString(copy, Files.readString(original).replace("\"img/foto1.png\", \"img/foto2.png\", \"img/foto3.png\"", "\"img/foto2.png\""));
		server.content = copy;
		try {
			GridView grid = (GridView) tab(3, GalleryFragment.class).findViewById(R.id.gridView);
			Waits.until("the photo", () -> grid.getChildCount() == 1 && loaded(grid.getChildAt(0)));
		} finally {
			// Restored before the full-gallery part, so later requests see the normal fixture.
			server.content = original;
		}
		for (String url : new String[] { StubWebService.BASE + "img/foto2.png", StubWebService.BASE + "img/mancante.png" }) {
			// The full gallery reads its url from urlsGalleryGrandi; the second url points at a
			// photo the server doesn't have.
			activity.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putString("urlsGalleryGrandi", url).commit();
			Gallery gallery = (Gallery) Robolectric.buildActivity(GalleryFull.class).setup().get().findViewById(R.id.gallery);
			Waits.until(url, () -> gallery.getCount() == 1 && loaded(gallery.getChildAt(0)));
		}
	}

	@Test
	public void galleryTapOpensFullGalleryAtThatPhoto() {
		Waits.server();
		GridView grid = (GridView) tab(3, GalleryFragment.class).findViewById(R.id.gridView);
		Waits.until("gallery grid", () -> grid.getChildCount() == 3);
		// Clicking position 1 must pass 1 as the "id" extra, and the full gallery must open with
		// item 1 selected.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryFull.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("id", -1));

		GalleryFull full = Robolectric.buildActivity(GalleryFull.class, intent).setup().get();
		Gallery gallery = (Gallery) full.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	@Test
	public void offlineNewsAndGalleryComeFromCache() {
		Waits.server();
		ListView list = (ListView) tab(2, NewsFragment.class).findViewById(R.id.newsList);
		GridView grid = (GridView) tab(3, GalleryFragment.class).findViewById(R.id.gridView);
		// Both downloads have to finish before going offline, or the cache would be empty.
		Waits.until("downloads", () -> list.getChildCount() == 3 && grid.getChildCount() == 3);
		Waits.offline();
		ListView cachedList = (ListView) tab(2, NewsFragment.class).findViewById(R.id.newsList);
		// Offline, the rows must be there straight away, with no wait.
		assertEquals(3, cachedList.getChildCount());
		GridView cachedGrid = (GridView) tab(3, GalleryFragment.class).findViewById(R.id.gridView);
		assertEquals(3, cachedGrid.getChildCount());
	}
}
