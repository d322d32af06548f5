/*
 * Serves a fixed set of seven fragment pages created once in the constructor; getItem returns them
 * by index and getCount returns the list size.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenromex.story.mobile.android.fragment.DownloadAllFragment;
import com.fenromex.story.mobile.android.fragment.DownloadDownloadingFragment;
import com.fenromex.story.mobile.android.fragment.DownloadFalseListenFragment;
import com.fenromex.story.mobile.android.fragment.DownloadTrueListenFragment;
import com.fenromex.story.mobile.android.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragmentViewPageAdapter extends FragmentPagerAdapter{

	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	/**
	 * List order is page order; SearchFragment and DownloadAllFragment are each added twice, as
	 * separate instances at positions 0 and 5 and at 1 and 6.
	 */
	public DownloadFragmentViewPageAdapter(FragmentManager fm) {
		super(fm);
		fragments.add(new SearchFragment());
		fragments.add(new DownloadAllFragment());
		fragments.add(new DownloadTrueListenFragment());
		fragments.add(new DownloadFalseListenFragment());
		fragments.add(new DownloadDownloadingFragment());
		fragments.add(new SearchFragment());
		fragments.add(new DownloadAllFragment());
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
