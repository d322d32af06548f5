/*
 * Serves as a hub screen whose buttons open the story, reference, recording and publishing
 * activities, or confirmation dialogs that lead to them. onCreateView keeps the root view through
 * a weak reference, builds a fresh MyHandler and DBManager, and then init looks up every button
 * and routes its click to onClick. The story_home button takes the longest path: a network check,
 * a guest-login check in shared preferences, then a read of the local baby-information table. If
 * no profile is recorded locally, checkNid asks the server. Its callback either posts dialog
 * messages to MyHandler, writes the server profile into that table and opens
 * SprofileManagerActivity, or opens StoryHomeActivity. The babyInformation field, set in onClick,
 * tells the callback whether to insert a new row or update the one already loaded.
 */
package com.fenromex.story.mobile.android.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PublishLocalActivity;
import com.fenromex.story.mobile.android.activity.ReferenceListActivity;
import com.fenromex.story.mobile.android.activity.RegisterAcitivity;
import com.fenromex.story.mobile.android.activity.SearchReferenceActivity;
import com.fenromex.story.mobile.android.activity.SingleRecordActivity;
import com.fenromex.story.mobile.android.activity.SprofileManagerActivity;
import com.fenromex.story.mobile.android.activity.StoryHomeActivity;
import com.fenromex.story.mobile.android.activity.StoryListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.activity.WriteStoryActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * create页面的fragment
 */

