/*
 * Hosts a five-tab pager screen and keeps its bottom buttons in step with the pager. onCreateView
 * inflates and injects the view once, then setAdapter and setListeners wire up the pager, the
 * buttons and the radio group. Button clicks go through onClick to changeItemView, which moves the
 * pager to pages 1 to 5 and sets each button's bottom image. Page swipes reach changgeCheck
 * through onPageSelected, which sets the same images. Pages 0 and 6 act as wrap-around edges that
 * changgeCheck redirects to pages 5 and 1.
 */
package com.fenromex.story.mobile.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.MyFragmentViewPageAdapter;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.MyButton;

import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @Description: 用戶fragment 父容器
 */
public class MyFragment extends Fragment implements View.OnClickListener {
    /**
     * Weak cache of the inflated root, so a later onCreateView can return the same view instead of
     * inflating again.
     */
    private WeakReference<View> mRootView;
    private static final String TAG = "MyFragment";
    /**
     * Direct reference to the same root view, assigned together with mRootView.
     */
    View view;

    // for 控制页面主题切换
    @ViewInject(R.id.my_viewpager)
    private ViewPager viewPager;

    // for 承载主题切换的容器
    @ViewInject(R.id.ll_top)
    private LinearLayout llTop;

    // for 主页PagerAdapter适配器
    private MyFragmentViewPageAdapter myAdapter;

    // for 底部主题选择按键
    @ViewInject(R.id.btn_fragmentmy_consult)
    private MyButton rbnDoConsult;

    /**
     * Buttons map to pages in this order: user 1, command 2, create 3, consult 4, search 5. The
     * same numbers are used in onClick, the radio group listener and changgeCheck.
     */
    @ViewInject(R.id.btn_fragmentmy_create)
    private MyButton rbnCreate;

    @ViewInject(R.id.btn_fragmentmy_command)
    private MyButton rbnCommand;

    @ViewInject(R.id.btn_fragmentmy_user)
    private MyButton rbnUser;

    @ViewInject(R.id.btn_fragmentmy_search)
    private MyButton rbnSearch;

    //for 切换页面RadioGroup
    @ViewInject(R.id.myradioGroup)
    private RadioGroup radioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh inflate happens when nothing is cached or the weak reference was cleared. Only
        // then are fields injected and listeners attached.
        if (mRootView == null || mRootView.get() == null) {
            view = inflater.inflate(R.layout.fragment_my, null);
            mRootView = new WeakReference<View>(view);
            // Fills the @ViewInject fields from the new view. This must run before setAdapter and
            // setListeners, which dereference viewPager, the buttons and radioGroup.
            x.view().inject(MyFragment.this, view);
            setAdapter();
            setListeners();
        } else {
            // A reused view may still sit in the container from the previous view creation.
            // Android refuses to add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        // Both branches return the same cached root, so pager state and listeners survive view
        // recreation.
        return mRootView.get();
    }

    /**
     * Description: 设置viewpager的Adapter
     */
    private void setAdapter() {
        // The child fragment manager is passed so that the pager's pages are managed as children
        // of this fragment rather than of the activity.
        myAdapter = new MyFragmentViewPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(myAdapter);
    }

    /**
     * Description: 设置监听
     */

