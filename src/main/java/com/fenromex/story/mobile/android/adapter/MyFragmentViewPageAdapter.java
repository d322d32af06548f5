package com.fenromex.story.mobile.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenromex.story.mobile.android.fragment.CommandFragment;
import com.fenromex.story.mobile.android.fragment.CreateFragment;
import com.fenromex.story.mobile.android.fragment.SearchFragment;
import com.fenromex.story.mobile.android.fragment.StoriesFragment;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The seven pages of the "my" tab: user, settings, create, story collections and search at 1 to 5;
 * 0 (search) and 6 (user) are the wrap-around pages MyFragment jumps away from.
 */
public class MyFragmentViewPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public MyFragmentViewPageAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new SearchFragment());
        fragments.add(new UserFragment());
        fragments.add(new CommandFragment());
        fragments.add(new CreateFragment());
        fragments.add(new StoriesFragment());
        fragments.add(new SearchFragment());
        fragments.add(new UserFragment());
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
