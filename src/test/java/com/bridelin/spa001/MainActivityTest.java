/*
 * Checks MainActivity's five action-bar tabs and their link with the ViewPager, both ways:
 * selecting a tab moves the pager, and moving the pager selects the tab. Either way the header
 * R.id.tab shows the section name in upper case, and only the selected tab's label uses the
 * selected colour. A "news2" extra in the start intent opens the page it names.
 */
package com.bridelin.spa001;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String tabText(ActionBar bar, int i) {
		// Each tab's label lives in a custom view, in its txt_tab TextView.
		return ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.txt_tab)).getText().toString();
	}

	private static int tabColor(ActionBar bar, int i) {
		return ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.txt_tab)).getCurrentTextColor();
	}

	@Test
	public void fiveTabsMoveThePagerAndSetTitleAndColours() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(5, bar.getTabCount());
		String[] names = { "HOME", "shop", "news", "gallery", "info" };
		for (int i = 0; i < 5; i++)
			assertEquals(names[i], tabText(bar, i));

		// Selecting tab 3 must move the pager to page 3, set the header to "GALLERY" and recolour
		// the labels.
		bar.selectTab(bar.getTabAt(3));
		assertEquals(3, pager.getCurrentItem());
		assertEquals("GALLERY", ((TextView) activity.findViewById(R.id.tab)).getText().toString());
		int selected = activity.getResources().getColor(R.color.testo_tab_sel);
		int unselected = activity.getResources().getColor(R.color.testo_tab);
		assertEquals(selected, tabColor(bar, 3));
		assertEquals(unselected, tabColor(bar, 0));

		List<Integer> shown = new ArrayList<>();
		// The listener is added after the tab test, so it records only the page change below.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				shown.add(position);
			}
		});
		pager.setCurrentItem(1);
		// A single setCurrentItem fires exactly one onPageSelected, and the action bar must follow
		// to index 1.
		assertEquals(List.of(1), shown);
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals("SHOP", ((TextView) activity.findViewById(R.id.tab)).getText().toString());
	}

	@Test
	public void news2ExtraOpensThatTab() {
		// The value of "news2" is the page to open, here 2, which is news.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("news2", 2);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
		assertEquals("NEWS", ((TextView) activity.findViewById(R.id.tab)).getText().toString());
	}
}