    private void setListeners() {
        // All five buttons share this fragment as click listener, so onClick tells them apart by
        // view id.
        rbnUser.setOnClickListener(this);
        rbnCommand.setOnClickListener(this);
        rbnCreate.setOnClickListener(this);
        rbnDoConsult.setOnClickListener(this);

        rbnSearch.setOnClickListener(this);

        // Starts on page 1 (user) without animation. This runs before the page-change listener is
        // attached, so changgeCheck does not fire for this first move.
        viewPager.setCurrentItem(1,false);
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only refreshes the icons for the checked id; unlike onClick it does not
                        // move the pager.
                        switch (checkedId) {
                            case R.id.btn_fragmentmy_user:
                                changgeCheck(1);
                                break;

                            case R.id.btn_fragmentmy_command:
                                changgeCheck(2);
                                break;

                            case R.id.btn_fragmentmy_create:
                                changgeCheck(3);
                                break;

                            case R.id.btn_fragmentmy_consult:
                                changgeCheck(4);
                                break;

                            case R.id.btn_fragmentmy_search:
                                changgeCheck(5);
                                break;

                            default:
                                break;
                        }
                    }
                });

        //自动把ViewPager页面与radioGroup联系起来
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: " + position);
                // Every page change, whether from a swipe or a setCurrentItem call, funnels into
                // changgeCheck.
                changgeCheck(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * 根据页码更新底部按钮图标，页码0和6分别跳到5和1
     *
     * @param position
     */
    private void changgeCheck(int position) {
        //根据页面更换search 图标颜色
        //viewpager当前页码
        if (position==1) {

            // Each branch sets all five images with exactly one marked true, so the previous
            // selection never needs to be tracked.
            rbnUser.setBottomImage(R.drawable.btn_user_true);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        }else if (position==2){
            rbnUser.setBottomImage(R.drawable.btn_user_false);
            rbnCommand.setBottomImage(R.drawable.btn_common_true);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        }else if (position==3){
            rbnUser.setBottomImage(R.drawable.btn_user_false);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_true);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        }else if (position==4){
            rbnUser.setBottomImage(R.drawable.btn_user_false);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_true);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        }else if (position==0){
            // Page 0 is the left edge. Jumping to page 5 without animation fires
            // onPageSelected(5), which sets the search icon again, so swiping left from user (1)
            // lands on search (5).
            viewPager.setCurrentItem(5,false);

            rbnUser.setBottomImage(R.drawable.btn_user_false);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
        }else if (position==5){
            rbnUser.setBottomImage(R.drawable.btn_user_false);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_true);
        }else if (position==6){
            // Page 6 is the right edge. Swiping right past search (5) reaches 6, which jumps back
            // to 1 and shows the user icon.
            viewPager.setCurrentItem(1,false);

            rbnUser.setBottomImage(R.drawable.btn_user_true);
            rbnCommand.setBottomImage(R.drawable.btn_common_false);
            rbnCreate.setBottomImage(R.drawable.btn_create_false);
            rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
            rbnSearch.setBottomImage(R.drawable.btn_search_false);
        }

    }

    /**
     * 继承 View.OnClickListener
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Exceptions from the page switch are printed and swallowed, so a failed click never
        // propagates out of the listener.
        try {
            // Ids that are not listed fall through with no action.
            switch (v.getId()) {
                case R.id.btn_fragmentmy_user:// 页面切换
                    changeItemView(1);
                    break;

                case R.id.btn_fragmentmy_command:// 页面切换
                    changeItemView(2);

                    break;

                case R.id.btn_fragmentmy_create:// 页面切换
                    changeItemView(3);
                    break;


                case R.id.btn_fragmentmy_consult://页面切换
                    changeItemView(4);
                    break;

                case R.id.btn_fragmentmy_search:// 页面切换
                    changeItemView(5);
                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 更改主页item目录
     */
    public void changeItemView(int item) {
        LogUtil.e(item + "");
        LogUtil.e(viewPager.toString());
        // When the page changes, this also fires onPageSelected, so changgeCheck applies the same
        // images the switch sets below. Values outside 1 to 5 still move the pager but match no
        // case here; 0 and 6 are then redirected by changgeCheck.
        viewPager.setCurrentItem(item,false);
        switch (item) {

            case 1:// 用户
                rbnUser.setBottomImage(R.drawable.btn_user_true);
                rbnCommand.setBottomImage(R.drawable.btn_common_false);
                rbnCreate.setBottomImage(R.drawable.btn_create_false);
                rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);

                break;
            case 2:
                rbnUser.setBottomImage(R.drawable.btn_user_false);
                rbnCommand.setBottomImage(R.drawable.btn_common_true);
                rbnCreate.setBottomImage(R.drawable.btn_create_false);
                rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);

                break;
            case 3:
                rbnUser.setBottomImage(R.drawable.btn_user_false);
                rbnCommand.setBottomImage(R.drawable.btn_common_false);
                rbnCreate.setBottomImage(R.drawable.btn_create_true);
                rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);

                break;

            case 4:
                rbnUser.setBottomImage(R.drawable.btn_user_false);
                rbnCommand.setBottomImage(R.drawable.btn_common_false);
                rbnCreate.setBottomImage(R.drawable.btn_create_false);
                rbnDoConsult.setBottomImage(R.drawable.btn_consult_true);
                rbnSearch.setBottomImage(R.drawable.btn_search_false);

                break;
            case 5:// 搜索
                rbnUser.setBottomImage(R.drawable.btn_user_false);
                rbnCommand.setBottomImage(R.drawable.btn_common_false);
                rbnCreate.setBottomImage(R.drawable.btn_create_false);
                rbnDoConsult.setBottomImage(R.drawable.btn_consult_false);
                rbnSearch.setBottomImage(R.drawable.btn_search_true);

                break;
        }
    }

}
