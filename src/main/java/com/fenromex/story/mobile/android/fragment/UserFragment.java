/*
 * Shows the account screen: user name, password, email and phone status, points, balance,
 * membership expiry, VIP badge, baby-settings state and a red dot for new push notices, and opens
 * an activity for each tapped row. onCreateView inflates and wires the layout once, then reuses it
 * while the weak reference still holds it. On each resume, onResume re-reads login data from
 * shared preferences and cached values in MyApplication, and asks GetUserPoints for points or
 * balance when the cache holds "-1". MyHandler and a broadcast receiver registered in onCreateView
 * update the same widgets later, and the receiver can also start logout. A guest account makes
 * every tap open registration, and logout clears the login preferences and returns to
 * LoginActivity.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.zhang.blue.BlueActivity;
import com.fenromex.story.mobile.android.JS.LogOutJs;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.BabyInformationActivity;
import com.fenromex.story.mobile.android.activity.BackUpActivity;
import com.fenromex.story.mobile.android.activity.BoughtListActivity;
import com.fenromex.story.mobile.android.activity.DepositionActivity;
import com.fenromex.story.mobile.android.activity.IntegralActivity;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MatchListActivity;
import com.fenromex.story.mobile.android.activity.ModifyActivity;
import com.fenromex.story.mobile.android.activity.PullListActivity;
import com.fenromex.story.mobile.android.activity.RegisterAcitivity;
import com.fenromex.story.mobile.android.activity.TaskListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.util.CheckUserType;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.GetUserPoints;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class UserFragment extends Fragment implements View.OnClickListener {
    private TextView logoutTV;
    private RelativeLayout emailRL, passRL, phoneRL, babyRl, taskRelativeLayout, matchRelativeLayout, bougntProduct, blueRelativeLayout, integralRl, pushRelativeLayout, backUp;
    private TextView nameTV, phoneTV, passTV, emailTV, babyTV;
    /**
     * Values sent as the "action" extra to ModifyActivity to choose which account detail it edits;
     * GST_PASS_ACTION is picked in the password branch when the user is a guest.
     */
    public static final String EMAIL_ACTION = "0";
    public static final String PASSA_CTION = "1";
    public static final String PHONE_ACTION = "2";
    public static final String GST_PASS_ACTION = "3";
    /**
     * Values of the int "flag" extra handled by ChangeUserViewBroadcastReceiver: mark baby info as
     * set, log out without asking, and refresh balance, points and membership.
     */
    public static final int USER_FRAGMENT_VIEW = 1514;
    public static final int USER_GO_OUT = 1515;
    public static final int FLASH_VIEW = 2686;
    /**
     * Set in onResume; while true, onClick sends every tap to registration instead of the tapped
     * row's screen.
     */
    private boolean isGust = false;
    /**
     * Raw is_set_pass value from the guestIsLogin preferences; "0" together with matching user and
     * guest names means guest mode.
     */
    private String mark = "";
    private ImageView messageImageView;
    private String userName, gusName;
    /**
     * Holds the inflated root so a later onCreateView call can hand back the same view instead of
     * inflating and wiring it again.
     */
    private WeakReference<View> mRootView;
    private View view;
    /**
     * Set when CheckUserType returns a non-empty type for the name prefix; passed with threeType
     * to ModifyActivity for email and phone edits.
     */
    private boolean isThree = false;
    private String threeType = "";
    private ImageView hasImforIV;
    private ChangeUserViewBroadcastReceiver mChangeUserViewBroadcastReceiver;
    private TextView mIntegralTv;
    private TextView datVIPTV;
    private ImageView vipImage;
    private RelativeLayout depositeImage;
    private TextView mYuanTv;
    private Handler mHandler;

    /**
     * Holds only a weak reference to the fragment, so a queued message doesn't keep it alive; a
     * message that arrives after the fragment is collected is dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<UserFragment> mWeekReference;

        public MyHandler(UserFragment userFragment) {
            mWeekReference = new WeakReference<UserFragment>(userFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserFragment userFragment = mWeekReference.get();
            if (userFragment != null) {
                // what 1 refreshes points and what 2 refreshes balance and, if the cached expiry
                // is later than now, the membership end date; the text always comes from
                // MyApplication's cache, not from the message.
                if (msg.what == 1) {
                    userFragment.mIntegralTv.setText(MyApplication.getInstance().getIntegral() + "分");
                }
                if (msg.what == 2) {
                    userFragment.mYuanTv.setText(MyApplication.getInstance().getYuan() + "元");
                    if (MyApplication.getInstance().getExpires() > 0 && MyApplication.getInstance().getExpires() > System.currentTimeMillis()) {
                        userFragment.datVIPTV.setText(Common.parseTime(MyApplication.getInstance().getExpires()) + "到期");
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the layout only when no cached root exists or it has been collected,
        // so init, the handler and the receiver are set up only on that path.
        if (mRootView == null || mRootView.get() == null) {
            view = inflater.inflate(R.layout.fragment_user, null);
            mRootView = new WeakReference<View>(view);
            // Lets xUtils process its injection annotations on this fragment against the new view
            // before init looks up the widgets by id.
            x.view().inject(this, view);
            init();
            // Created after init so that onResume, which runs later, can pass it to GetUserPoints
            // for the asynchronous point and balance updates.
            mHandler = new MyHandler(this);
            // The null check keeps the receiver from being registered twice on the host activity;
            // onDestroy unregisters it.
            if (mChangeUserViewBroadcastReceiver == null) {
                mChangeUserViewBroadcastReceiver = new ChangeUserViewBroadcastReceiver();
                getActivity().registerReceiver(mChangeUserViewBroadcastReceiver, new IntentFilter("com.fenromex.story.mobile.android.main.change"));
            }
        } else {
            // A reused root may still be attached to the container it was added to before, and
            // Android won't add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        return mRootView.get();
    }

    /**
     * 初始化控件
     */
    private void init() {
        logoutTV = (TextView) view.findViewById(R.id.btn_my_logout_fragment);
        logoutTV.setOnClickListener(this);
        emailRL = (RelativeLayout) view.findViewById(R.id.rl_my_email_fragment);
        emailRL.setOnClickListener(this);
        passRL = (RelativeLayout) view.findViewById(R.id.rl_my_pass_fragment);
        passRL.setOnClickListener(this);
        phoneRL = (RelativeLayout) view.findViewById(R.id.rl_my_phone_fragment);
        phoneRL.setOnClickListener(this);
        babyRl = (RelativeLayout) view.findViewById(R.id.rl_my_baby_fragment);
        babyRl.setOnClickListener(this);
        taskRelativeLayout = (RelativeLayout) view.findViewById(R.id.task_list);
        taskRelativeLayout.setOnClickListener(this);
        matchRelativeLayout = (RelativeLayout) view.findViewById(R.id.match_list);
        matchRelativeLayout.setOnClickListener(this);
        bougntProduct = (RelativeLayout) view.findViewById(R.id.bougnt_product);
        bougntProduct.setOnClickListener(this);
        blueRelativeLayout = (RelativeLayout) view.findViewById(R.id.blue_rl);
        blueRelativeLayout.setOnClickListener(this);

        nameTV = (TextView) view.findViewById(R.id.tv_user_fragement_user_name);
        phoneTV = (TextView) view.findViewById(R.id.tv_user_fragement_phone);
        passTV = (TextView) view.findViewById(R.id.tv_user_fragement_pass_state);
        emailTV = (TextView) view.findViewById(R.id.tv_user_fragement_email);
        datVIPTV = (TextView) view.findViewById(R.id.day_vip);
        vipImage = (ImageView) view.findViewById(R.id.vip_iv);
        depositeImage = (RelativeLayout) view.findViewById(R.id.deposite);

        // Opens the membership purchase page in the shared web view activity, passing the page
        // address and title as extras.
        vipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("---");
                Intent intent = new Intent(getActivity(), WebViewForAllActivity.class);
                intent.putExtra("url", MyConstant.COMPANY_SERVER + "membership-list");
                intent.putExtra("title", "购买会员");
                startActivity(intent);
            }
        });

        depositeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DepositionActivity.class);
                startActivity(intent);
            }
        });

        integralRl = (RelativeLayout) view.findViewById(R.id.integral);
        integralRl.setOnClickListener(this);
        mIntegralTv = (TextView) view.findViewById(R.id.tv_user_fragement_baby_integral);
        mYuanTv = (TextView) view.findViewById(R.id.tv_user_fragement_yuan);
        backUp = (RelativeLayout) view.findViewById(R.id.backup);
        backUp.setOnClickListener(this);

        pushRelativeLayout = (RelativeLayout) view.findViewById(R.id.push_information);
        pushRelativeLayout.setOnClickListener(this);
        messageImageView = (ImageView) view.findViewById(R.id.iv_icon_user_push_information);
        hasImforIV = (ImageView) view.findViewById(R.id.no_use_img_expand_push_information);

        // Must run after messageImageView is looked up just above, because it sets that view's
        // background to the red-dot or plain icon.
        changeUserBottomView();
        babyTV = (TextView) view.findViewById(R.id.tv_user_fragement_baby_information);
        //宝宝设置那里显示
        DBManager dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
        // Reads the stored baby rows; only the first row decides the label.
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
        if (arrayList != null && arrayList.size() != 0) {
            BabyInformation babyInformation = (BabyInformation) arrayList.get(0);
            // The label becomes "已设置" only when school year and birth are non-zero and sex is
            // non-empty; otherwise it keeps the text from the layout.
            if (babyInformation.getSchoolYear() != 0 && babyInformation.getBrith() != 0 && babyInformation.getSex() != null && !(babyInformation.getSex().equals(""))) {
                babyTV.setText("已设置");
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration done in onCreateView on the same host activity.
        if (mChangeUserViewBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mChangeUserViewBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login and guest names are re-read on every resume, so changes made in other screens
        // show up when the user returns here.
        userName = SharedPreferenceUtils.getSPInformation(getContext(), "uesrIsLogin", "name");
        gusName = SharedPreferenceUtils.getSPInformation(getContext(), "guestIsLogin", "name");
        String mail = SharedPreferenceUtils.getSPInformation(getContext(), "uesrIsLogin", "mail");
        String phoneIsSet = SharedPreferenceUtils.getSPInformation(getContext(), "uesrIsLogin", "phone");


        // A stored name of "-1" is shown as a red prompt to log in again rather than as a name.
        if (userName.equals("-1")) {
            nameTV.setText("登录异常，请重新登录");
            nameTV.setTextColor(Color.RED);
        } else {
            nameTV.setText(userName);
        }
        LogUtil.e("total:" + MyApplication.getInstance().getIntegral());
        // "-1" in the cached points means they have not been loaded, so a request is started with
        // mHandler; otherwise the cached value is shown at once.
        if ("-1".equals(MyApplication.getInstance().getIntegral())) {
            GetUserPoints.getTotalPoints(getActivity(), mHandler);
        } else {
            mIntegralTv.setText(MyApplication.getInstance().getIntegral() + "分");
        }
        LogUtil.e("yuan:" + MyApplication.getInstance().getYuan());
        if ("-1".equals(MyApplication.getInstance().getYuan())) {
            GetUserPoints.getTotalYuan(getActivity(), mHandler);
        } else {
            mYuanTv.setText(MyApplication.getInstance().getYuan() + "元");
            // The expiry date is shown only when the cached timestamp lies in the future; a past
            // or zero expiry leaves the label unchanged.
            if (MyApplication.getInstance().getExpires() > 0 && MyApplication.getInstance().getExpires() > System.currentTimeMillis()) {
                datVIPTV.setText(Common.parseTime(MyApplication.getInstance().getExpires()) + "到期");
            }
        }
        mark = SharedPreferenceUtils.getSPInformation(getContext(), "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + mark);
        // Guest mode needs both is_set_pass equal to "0" and the login name equal to the stored
        // guest name; it relabels the screen for registration and sets isGust.
        if ("0".equals(mark) && userName.equals(gusName)) {

            passTV.setText("未设置");
            logoutTV.setText("我  要  注  册");
            emailTV.setText("未绑定");
            nameTV.setText("游  客");
            isGust = true;
        } else {
            // Requires a name of at least five characters (the length of "uuubd"); for example,
            // with an eight-character name only its first five characters are passed to
            // CheckUserType.check.
            if (userName.length() > "uuubd".length() - 1) {
                String verName = userName.substring(0, "uuubd".length());
                String userType = CheckUserType.check(getActivity(), verName);
                // An empty result means the prefix is not a known account type; a non-empty one
                // replaces the shown name and hides the password row.
                if (!userType.equals("")) {
                    nameTV.setText(userType);
                    passRL.setVisibility(View.GONE);
                    isThree = true;
                    threeType = userType;
                }

                if (mail != null && !mail.equals("")) {
                    emailTV.setText("已设置");
                }
            }
            // Any non-guest account shows the password as set, offers logout, and marks the phone
            // as bound only when the stored flag is exactly "true".
            passTV.setText("已设置");
            logoutTV.setText("退出当前账号");
            if (phoneIsSet.equals("true")) {
                phoneTV.setText("已绑定");
            }
            isGust = false;
            //判断邮箱
            String noMail = new ServicesConfig().changeServicesUrl(getActivity(), ServicesConfig.NOEMAIL);
            LogUtil.e("noMail:" + noMail);
            LogUtil.e("mail:" + mail);
            if (mail != null && !mail.equals("")) {
                if (noMail.equals("")) {
                    emailTV.setText("未设置");
                } else if (mail.contains(noMail)) {
                    emailTV.setText("未设置");
                } else {
                    emailTV.setText("已设置");
                }
            } else {
                emailTV.setText("未设置");
            }
        }
        // The VIP icon is changed only when roles are stored; with no roles it keeps its previous
        // image.
        String roles = SharedPreferenceUtils.getSPInformation(getActivity(), "uesrIsLogin", "roles", "");
        LogUtil.e("roles:" + roles);
        //改变VIP图标
        if (!TextUtils.isEmpty(roles)) {
            String vip = new ServicesConfig().changeServicesUrl(getActivity(), ServicesConfig.VIP_ROLE);
            boolean isVip = false;
            // Splits the configured VIP roles at commas and tests each piece against the stored
            // roles by substring, stopping at the first hit; for "r1,r2," it tests r1, then r2,
            // then stops once no comma remains.
            if (vip.contains(",")) {
                String tempVip = vip;
                while (tempVip.contains(",")) {
                    String myRole = tempVip.substring(0, tempVip.indexOf(","));
                    tempVip = tempVip.substring(tempVip.indexOf(",") + 1, tempVip.length());
                    if (roles.contains(myRole)) {
                        isVip = true;
                        break;
                    }
                }
            } else {
                if (roles.contains(vip)) {
                    isVip = true;
                }

            }
            LogUtil.e("vip:" + vip);
            // Chooses the icon from the role match only; FLASH_VIEW in the receiver chooses it
            // from the expiry time instead.
            if (isVip) {
                vipImage.setImageResource(R.drawable.image_vip_true);
            } else {
                vipImage.setImageResource(R.drawable.image_vip_false);
            }
        }
    }

    //改变推送信息界面信息
    private void changeUserBottomView() {
        DBManager dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
        // Counts push notices whose state is "new"; none sets the shared flag to "false" and any
        // sets it to "true".
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TablePushInformation.tableName, null, TablePushInformation.NOTICE_STATE + " = ?", new String[]{"new"}, null, null, null);
        if (arrayList == null || arrayList.size() == 0) {
            MyApplication.getInstance().setHavPushInformation("false");
        } else {
            MyApplication.getInstance().setHavPushInformation("true");
        }
        // The icon is picked by reading the flag back from MyApplication, so the value just stored
        // there decides the red dot.
        String havPushInformation = MyApplication.getInstance().getHavPushInformation();
        LogUtil.e(havPushInformation);
        if (havPushInformation.equals("true")) {
            LogUtil.e("更换成有红点的");
            messageImageView.setBackgroundResource(R.drawable.iv_icon_user_push_information_have);
        } else {
            LogUtil.e("更换成没红点的");
            messageImageView.setBackgroundResource(R.drawable.iv_icon_user_push_information);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // 游客进行拦截
        if (isGust) {
            // 跳转到注册
            Intent intent = new Intent(getContext(), RegisterAcitivity.class);
            intent.putExtra("UserFragment", "UserFragment");
            startActivityForResult(intent, REQUESTCODE);
            return;
        }

        if (id == R.id.push_information) {
            Intent intent = new Intent(getContext(), PullListActivity.class);
            startActivity(intent);
        }
        if (id == R.id.blue_rl) {
            Intent intent = new Intent(getContext(), BlueActivity.class);
            startActivity(intent);
        }
        if (id == R.id.task_list) {
            Intent intent = new Intent(getContext(), TaskListActivity.class);
            startActivity(intent);
        }
        if (id == R.id.match_list) {
            Intent intent = new Intent(getContext(), MatchListActivity.class);
            startActivity(intent);
        }
        if (id == R.id.integral) {
            Intent intent = new Intent(getContext(), IntegralActivity.class);
            startActivity(intent);
        }
        // The logout row only opens a confirmation dialog; the actual logout runs in goOut after
        // the user confirms.
        if (id == R.id.btn_my_logout_fragment) {
            logout();
        }
        // Email and phone edits both pass isThree and threeType from onResume so ModifyActivity
        // knows the account type.
        if (id == R.id.rl_my_email_fragment) {
            Intent intent = new Intent(getContext(), ModifyActivity.class);
            intent.putExtra("action", EMAIL_ACTION);
            intent.putExtra("isThree", isThree);
            intent.putExtra("threeType", threeType);
            startActivity(intent);
        }
        if (id == R.id.rl_my_pass_fragment) {
            Intent intent = new Intent(getContext(), ModifyActivity.class);
            if (isGust) {
                intent.putExtra("action", GST_PASS_ACTION);
            } else {
                intent.putExtra("action", PASSA_CTION);
            }
            startActivity(intent);
        }
        if (id == R.id.rl_my_phone_fragment) {
            Intent intent = new Intent(getContext(), ModifyActivity.class);
            intent.putExtra("action", PHONE_ACTION);
            intent.putExtra("isThree", isThree);
            intent.putExtra("threeType", threeType);
            startActivity(intent);
        }
        if (id == R.id.rl_my_baby_fragment) {
            Intent intent = new Intent(getContext(), BabyInformationActivity.class);
            startActivity(intent);
        }
        if (id == R.id.backup) {
            Intent intent = new Intent(getContext(), BackUpActivity.class);
            startActivity(intent);
        }
        if (id == R.id.bougnt_product) {
            Intent intent = new Intent(getContext(), BoughtListActivity.class);
            startActivity(intent);
        }
    }

    //选择退出账号
    private void logout() {
        MyAlertDialog alertDialog = new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), "您确定要退出吗？");
        // Only the confirm button calls goOut; the cancel button does nothing but close the
        // dialog.
        alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goOut();
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    //点击注销那里的方法
    private void goOut() {
        RequestManager requestManager = RequestManager.getInstance(getContext());
        String url = "ss/user/logout";
        Map<String, String> params = new HashMap<String, String>();
        // Sends the server logout with an empty parameter map and request type 3; the local logout
        // steps run on both success and failure, so the user is logged out locally even when the
        // request fails.
        requestManager.requestAsyn(url, 3, params, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // The reply can arrive after the fragment has left its activity; without this
                // check the calls below would have no context to use.
                if (getActivity() == null || getContext() == null) {
                    return;
                }
                new LogOutJs(getActivity()).clear2Logout();
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
                SharedPreferences.Editor se = sharedPreferences.edit();
                // Wipes the whole uesrIsLogin preference file, including name, mail, phone and
                // roles read in onResume.
                se.clear();
                se.commit();
                LogUtil.e(result);
                LogUtil.e("去登录界面");
                startActivity(new Intent(getContext(), LoginActivity.class));
                getActivity().finish();
                // Runs after the clear above so the isLogin flag written by setSP isn't erased; in
                // the other order the file would end up empty.
                setSP();
                //更新初始化信息
                MyApplication.getInstance().clearAll();
                //关闭系统
                getContext().sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys", "stop"));
                //关闭数据库
                DBManager mDBManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));
                // Only the success path closes the database; the failure path skips this step.
                mDBManager.closeDB();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                if (getActivity() == null || getContext() == null) {
                    return;
                }
                new LogOutJs(getActivity()).clear2Logout();
                // The clear is wrapped in a try here so that an exception still lets the user
                // reach the login screen and the other steps run.
                try {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
                    SharedPreferences.Editor se = sharedPreferences.edit();
                    se.clear();
                    se.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("注销重要异常 清空SP");
                }
                LogUtil.e("去登录界面");
                startActivity(new Intent(getContext(), LoginActivity.class));
                getActivity().finish();
                // Writes isLogin "0" into the just-cleared file, as on the success path.
                setSP();
                LogUtil.e(errorMsg);
                //更新初始化信息
                MyApplication.getInstance().clearAll();
                //关闭系统
                getContext().sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys", "stop"));
            }
        });
    }

    /**
     * 退出登录
     */
    private void setSP() {
        // Leaves an explicit logged-out flag in uesrIsLogin after the file has been cleared.
        SharedPreferences userSP = getContext().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = userSP.edit();
        se.putString("isLogin", "0");
        se.commit();
    }

    /**
     * Request code used when the guest check in onClick starts registration for a result.
     */
    public static final int REQUESTCODE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    //广播方法封装
    private class ChangeUserViewBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing flag reads as -1, which matches none of this fragment's own flag
            // constants.
            int flag = intent.getIntExtra("flag", -1);
            LogUtil.e("接受到更换用户界面通知");
            if (flag == MainActivity.CHANGE_MAIN_USER_VIEW) {
                LogUtil.e("准备更换");
                changeUserBottomView();
            }
            if (flag == USER_FRAGMENT_VIEW) {
                //立刻更换宝宝设置已设置
                babyTV.setText("已设置");
            }
            // Logs out straight away without the confirmation dialog that the logout row shows.
            if (flag == USER_GO_OUT) {
                goOut();
            }
            if (flag == FLASH_VIEW) {
                mYuanTv.setText(MyApplication.getInstance().getYuan() + "元");
                mIntegralTv.setText(MyApplication.getInstance().getIntegral() + "分");
                // Unlike onResume, this refresh sets the VIP icon from the expiry time alone: a
                // future expiry shows the true badge and date, otherwise the false badge.
                if (MyApplication.getInstance().getExpires() > System.currentTimeMillis()) {
                    datVIPTV.setText(Common.parseTime(MyApplication.getInstance().getExpires()) + "到期");
                    vipImage.setImageResource(R.drawable.image_vip_true);
                } else
                    vipImage.setImageResource(R.drawable.image_vip_false);
            }
        }
    }


}
