/*
 * Supplies a fixed set of seven fragments to a ViewPager, built once in the constructor and
 * returned by index.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenromex.story.mobile.android.fragment.ClassifyFragment;
import com.fenromex.story.mobile.android.fragment.HomePageFragment;
import com.fenromex.story.mobile.android.fragment.RankingFragment;
import com.fenromex.story.mobile.android.fragment.RecommendFragment;
import com.fenromex.story.mobile.android.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

public class StoryFragmentViewPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Order sets page index: Search and HomePage appear twice, as separate instances at pages 0
     * and 5 and at pages 1 and 6.
     */
    public StoryFragmentViewPageAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new SearchFragment());
        fragments.add(new HomePageFragment());
        fragments.add(new RecommendFragment());
        fragments.add(new ClassifyFragment());
        fragments.add(new RankingFragment());
        fragments.add(new SearchFragment());
        fragments.add(new HomePageFragment());
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the pre-built instance, so an index outside 0–6 throws from List.get.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