public class CreateFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared by several click branches and by the OK listener of the text-record dialog; other
     * branches declare a local Intent that shadows it.
     */
    Intent intent;
    private MyButton storyHome;
    private Button recommendBtn;
    private Button guideTextBtn;
    private Button collectionBtn;
    private Button singleRecordBtn;
    private Button textRecordBtn;
    private Button followRecordBtn;
    private Button allStroy;
    private Button upLoadRecordBtn;
    private Button storyText;
    private Button storyRecorde;
    private Button writeStory;
    private Button referrenceBtn;
    private Button referrenceSearchBtn;
    /**
     * Assigned only when the layout is inflated, and init reads buttons from it, so on the reuse
     * path it still refers to the view inflated earlier.
     */
    private View view;
    /**
     * Lets a later onCreateView on the same instance return the existing view instead of inflating
     * again; the strong view field keeps the referent alive.
     */
    private WeakReference<View> mRootView;
    private DBManager dbManager;
    private MyHandler mHandler;

    boolean readyFlag = true;
    /**
     * First row of the baby-information table, loaded in onClick; null means no row was found, and
     * checkNid then inserts instead of updating.
     */
    BabyInformation babyInformation = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path: a View can have only one parent, so it is detached from the old container
        // before being returned for re-attachment.
        if (mRootView != null && mRootView.get() != null) {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        } else {
            // Inflated with a null root, so it is not attached here; the fragment manager attaches
            // the returned view.
            view = inflater.inflate(R.layout.fragment_create, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(this, view);
        }
        // Recreated on every call so that it weakly references the current activity; it binds to
        // the main looper because onCreateView runs on the main thread.
        mHandler = new MyHandler(getActivity());
        dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
        // Runs on both paths; setOnClickListener replaces any earlier listener, so buttons never
        // gain a second handler.
        init();
        return mRootView.get();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Looks up all 14 buttons and makes this fragment their single click listener. Each id must
     * exist in fragment_create, and story_home must be a MyButton, or the cast or the listener
     * call fails.
     */
    private void init() {
        storyHome = (MyButton) view.findViewById(R.id.story_home);
        storyHome.setOnClickListener(this);
        guideTextBtn = (Button) view.findViewById(R.id.btn_create_fragment_reference_text);
        guideTextBtn.setOnClickListener(this);
        recommendBtn = (Button) view.findViewById(R.id.btn_create_fragment_my_story_reference);
        recommendBtn.setOnClickListener(this);
        collectionBtn = (Button) view.findViewById(R.id.btn_create_fragment_reference_text_reference);
        collectionBtn.setOnClickListener(this);
        singleRecordBtn = (Button) view.findViewById(R.id.btn_create_fragment_create_single_record);
        singleRecordBtn.setOnClickListener(this);
        textRecordBtn = (Button) view.findViewById(R.id.btn_create_fragment_create_text_record);
        textRecordBtn.setOnClickListener(this);
        followRecordBtn = (Button) view.findViewById(R.id.btn_create_fragment_create_follow_record);
        followRecordBtn.setOnClickListener(this);
        upLoadRecordBtn = (Button) view.findViewById(R.id.btn_create_fragment_publish_local_story);
        upLoadRecordBtn.setOnClickListener(this);
        storyText = (Button) view.findViewById(R.id.btn_create_fragment_story_text);
        storyText.setOnClickListener(this);
        storyRecorde = (Button) view.findViewById(R.id.btn_create_fragment_story_record);
        storyRecorde.setOnClickListener(this);
        allStroy = (Button) view.findViewById(R.id.btn_create_fragment_my_story);
        allStroy.setOnClickListener(this);
        writeStory = (Button) view.findViewById(R.id.btn_create_fragment_write);
        writeStory.setOnClickListener(this);
        referrenceBtn = (Button) view.findViewById(R.id.btn_create_fragment_story_text_reference);
        referrenceBtn.setOnClickListener(this);
        referrenceSearchBtn = (Button) view.findViewById(R.id.btn_create_fragment_story_record_reference);
        referrenceSearchBtn.setOnClickListener(this);
    }

    /**
     * Static, holding the activity only weakly, so queued messages keep neither the fragment nor
     * the activity alive. It handles two codes that checkNid sends: 0 and 1.
     */
    private static class MyHandler extends Handler {
        WeakReference<FragmentActivity> mWeekReference;

        public MyHandler(FragmentActivity loginActivity) {
            mWeekReference = new WeakReference<>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has been collected, the message is dropped without showing anything.
            final FragmentActivity fragmentActivity = mWeekReference.get();
            if (fragmentActivity != null) {
                int what = msg.what;
                // Code 0 means the profile is still waiting for review; the dialog's single button
                // only dismisses it.
                if (what == 0) {
                    String text = fragmentActivity.getString(R.string.story_home_wait_review);
                    new MyAlertDialog(fragmentActivity, fragmentActivity.getString(R.string.my_alert_dialog_prompt), text)
                            .setAlertDialog(fragmentActivity.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
                // 被拒绝审核
                if (what == 1) {
                    // Code 1 carries the server's message string in obj. Confirming opens
                    // StoryHomeActivity with create set to false.
                    String text = (String) msg .obj;
                    new MyAlertDialog(fragmentActivity, fragmentActivity.getString(R.string.my_alert_dialog_prompt), text)
                            .setAlertDialog(fragmentActivity.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(fragmentActivity, StoryHomeActivity.class);
                                    intent.putExtra("create",false);
                                    fragmentActivity.startActivity(intent);
                                }
                            }).create().show();
                }
            }
        }
    }

    /**
     * Fetches the user's profile asynchronously and acts on the first node. The dialogs go through
     * mHandler, so they appear on the main thread whatever thread runs the callback.
     */
    private void checkNid() {
        //  检查是否有nid
        RequestManager requestManager = RequestManager.getInstance(getActivity());
        requestManager.requestAsyn("getprofile", 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                    // An empty nodes array means the server has no profile, so the user is sent to
                    // StoryHomeActivity.
                    if (jsonArray.length() > 0) {
                        // Only the first node is examined; any others are ignored.
                        JSONObject jsonObject2 = jsonArray.getJSONObject(0);
                        JSONObject jsonObject1 = jsonObject2.getJSONObject("node");
                        String reviewed = jsonObject1.getString("reviewed");
                        // A missing reviewed, state, nid, content_rid or message key throws
                        // JSONException, which lands in the catch below, so nothing is shown to
                        // the user.
                        if (reviewed.equals("0")) {
                            mHandler.sendEmptyMessage(0);
                        } else {
                            if( jsonObject1.getString("state").equals("Published")){  // 如果是已经审核状态
                                String id = jsonObject1.getString("nid");
                                String content_rid = jsonObject1.getString("content_rid");
                                // Rebuilds the database manager if it is missing before writing
                                // the profile.
                                if (dbManager == null) {
                                    dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
                                }
                                // Used only by the update branch; the insert branch copies the
                                // same three values into a BabyInformation object instead.
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("user_sprofile_nid", id);
                                contentValues.put("user_sprofile_rid", content_rid);
                                contentValues.put("user_sprofile_state", 1);

                                // The field is non-null only when onClick found a row whose state
                                // was 0 or lower. That row is updated by its ID; otherwise a new
                                // row is inserted. The local babyInformation here shadows the
                                // field.
                                if (CreateFragment.this.babyInformation == null) {
                                    BabyInformation babyInformation = new BabyInformation();
                                    // nid must be a decimal integer string for parseInt.
                                    babyInformation.setSprofileNid(Integer.parseInt(id));
                                    babyInformation.setSprofileRid(content_rid);
                                    babyInformation.setSprofileState(1);
                                    dbManager.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, babyInformation);
                                } else {
                                    LogUtil.e("babyInformation.getId():" + babyInformation.getId());
                                    // The state becomes 1, so the next story_home click finds a
                                    // state above 0 and opens SprofileManagerActivity without
                                    // asking the server.
                                    dbManager.update(DBHelper.DB_USER_BABY_INFORMATION, contentValues, DBHelper.ID + " = ?", new String[]{"" + babyInformation.getId()});
                                }
                                Intent intent = new Intent(getContext(), SprofileManagerActivity.class);
                                startActivity(intent);
                            } else {
                                // Neither reviewed as "0" nor Published: the server's message is
                                // passed to the handler as code 1 so it can show it with an OK
                                // that leads to StoryHomeActivity.
                                String message= jsonObject1.getString("message");
                                Message msg= new Message();
                                msg.obj= message;
                                msg.what= 1;
                                mHandler.sendMessage(msg);
                            }
                        }

                    } else {
                        Intent intent = new Intent(getContext(), StoryHomeActivity.class);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    // A parse failure is only printed; no dialog or navigation follows.
                    e.printStackTrace();
                }
            }

            // A failed request is only logged, so the click has no visible effect.
            @Override
            public void onReqFailed(String errorMsg) {
            /* 加载数据失败 */
                LogUtil.e("超时");
            }
        });
    }

    /**
     * Every id is checked in a separate if rather than else-if; because the ids are distinct, at
     * most one branch runs per click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.story_home) {//宝宝档案
            // Without a network the user gets a toast and nothing else happens, so checkNid is
            // never reached offline.
            if(!NetRequestTool.isNetworkAvailable(getActivity())){
                CustomToast.showToast(getActivity(),R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                return;
            }
            // Treated as still a guest when the guest is_set_pass value is "0" and the stored user
            // name equals the guest name; the user is then sent to register, with request code 1.
            String guestLogin=SharedPreferenceUtils.getSPInformation(getActivity(), "guestIsLogin", "is_set_pass");
            LogUtil.e("UserFrament" + guestLogin);
            if ("0".equals(guestLogin) && SharedPreferenceUtils.getSPInformation(getActivity(), "uesrIsLogin", "name")
                    .equals(SharedPreferenceUtils.getSPInformation(getActivity(), "guestIsLogin", "name"))) {//还是游客登录
                Intent intent = new Intent(getActivity(), RegisterAcitivity.class);
                intent.putExtra("UserFragment", "UserFragment");
                startActivityForResult(intent, 1);

            } else {//已经登陆实名账号（判断用户是否有往档案）
                // A new manager is built on every click, replacing the one made in onCreateView.
                dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
                //获取数据库表中的信息。
                ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
                LogUtil.e("arraylist size:" + arrayList.size());
                if (arrayList.size() == 0) {//不存在
                    checkNid();
                } else { //存在
                    // Stored in the field so that checkNid, if called below, updates this row
                    // instead of inserting.
                    babyInformation = (BabyInformation) arrayList.get(0);
                    // A state above 0 means a profile was recorded locally, and the server is
                    // skipped. With a state of 0 or lower, checkNid asks the server.
                    if (babyInformation.getSprofileState() > 0) {//说明用户创建过档案
                        Intent intent = new Intent(getContext(), SprofileManagerActivity.class);
                        startActivity(intent);
                    } else {
                        checkNid();
                    }
                }
            }
        }

        //参考故事
        if (id == R.id.btn_create_fragment_reference_text) {
            intent = new Intent(getContext(), StoryListActivity.class);
            intent.putExtra("title", "guidetext");
            startActivity(intent);
        }
        //参考推荐
        if(id==R.id.btn_create_fragment_my_story_reference){
            Intent intent=new Intent(getContext(),WebViewForAllActivity.class);
            // This button and the browse button below open the same web activity and differ only
            // in the title extra.
            intent.putExtra("title","参考推荐");
            startActivity(intent);
        }

        // 参考收藏
        if (id == R.id.btn_create_fragment_reference_text_reference) {
            intent = new Intent(getContext(), ReferenceListActivity.class);
            intent.putExtra("title", "reference_collection");
            startActivity(intent);
        }

        //参考浏览
        if(id==R.id.btn_create_fragment_story_text_reference){
            Intent intent=new Intent(getContext(),WebViewForAllActivity.class);
            intent.putExtra("title","参考浏览");
            startActivity(intent);
        }


        //参考搜索
        if(id==R.id.btn_create_fragment_story_record_reference){
            Intent intent=new Intent(getContext(),SearchReferenceActivity.class);
            intent.putExtra("title","参考搜索");
            startActivity(intent);
        }

        //开始写故事
        if(id==R.id.btn_create_fragment_write){
            // The only destination opened without any extras.
            startActivity(new Intent(getContext(), WriteStoryActivity.class));
        }

        //单文件录音
        if (id == R.id.btn_create_fragment_create_single_record) {
            // The single-record and publish-local buttons both pass input set to "create" to their
            // activities.
            Intent intent = new Intent(getContext(), SingleRecordActivity.class);
            intent.putExtra("input", "create");
            startActivity(intent);
        }
        //创作转换文本故事
        if (id == R.id.btn_create_fragment_create_text_record) {
            // Asks for confirmation first. Cancel does nothing; OK opens the same list as the
            // text-story button further down, with title set to "text".
            new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), R.string.create_fragment_text_record_prompt)
                    .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, getString(R.string.my_alert_dialog_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent = new Intent(getContext(), StoryListActivity.class);
                                    intent.putExtra("title", "text");
                                    startActivity(intent);
                                }
                            }).create().show();
        }

        //开始跟读用户录音
        if (id == R.id.btn_create_fragment_create_follow_record) {
            // Confirming sends a broadcast instead of starting an activity. Switching the screen
            // is left to whatever receiver listens for that action, using the flag, page and item
            // extras.
            new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), R.string.create_fragment_follow_record_prompt)
                    .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, getString(R.string.my_alert_dialog_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 通知主界面切换页面
                                    getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.android.main.change")
                                            .putExtra("flag", MainActivity.CHANGE_MAIN_VIEW).putExtra("page", 2).putExtra("item", 1));
                                }
                            }).create().show();
        }

        // 全部故事
        if (id == R.id.btn_create_fragment_my_story) {//我的原创
            // The story-list buttons share StoryListActivity and differ only in title: "all",
            // "text" or "record".
            intent = new Intent(getContext(), StoryListActivity.class);
            intent.putExtra("title", "all");
            startActivity(intent);
        }

        //文本故事
        if (id == R.id.btn_create_fragment_story_text) {//我的文本
            intent = new Intent(getContext(), StoryListActivity.class);
            intent.putExtra("title", "text");
            startActivity(intent);
        }

        //录音故事
        if (id == R.id.btn_create_fragment_story_record) {//我的语音
            intent = new Intent(getContext(), StoryListActivity.class);
            intent.putExtra("title", "record");
            startActivity(intent);
        }

        //上传本地录音故事
        if (id == R.id.btn_create_fragment_publish_local_story) {//发布
            Intent intent = new Intent(getContext(), PublishLocalActivity.class);
            intent.putExtra("input", "create");
            startActivity(intent);
        }
    }
}
