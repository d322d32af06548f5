/*
 * Hosts a ViewPager of story pages under a row of five bottom buttons and keeps the pager, the
 * RadioGroup and the buttons' bottom images in step. onCreateView inflates and injects the layout
 * when no cached view tree is reachable, then sets the adapter, listeners and optional skin;
 * otherwise it reuses the cached tree. Button taps and radio checks move the pager to pages 1 to
 * 5. Each page change goes through changgeCheck, which highlights one button and redirects pages 0
 * and 6 so the ends wrap around. A local broadcast carrying a progress value shows or hides a
 * loading animation.
 */
package com.fenromex.story.mobile.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.StoryFragmentViewPageAdapter;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyButton;

import java.io.File;
import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Registers itself as the OnClickListener of the five MyButtons in setListeners, so onClick can
 * either switch pages or ask the page already shown to refresh its view.
 */
public class StoryFragment extends Fragment implements View.OnClickListener {


    private static final String SKIN_NAME = "123.skin";
    View view;
    /**
     * Built once at class load from the external storage root joined with SKIN_NAME.
     */
    private static final String SKIN_DIR = Environment
            .getExternalStorageDirectory() + File.separator + SKIN_NAME;

    @ViewInject(R.id.storyradioGroup)
    private RadioGroup radioGroup;
    @ViewInject(R.id.story_viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.ll_top)
    private LinearLayout llTop;
    private StoryFragmentViewPageAdapter storyAdapter;
    /**
     * Pager position last reported through onPageSelected. It starts at 1 to match the initial
     * setCurrentItem in setListeners, and onClick compares against it to tell a tap on the current
     * page from a tap on another.
     */
    private int onPageSelect = 1;
    private boolean onclick = false;
    /**
     * Holds the inflated root weakly, so a later onCreateView can return the same view tree while
     * it is still reachable instead of inflating and injecting again.
     */
    private WeakReference<View> mRootView;
    @ViewInject(R.id.animation_iv)
    private ImageView mImageView;
    @ViewInject(R.id.btn_fragmentstory_homepage)
    private MyButton rbnHomePage;
    @ViewInject(R.id.btn_fragmentstory_search)
    private MyButton rbnSearch;
    @ViewInject(R.id.btn_fragmentstory_recommend)
    private MyButton rbnRecommend;
    @ViewInject(R.id.btn_fragmentstory_classify)
    private MyButton rbnClassify;
    @ViewInject(R.id.btn_fragmentstory_ranking)
    private MyButton rbnRanking;

    /**
     * Taken from mImageView's drawable on the first broadcast and kept afterwards; the cast
     * requires that drawable to be an AnimationDrawable.
     */
    AnimationDrawable animationDrawable;

