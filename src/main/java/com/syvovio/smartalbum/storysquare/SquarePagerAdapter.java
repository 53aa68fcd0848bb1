/*
 * Feeds a ViewPager from a replaceable list of story fragments. getItemId and getItemPosition
 * together let notifyDataSetChanged swap whole fragments. Each fragment gets an identity-based id,
 * and fragments missing from the new list are reported as gone.
 */
package com.syvovio.smartalbum.storysquare;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment, titled with the fragment's name. After refreshData the pages are built
 * again from the new fragments.
 */
public class SquarePagerAdapter<T extends BaseStoryFragment> extends FragmentPagerAdapter {

	private List<T> fragments;

	public SquarePagerAdapter(FragmentManager fm, List<T> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	public void refreshData(List<T> fragments) {
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * Tells the fragments apart, so a new fragment at a position isn't taken for the old one.
	 */
	@Override
	public long getItemId(int position) {
		return System.identityHashCode(fragments.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		int index = fragments.indexOf(object);
		// POSITION_NONE makes the pager remove a fragment that is no longer in the list. A kept
		// fragment reports its new index, so one moved from 2 to 0 returns 0.
		return index < 0 ? POSITION_NONE : index;
	}

	@Override
	public int getCount() {
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getFragmentName();
	}
}
