/*
 * Activity base class whose onCreate runs the superclass setup first and then applies the
 * ActivityBaseTheme style.
 */
package com.fenromex.story.mobile.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.fenromex.story.mobile.android.R;

public class BaseFragment extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityBaseTheme);

    }


}
