/*
 * Shows a swipeable pager of plan pages with a row of five tab buttons above it, and keeps the
 * pager and the buttons' bottom images in step in both directions. A button click or a radio-group
 * check change goes through changeItemView, which sets the pager page and highlights that tab. A
 * page change from swiping goes through changgeCheck, which repaints the same images. Pages 0 and
 * 6 are handled by jumping to 5 and 1, so swiping past either end lands on the opposite end. The
 * inflated root view is cached weakly and handed back on later onCreateView calls, so injection,
 * adapter and listeners are set up once per inflation.
 */
package com.fenromex.story.mobile.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.PlanFragmentViewPageAdapter;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.MyButton;

import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlanFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "PlanFragment";
    @ViewInject(R.id.btn_fragmentplan_favorite)
    private MyButton rbnFavorite;
    @ViewInject(R.id.btn_fragmentplan_listen)
    private MyButton rbnListen;
    @ViewInject(R.id.btn_fragmentplan_custom)
    private MyButton rbnCustom;
    @ViewInject(R.id.btn_fragmentplan_listened)
    private MyButton rbnlistened;
    @ViewInject(R.id.btn_fragmentplan_search)
    private MyButton rbnSearch;
    @ViewInject(R.id.plan_viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.ll_top)
    private LinearLayout llTop;
    @ViewInject(R.id.planradioGroup)
    private RadioGroup radioGroup;
    private PlanFragmentViewPageAdapter planAdapter;
    /**
     * Holds the inflated root weakly, so a view the fragment no longer shows can be collected,
     * which forces a fresh inflate and setup on the next onCreateView.
     */
    private WeakReference<View> mRootView;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and wire everything only when there is no cached root or it has been collected;
        // otherwise the same view, with its adapter and listeners, is reused.
        if (mRootView == null || mRootView.get() == null) {
            view = inflater.inflate(R.layout.fragment_plan, null);
            mRootView = new WeakReference<View>(view);
            // Injection must come before setAdapter and setListeners, which dereference the
            // injected viewPager, buttons and radioGroup.
            x.view().inject(this, view);

            setAdapter();

            setListeners();
        } else {
            // A reused view may still be attached to its previous container, and Android throws if
            // a view with a parent is added elsewhere, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        return mRootView.get();
    }

    private void setAdapter() {
        // The pages are nested fragments, so they are managed by this fragment's child fragment
        // manager and follow its lifecycle.
        planAdapter = new PlanFragmentViewPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(planAdapter);
    }

    private void setListeners() {
        rbnListen.setOnClickListener(this);
        rbnFavorite.setOnClickListener(this);
        rbnCustom.setOnClickListener(this);
        rbnlistened.setOnClickListener(this);
        rbnSearch.setOnClickListener(this);

        // Opening on page 1 happens before the page listener is registered, so changgeCheck does
        // not run for it and the first images come from the layout.
        viewPager.setCurrentItem(1, false);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Same button-to-page mapping as onClick: listen 1, favorite 2, custom 3, listened
                // 4, search 5. Ids outside these five are ignored.
                switch (id) {
                    case R.id.btn_fragmentplan_favorite:
                        changeItemView(2);
                        break;
                    case R.id.btn_fragmentplan_listen:
                        changeItemView(1);
                        break;
                    case R.id.btn_fragmentplan_custom:
                        changeItemView(3);
                        break;
                    case R.id.btn_fragmentplan_listened:
                        changeItemView(4);
                        break;
                    case R.id.btn_fragmentplan_search:
                        changeItemView(5);
                        break;
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                LogUtil.e("onPageSelected: " + i);
                // Each page selection, by swipe or by setCurrentItem, repaints the tab images for
                // that position.
                changgeCheck(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Sets exactly one tab's image to its true drawable and the other four to false, by page
     * position. Positions 1 to 5 match the mapping in changeItemView, while 0 and 6 also move the
     * pager. Any other position changes nothing.
     */
    private void changgeCheck(int position) {
        if (position == 1) {
            rbnListen.setBottomImage(R.drawable.btn_listen_true);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 2) {
            rbnListen.setBottomImage(R.drawable.btn_listen_false);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_true);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 3) {
            rbnListen.setBottomImage(R.drawable.btn_listen_false);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_true);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 4) {
            rbnListen.setBottomImage(R.drawable.btn_listen_false);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_true);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 0) {
            rbnListen.setBottomImage(R.drawable.btn_listen_false);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
            viewPager.setCurrentItem(5, false);

        } else if (position == 5) {

            rbnListen.setBottomImage(R.drawable.btn_listen_false);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
        } else if (position == 6) {
            rbnListen.setBottomImage(R.drawable.btn_listen_true);
            rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
            rbnCustom.setBottomImage(R.drawable.btn_custom_false);
            rbnlistened.setBottomImage(R.drawable.btn_listen_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onClick(View view) {
        // Any exception from switching pages is printed and swallowed, so a click never crashes
        // the fragment.
        try {
            switch (view.getId()) {
                case R.id.btn_fragmentplan_favorite:
                    changeItemView(2);
                    break;
                case R.id.btn_fragmentplan_listen:
                    changeItemView(1);
                    break;
                case R.id.btn_fragmentplan_custom:
                    changeItemView(3);
                    break;
                case R.id.btn_fragmentplan_listened:
                    changeItemView(4);
                    break;
                case R.id.btn_fragmentplan_search:
                    changeItemView(5);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for moving to a plan page and highlighting its tab; item 1 to 5 selects listen,
     * favorite, custom, listened or search. Any other value still moves the pager but leaves the
     * images as they were.
     */
    public void changeItemView(int item) {
        LogUtil.e(item + "");
        LogUtil.e("" + viewPager.toString());
        // Passing false jumps without scrolling through the pages in between. The page listener
        // then calls changgeCheck for the new position when the page actually changes.
        viewPager.setCurrentItem(item, false);
        // The images are also set here directly, because ViewPager does not report a selection
        // when the requested item is already current.
        switch (item) {
            case 1://收听
                rbnListen.setBottomImage(R.drawable.btn_listen_true);
                rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
                rbnCustom.setBottomImage(R.drawable.btn_custom_false);
                rbnlistened.setBottomImage(R.drawable.btn_listen_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 2://收藏
                rbnListen.setBottomImage(R.drawable.btn_listen_false);
                rbnFavorite.setBottomImage(R.drawable.btn_favourite_true);
                rbnCustom.setBottomImage(R.drawable.btn_custom_false);
                rbnlistened.setBottomImage(R.drawable.btn_listen_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 3://自定义
                rbnListen.setBottomImage(R.drawable.btn_listen_false);
                rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
                rbnCustom.setBottomImage(R.drawable.btn_custom_true);
                rbnlistened.setBottomImage(R.drawable.btn_listen_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 4://已经听过的
                rbnListen.setBottomImage(R.drawable.btn_listen_false);
                rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
                rbnCustom.setBottomImage(R.drawable.btn_custom_false);
                rbnlistened.setBottomImage(R.drawable.btn_listen_true);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 5://搜索界面
                rbnListen.setBottomImage(R.drawable.btn_listen_false);
                rbnFavorite.setBottomImage(R.drawable.btn_favourite_false);
                rbnCustom.setBottomImage(R.drawable.btn_custom_false);
                rbnlistened.setBottomImage(R.drawable.btn_listen_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_true);
                break;
        }
    }
}
