/*
 * Feeds a fragment pager from a fixed list of seven fragments created once in the constructor;
 * getItem returns the entry at the page position and getCount returns the list size.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenromex.story.mobile.android.fragment.PlanCustomFragment;
import com.fenromex.story.mobile.android.fragment.PlanFavoriteFragment;
import com.fenromex.story.mobile.android.fragment.PlanListenFragment;
import com.fenromex.story.mobile.android.fragment.PlanListenedFragment;
import com.fenromex.story.mobile.android.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

public class PlanFragmentViewPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public PlanFragmentViewPageAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        // SearchFragment and PlanListenFragment are each added twice, so positions 5 and 6 hold
        // separate new instances of the classes at positions 0 and 1.
        fragments.add(new SearchFragment());
        fragments.add(new PlanListenFragment());
        fragments.add(new PlanFavoriteFragment());
        fragments.add(new PlanCustomFragment());
        fragments.add(new PlanListenedFragment());
        fragments.add(new SearchFragment());
        fragments.add(new PlanListenFragment());
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 6 throws from List.get.
        return fragments.get(position);

    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
