/*
 * Maps each ViewPager position to a newly created section fragment, in the same order as
 * MainActivity's tabs: home, shop, news, gallery, info.
 */
package com.bridelin.spa001.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bridelin.spa001.fragment.AziendaFragment;
import com.bridelin.spa001.fragment.ContattiFragment;
import com.bridelin.spa001.fragment.GalleryFragment;
import com.bridelin.spa001.fragment.NewsFragment;
import com.bridelin.spa001.fragment.VetrinaFragment;

/**
 * The five pages, in the order of MainActivity's tabs.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new AziendaFragment();
		case 1:
			return new VetrinaFragment();
		case 2:
			return new NewsFragment();
		case 3:
			return new GalleryFragment();
		// Any index other than 0 to 3 yields the contacts page; with getCount at 5 that is index
		// 4.
		default:
			return new ContattiFragment();
		}
	}

	@Override
	public int getCount() {
		// Must equal the number of tabs, or tabs and pages drift apart.
		return 5;
	}
}
