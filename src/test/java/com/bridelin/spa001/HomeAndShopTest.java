/*
 * Tests the home tab and the shop tab, and the VetrinaId item screen reached from the shop. Each
 * test first uses the stub server and then repeats part of the test offline, to check that the
 * content comes back from the cache. tapShopItem is the shared path into an item: it checks the
 * fixture's two categories, binds one row and clicks it.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bridelin.spa001.Waits.page;
import static com.bridelin.spa001.Waits.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;

import com.bridelin.spa001.fragment.AziendaFragment;
import com.bridelin.spa001.fragment.VetrinaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndShopTest {

	private static void assertHome(View home) {
		assertEquals("Spa Villa Glicine", text(home, R.id.logo));
		assertEquals("Centro benessere sul Lago di Garda", text(home, R.id.sottotitolo));
		assertTrue(text(home, R.id.descrizione).startsWith("Spa Villa Glicine è un piccolo centro benessere"));
		// The fixture's home answer has three photos.
		assertEquals(3, ((Gallery) home.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void homeShowsCompanyAndPhotosThenTheCacheOffline() {
		// Only the setup side effect is needed here, so the returned server is ignored.
		Waits.server();
		View home = page(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, AziendaFragment.class);
		Waits.until("home", () -> text(home, R.id.logo).length() > 0);
		assertHome(home);

		Waits.offline();
		// No wait here: offline, the second activity must fill the page from what the first run
		// saved.
		assertHome(page(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, AziendaFragment.class));
	}

	/** Waits for the shop list, checks its groups and taps the item at group g, child c. */
	private static Intent tapShopItem(MainActivity activity, int g, int c) {
		ExpandableListView list = (ExpandableListView) page(activity, 1, VetrinaFragment.class).findViewById(R.id.list);
		// The adapter is set only after the download, so null means the list isn't ready yet.
		Waits.until("shop", () -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Massaggi", adapter.getGroup(0));
		assertEquals("Trattamenti benessere per il corpo", adapter.getGroup(1));
		assertEquals(2, adapter.getChildrenCount(0));
		// The first group has 2 items and the second has 3, in the fixture's category order.
		assertEquals(3, adapter.getChildrenCount(1));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		// With a null convertView, getChildView inflates a fresh row with its click listener
		// already set, so clicking it starts VetrinaId.
		View row = adapter.getChildView(g, c, false, null, list);
		row.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shopListsCategoriesAndTapOpensTheItem() {
		Waits.server();
		Intent intent = tapShopItem(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, 1);
		assertEquals(VetrinaId.class.getName(), intent.getComponent().getClassName());
		// Group 0, child 1 of the fixture carries id "2".
		assertEquals("2", intent.getStringExtra("id"));
	}

	@Test
	public void shopItemShowsAttachmentsOpensWebAndSharesByMail() {
		Waits.server();
		Robolectric.buildActivity(Splash.class).setup();
		// MainActivity is built from the intent that Splash started, so this path begins as a real
		// launch does.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Waits.untilStarted()).setup().get();
		Intent intent = tapShopItem(main, 1, 1);
		VetrinaId item = Robolectric.buildActivity(VetrinaId.class, intent).setup().get();
		View shown = item.getWindow().getDecorView();
		Waits.until("item", () -> text(shown, R.id.categoria).length() > 0);
		// The header shows the first 20 characters of the category "Trattamenti benessere per il
		// corpo", followed by "...".
		assertEquals("Trattamenti benesser...", text(shown, R.id.tab));
		assertEquals("Impacco all'argilla", text(shown, R.id.categoria));
		assertEquals("Impacco purificante con argilla verde, 45 minuti.", text(shown, R.id.contenuto).trim());
		assertEquals(View.VISIBLE, item.findViewById(R.id.allegatoLink).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.allegatoVideo).getVisibility());
		// Tapping the image attachment opens Web with the full image url built from the service
		// base.
		item.findViewById(R.id.allegatoImg).performClick();
		Intent web = shadowOf(item).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://service.example/app/img/foto3.png", web.getStringExtra("url"));

		item.findViewById(R.id.cond_mail).performClick();
		// The started intent is a chooser, and the mail intent itself sits in its EXTRA_INTENT.
		Intent mail = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject begins with the item title in upper case.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("IMPACCO ALL'ARGILLA"));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("https://play.google.com/store/apps/details?id=com.bridelin.spa001")
				&& body.contains("https://apps.apple.com/it/app/spa-villa-glicine/id1000000001"));

		// offline, the item opens again from its cache
		Waits.offline();
		VetrinaId cached = Robolectric.buildActivity(VetrinaId.class, intent).setup().get();
		assertEquals("Impacco all'argilla", text(cached.getWindow().getDecorView(), R.id.categoria));
	}

	@Test
	public void aShopItemThatCameBrokenIsDownloadedAgain() {
		// Waits.reopenedAfterBrokenAnswer reopens VetrinaId for id "4" after a broken
		// "vetrina.php" answer; the wait passes only once a new download fills in the title.
		View shown = Waits.reopenedAfterBrokenAnswer(VetrinaId.class, "vetrina.php", "4").getWindow().getDecorView();
		Waits.until("the item", () -> text(shown, R.id.categoria).equals("Impacco all'argilla"));
	}
}
