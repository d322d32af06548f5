/*
 * Drives a five-tab download screen: a ViewPager whose pages come from
 * DownloadFragmentViewPageAdapter, plus five MyButton tabs that each show a highlighted or plain
 * bottom image. Tab taps go through onClick to changeItemView, which jumps the pager and repaints
 * the images. Swipes go through onPageSelected to changgeCheck, which repaints the images and
 * redirects the outer pages 0 and 6. The root view is built and injected once, then reused on
 * later onCreateView calls while the weak reference still holds it. Injection must run before
 * setAdapter and setListeners, since both use the injected fields.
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
import com.fenromex.story.mobile.android.adapter.DownloadFragmentViewPageAdapter;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.MyButton;

import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DownloadFragment extends Fragment implements View.OnClickListener {

    @ViewInject(R.id.btn_fragmendownload_all)
    private MyButton rbnAll;
    @ViewInject(R.id.btn_fragmendownload_truelisten)
    private MyButton rbnTrueListen;
    @ViewInject(R.id.btn_fragmendownload_falselisten)
    private MyButton rbnFalseListen;
    @ViewInject(R.id.btn_fragmendownload_downloading)
    private MyButton rbnDownloading;
    @ViewInject(R.id.btn_fragmentdownload_search)
    private MyButton rbnSearch;
    @ViewInject(R.id.download_viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.downloadradioGroup)
    private RadioGroup radioGroup;
    @ViewInject(R.id.ll_top)
    private LinearLayout llTop;
    private DownloadFragmentViewPageAdapter downloadAdapter;
    /**
     * Cached root view; while it is still reachable, onCreateView returns it instead of inflating
     * again, so injection, adapter and listeners are set up only once per cached view.
     */
    private WeakReference<View> mRootView;
    /**
     * Also points at the last inflated root; unlike mRootView, this is a strong reference held by
     * the fragment.
     */
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 判断是否是第一次启动，view 是否为空，是的话 进行创建
        if (mRootView == null || mRootView.get() == null) {
            // Inflated with a null parent so the view is not attached here; the caller adds the
            // returned view to its container.
            view = inflater.inflate(R.layout.fragment_download, null);
            mRootView = new WeakReference<>(view);

            // Fills every @ViewInject field from this view; setAdapter and setListeners
            // dereference those fields, so this must come first.
            x.view().inject(this, view);
            setAdapter();
            setListeners();
        } else {

            //把  mRootView当前的父节点.removeView() 从父节点中删除
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            // A reused view may still be attached to the container from an earlier pass, and a
            // view that has a parent cannot be added again, so it is detached first.
            if (parent != null) {
                parent.removeView(mRootView.get());
            }

        }

        return mRootView.get();
    }

    private void setAdapter() {

        // Uses the child fragment manager so the pager's page fragments are nested in this
        // fragment and follow its lifecycle.
        downloadAdapter = new DownloadFragmentViewPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(downloadAdapter);
    }

    private void setListeners() {
        rbnAll.setOnClickListener(this);
        rbnTrueListen.setOnClickListener(this);
        rbnFalseListen.setOnClickListener(this);
        rbnDownloading.setOnClickListener(this);
        rbnSearch.setOnClickListener(this);
        // Opens page 1 without animation; the page-change listener is attached only further down,
        // so this first selection does not run changgeCheck.
        viewPager.setCurrentItem(1, false);
        // Maps each checked radio id to the matching page number 1 to 5 and repaints the tab
        // images; it does not move the pager.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_fragmendownload_all:
                        changgeCheck(1);
                        break;
                    case R.id.btn_fragmendownload_truelisten:
                        changgeCheck(2);
                        break;
                    case R.id.btn_fragmendownload_falselisten:
                        changgeCheck(3);
                        break;
                    case R.id.btn_fragmendownload_downloading:
                        changgeCheck(4);
                        break;
                    case R.id.btn_fragmentdownload_search:
                        changgeCheck(5);
                        break;
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both swipes and programmatic setCurrentItem calls arrive here, so a jump from
                // changeItemView also re-runs the image update for the same page.
                changgeCheck(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Repaints the five bottom images so that only the tab for the given page is highlighted:
     * pages 1 to 4 map to all, listened, unlistened and downloading, and page 5 maps to search.
     * Page 0 gets the search look and jumps to page 5, and page 6 gets the all look and jumps to
     * page 1. For example, swiping back from page 1 lands on 0 and is moved to 5. Any other value
     * changes nothing.
     */
    private void changgeCheck(int position) {
        if (position == 1) {
            rbnAll.setBottomImage(R.drawable.btn_all_true);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 2) {
            rbnAll.setBottomImage(R.drawable.btn_all_false);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_true);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 3) {
            rbnAll.setBottomImage(R.drawable.btn_all_false);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_true);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 4) {
            rbnAll.setBottomImage(R.drawable.btn_all_false);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_true);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        } else if (position == 0) {
            rbnAll.setBottomImage(R.drawable.btn_all_false);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
            // Jumping to 5 fires onPageSelected again with 5, which sets the same images, so the
            // redirect ends there.
            viewPager.setCurrentItem(5, false);
        } else if (position == 5) {
            rbnAll.setBottomImage(R.drawable.btn_all_false);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
        } else if (position == 6) {
            rbnAll.setBottomImage(R.drawable.btn_all_true);
            rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
            rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
            rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            // Likewise lands on page 1 and triggers one more pass with position 1.
            viewPager.setCurrentItem(1, false);
        }

    }

    @Override
    public void onClick(View view) {

        // Any exception from the page switch is caught and only printed, so a tap does not crash
        // the screen.
        try {
            switch (view.getId()) {
                case R.id.btn_fragmendownload_all:
                    changeItemView(1);
                    break;
                case R.id.btn_fragmendownload_truelisten:
                    changeItemView(2);
                    break;
                case R.id.btn_fragmendownload_falselisten:
                    changeItemView(3);
                    break;
                case R.id.btn_fragmendownload_downloading:
                    changeItemView(4);
                    break;
                case R.id.btn_fragmentdownload_search:
                    changeItemView(5);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for switching tabs: it jumps the pager to item without animation, then sets the
     * bottom images for items 1 to 5. Other values move the pager but leave the images as they
     * were.
     */
    public void changeItemView(int item) {

        LogUtil.e("" + item);
        // viewPager stays null until injection in onCreateView has run; in that case an error
        // toast is shown instead of switching.
        if (viewPager == null) {
            try {
                // The toast needs the activity, which may be absent when the fragment is detached,
                // so a failure here is only printed.
                CustomToast.showToast(getActivity(), R.string.error_unset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // 设置当前要显示哪一页
        LogUtil.e("" + viewPager.toString());
        // This also triggers onPageSelected, whose changgeCheck repaints the same images that the
        // switch below sets.
        viewPager.setCurrentItem(item, false);

        switch (item) {
            case 1:
                rbnAll.setBottomImage(R.drawable.btn_all_true);
                rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
                rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
                rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);

                break;
            case 2:
                rbnAll.setBottomImage(R.drawable.btn_all_false);
                rbnTrueListen.setBottomImage(R.drawable.btn_listened_true);
                rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
                rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 3:
                rbnAll.setBottomImage(R.drawable.btn_all_false);
                rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
                rbnFalseListen.setBottomImage(R.drawable.btn_listen_true);
                rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 4:
                rbnAll.setBottomImage(R.drawable.btn_all_false);
                rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
                rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
                rbnDownloading.setBottomImage(R.drawable.btn_downloading_true);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);
                break;
            case 5:
                rbnAll.setBottomImage(R.drawable.btn_all_false);
                rbnTrueListen.setBottomImage(R.drawable.btn_listened_false);
                rbnFalseListen.setBottomImage(R.drawable.btn_listen_false);
                rbnDownloading.setBottomImage(R.drawable.btn_downloading_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_true);
                break;
        }

    }
}