    /**
     * Action the receiver listens for through LocalBroadcastManager, so only broadcasts sent
     * through that in-process manager reach it.
     */
    public static final String WEBVIEW_BROCAST = "webview_load";
    private IntentFilter intentFilter;
    private MyWebViewBrocast mMyWebViewBrocast;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.e("story:onCreateView");
        // Inflates when there is no cached root or it has been collected. Injection must come
        // before setAdapter, setListeners and init because all three use the injected fields.
        if ((mRootView == null) || (mRootView.get() == null)) {
            view = inflater.inflate(R.layout.fragment_story, null);
            x.view().inject(this, view);
            setAdapter();
            mRootView = new WeakReference(view);
            setListeners();
            init();
        } else {
            // A reused root can still be attached to the previous container. It is detached first
            // because a view may have only one parent, and adding it again would throw.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null)
                parent.removeView(mRootView.get());
        }
        // 注册广播
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // A new receiver is created and registered on each call, in both branches. onDestroyView
        // unregisters the instance held in mMyWebViewBrocast.
        mMyWebViewBrocast = new MyWebViewBrocast();
        intentFilter = new IntentFilter(WEBVIEW_BROCAST);
        localBroadcastManager.registerReceiver(mMyWebViewBrocast, intentFilter);
        return mRootView.get();
    }

    /**
     * 初始化ViewPage适配器
     */
    private void setAdapter() {

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        storyAdapter = new StoryFragmentViewPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(storyAdapter);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver from onCreateView so broadcasts stop being handled once this
        // view is destroyed.
        super.onDestroyView();
        // fragment 销毁的时候注销广播
        localBroadcastManager.unregisterReceiver(mMyWebViewBrocast);
    }


    /**
     * 初始化
     */
    private void init() {
        //获取皮肤更换的数据
        String changeSkin = SharedPreferenceUtils.getSPInformation(getActivity(), "change", "changeSkin");

        // The skin applies only when the stored value is exactly the string "true". A null or any
        // other value leaves the default button images.
        if ("true".equals(changeSkin)) {
            //获取SD卡里的文件
            File mCurrentFile = new File("/storage/sdcard/search2.png");
            // When the file at that fixed path does not exist, the buttons keep their images.
            if (mCurrentFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentFile.getPath());
                //把所得的位图转为自定义的Drawable
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                Drawable drawable = new BitmapDrawable(bitmap);
                int w, h;
                // 如果API Level >= 16 则执行
                if (Build.VERSION.SDK_INT >= 16) {
                    // UNSPECIFIED specs let rbnHomePage report its natural size before layout. The
                    // drawable is bounded to that width and three quarters of the height,
                    // truncated by integer division: an 81-pixel-high, 120-pixel-wide button gives
                    // 243/4 = 60, so the bounds are 0,0,120,60.
                    w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    rbnHomePage.measure(w, h);
                    int height = rbnHomePage.getMeasuredHeight();
                    int width = rbnHomePage.getMeasuredWidth();
                    LogUtil.e(height + "");
                    LogUtil.e(width + "");
                    drawable.setBounds(0, 0, width, height * 3 / 4);
                // One Drawable instance becomes the bottom compound drawable of all five buttons.
                // setCompoundDrawables uses the bounds set above rather than the intrinsic size,
                // which is why setBounds must run first. Below API 16 none of the buttons change.
                rbnHomePage.setCompoundDrawables(null, null, null, drawable);
                rbnSearch.setCompoundDrawables(null, null, null, drawable);
                rbnClassify.setCompoundDrawables(null, null, null, drawable);
                rbnRecommend.setCompoundDrawables(null, null, null, drawable);
                rbnRanking.setCompoundDrawables(null, null, null, drawable);
                }
            }
        }
    }

    /**
     *  设置监听
     */
    private void setListeners() {
        // Starts on page 1 without animation. Pages 0 and 6 sit at the ends of the pager, and
        // changgeCheck redirects them.
        viewPager.setCurrentItem(onPageSelect, false);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LogUtil.e("checkedId:" + checkedId);

                // Maps each checked id to a fixed page: home 1, recommend 2, classify 3, ranking 4
                // and search 5. Any other id does nothing.
                switch (checkedId) {
                    case R.id.btn_fragmentstory_homepage:
                        viewPager.setCurrentItem(1, false);
                        onclick = false;
                        changgeCheck(1);
                        break;
                    case R.id.btn_fragmentstory_recommend:
                        viewPager.setCurrentItem(2, false);
                        onclick = false;
                        changgeCheck(2);
                        break;
                    case R.id.btn_fragmentstory_classify:
                        viewPager.setCurrentItem(3, false);
                        onclick = false;
                        changgeCheck(3);
                        break;
                    case R.id.btn_fragmentstory_ranking:
                        viewPager.setCurrentItem(4, false);
                        onclick = false;
                        changgeCheck(4);
                        break;
                    case R.id.btn_fragmentstory_search:
                        viewPager.setCurrentItem(5, false);
                        onclick = false;
                        changgeCheck(5);

                        break;
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Stores the position before updating the images, so later taps in onClick compare
                // against the page actually shown.
                onPageSelect = position;
                changgeCheck(onPageSelect);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        rbnHomePage.setOnClickListener(this);
        rbnRecommend.setOnClickListener(this);
        rbnClassify.setOnClickListener(this);
        rbnRanking.setOnClickListener(this);
        rbnSearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any exception thrown in the branches, such as a failed cast of storyAdapter.getItem, is
        // printed and the tap is dropped rather than propagated.
        try {
            switch (view.getId()) {
                case R.id.btn_fragmentstory_homepage:
                    LogUtil.e("-----------  " + onPageSelect);

                    // Tapping the button of the page already shown calls that page fragment's
                    // setView. Otherwise the tap switches pages the same way the radio listener
                    // does. Search has no refresh branch and re-selects page 5 on every tap.
                    if (onPageSelect == 1) {
                        HomePageFragment homePageFragment = (HomePageFragment) storyAdapter.getItem(1);
                        homePageFragment.setView();
                    } else {
                        viewPager.setCurrentItem(1, false);
                        onclick = false;
                        changgeCheck(1);
                    }


                    break;
                case R.id.btn_fragmentstory_recommend:
                    if (onPageSelect == 2) {
                        RecommendFragment recommendFragment = (RecommendFragment) storyAdapter.getItem(2);
                        recommendFragment.setView();
                    } else {
                        viewPager.setCurrentItem(2, false);
                        onclick = false;
                        changgeCheck(2);
                    }
                    break;
                case R.id.btn_fragmentstory_classify:
                    if (onPageSelect == 3) {
                        ClassifyFragment classifyFragment = (ClassifyFragment) storyAdapter.getItem(3);
                        classifyFragment.setView();
                    } else {
                        viewPager.setCurrentItem(3, false);
                        onclick = false;
                        changgeCheck(3);
                    }
                    break;
                case R.id.btn_fragmentstory_ranking:
                    if (onPageSelect == 4) {
                        RankingFragment rankingFragment = (RankingFragment) storyAdapter.getItem(4);
                        rankingFragment.setView();
                    } else {
                        viewPager.setCurrentItem(4, false);
                        onclick = false;
                        changgeCheck(4);
                    }
                    break;
                case R.id.btn_fragmentstory_search:
                    viewPager.setCurrentItem(5, false);
                    onclick = false;
                    changgeCheck(5);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the true image on exactly one button and the false image on the other four, for
     * positions 0 to 6. Position 0 jumps to page 5 (search) and position 6 jumps to page 1 (home),
     * both without animation, so swiping past either end wraps around. Any other position leaves
     * the images unchanged.
     */
    public void changgeCheck(int position) {
        LogUtil.e("position:" + position);
        onclick = false;
        if (position == 1) {
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_true);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);
        } else if (position == 2) {
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_true);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);

        } else if (position == 3) {
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            rbnClassify.setBottomImage(R.drawable.btn_classify_true);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);

        } else if (position == 4) {
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_true);

        } else if (position == 0) {
            // Moving to page 5 fires onPageSelected(5), which calls this method again with 5 and
            // sets the same images.
            viewPager.setCurrentItem(5, false);
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);

        } else if (position == 5) {
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);

        }  else if (position == 6) { // 当ViewPager显示第7项的时候,显示第1项
            // As with position 0, this fires onPageSelected(1), and the second pass reapplies the
            // home highlight.
            viewPager.setCurrentItem(1,false);
            rbnHomePage.setBottomImage(R.drawable.btn_homepage_true);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
            rbnClassify.setBottomImage(R.drawable.btn_classify_false);
            rbnRecommend.setBottomImage(R.drawable.btn_recommend_false);
            rbnRanking.setBottomImage(R.drawable.btn_ranking_false);
        }


    }


    /**
     * Lets other code move the pager to a page without animation. When the page actually changes,
     * the button images follow through onPageSelected; the switch below takes no action for any
     * item.
     */
    public void changeItemView(int item) {

        LogUtil.e(item + "");
        LogUtil.e("viewPager:"+viewPager.toString());
        LogUtil.e("viewPager:");

        viewPager.setCurrentItem(item, false);


        switch (item) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;


        }
    }

    // 定义广播接收者，接受停止动画的进度信息
    class MyWebViewBrocast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing progress extra defaults to 100, which counts as finished and hides the
            // animation.
            int progress = intent.getIntExtra("progress", 100);
            // Fetched here rather than at injection time, so the drawable is read only once a
            // broadcast arrives.
            if (animationDrawable == null) {
                animationDrawable = (AnimationDrawable) mImageView.getDrawable();
            }
            // Progress 0 or 100 stops the animation and removes the image from layout with GONE.
            // Any other value, for example 45, starts the animation and makes the image visible.
            if (progress == 0 || progress == 100) {

                animationDrawable.stop();
                // 隐藏动画视图
                mImageView.setVisibility(View.GONE);
            } else {
                animationDrawable.start();
                // 显示动画视图
                mImageView.setVisibility(View.VISIBLE);

            }
        }
    }
}
