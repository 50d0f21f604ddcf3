/*
 * Supplies the pager's two pages, a user-list fragment and a search fragment. Both are created
 * once in the constructor and returned by index, and titles are looked up with the same index.
 */
package com.welnerex.myvo_chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/*This is fragment adapter*/
public class TitleAdapter extends FragmentPagerAdapter {
	private final String[] titles = {"Чаты", "Поиск"};
	private int[] tabIcons = {
	        R.drawable.tab_chat,
	        R.drawable.tab_search
	};

	/**
	 * Its length comes from tabIcons, giving two slots that the constructor fills.
	 */
	private final Fragment[] frags = new Fragment[tabIcons.length];

	public TitleAdapter(final FragmentManager fm){
		super(fm);
		frags[0] = new FragmentListUsers();
		frags[1] = new FragmentSearch();
	}

	@Override
	public CharSequence getPageTitle(final int pos){
		return this.titles[pos];
	}

	@Override
	public Fragment getItem(final int pos){
		return this.frags[pos];
	}

	@Override
	public int getCount(){
		return this.frags.length;
	}
}
