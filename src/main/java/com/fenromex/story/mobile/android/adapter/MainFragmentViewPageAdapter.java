/*
 * Serves four pages from fragments built once with the adapter, in the fixed order story, plan,
 * download, my, so each page index always maps to the same instance. changeView passes a sub-page
 * to the fragment at the given index and, in each of the four cases, also passes it to the story
 * fragment's changgeCheck; any other index does nothing.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenromex.story.mobile.android.fragment.DownloadFragment;
import com.fenromex.story.mobile.android.fragment.MyFragment;
import com.fenromex.story.mobile.android.fragment.PlanFragment;
import com.fenromex.story.mobile.android.fragment.StoryFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentViewPageAdapter extends FragmentPagerAdapter {
	private StoryFragment mStoryFragment = new StoryFragment();
	private PlanFragment mPlanFragment = new PlanFragment();
	private DownloadFragment mDownloadFragment = new DownloadFragment();
	private MyFragment mMyFragment = new MyFragment();

	/**
	 * The add order sets page positions 0 to 3 for getItem and getCount.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	public MainFragmentViewPageAdapter(FragmentManager fm) {
		super(fm);
		fragments.add(mStoryFragment);
		fragments.add(mPlanFragment);
		fragments.add(mDownloadFragment);
		fragments.add(mMyFragment);
	}

	public void changeView(int fragmentIndex, int page) {

		switch (fragmentIndex) {

		case 0:
			mStoryFragment.changeItemView(page);
			mStoryFragment.changgeCheck(page);
			break;
		case 1:
			mPlanFragment.changeItemView(page);
			mStoryFragment.changgeCheck(page);
			break;
		case 2:
			mDownloadFragment.changeItemView(page);
			mStoryFragment.changgeCheck(page);
			break;
		case 3:
			mMyFragment.changeItemView(page);
			mStoryFragment.changgeCheck(page);
			break;
		default:
			break;
		}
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
