/*
 * Builds and drives a full-width action sheet, anchored to the bottom of the screen, for the story
 * a MediaPlayerManager currently holds. The Builder first looks up that story's row in the local
 * story table in setMediaPlayerManager and keeps it in storyInformation, along with its liked flag
 * and nid. create then inflates the layout, sets each button's look from that row and the player's
 * story, and wires the click handlers; show displays the result. Most handlers only show a toast
 * when no row was loaded. Otherwise they open another activity, change liked, favourite or
 * download state in the database and by broadcast, or start decoding, and then dismiss the sheet.
 * Calls must go setMediaPlayerManager, create, show in that order: create reads the loaded row and
 * the manager, and show uses the dialog that create builds.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.CommentActivity;
import com.fenromex.story.mobile.android.activity.ComplaintActivity;
import com.fenromex.story.mobile.android.activity.LockReceiver;
import com.fenromex.story.mobile.android.activity.LockScreenActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.activity.RepeatRecordActivity;
import com.fenromex.story.mobile.android.activity.SleepModeActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.biz.LikedHandler;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.ChildModelService;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MP3ToPCMUtil;
import com.fenromex.story.mobile.android.util.PaymentBuyProduct;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.util.List;

/**
 * Adds no behaviour of its own to Dialog; each constructor passes straight through, and all
 * content and handlers come from Builder.
 */
public class MoreDialog extends Dialog {

    public MoreDialog(Context context) {
        super(context);
    }

    public MoreDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Protected, so outside this package only subclasses can use the cancel-listener form; Builder
     * itself uses the themed constructor.
     */
    protected MoreDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Holds the state that every click handler of a sheet shares: the loaded row, the database
     * handle, the liked flag and the button references that asynchronous callbacks update later.
     * Each create call makes a new dialog, and mMoreDialog always refers to the latest one.
     */
    public static class Builder {
        /**
         * Row from the story table whose story_url equals the player's current story. It stays
         * null when the player had no story, and every story-dependent handler checks for that
         * before acting.
         */
        private StoryInformation storyInformation;
        /**
         * Opened lazily: setMediaPlayerManager and several handlers create it on first need, using
         * the database name from DBHelper, and later steps reuse it.
         */
        private DBManager dbManager;
        private Context context;
        /**
         * Same view as the like button found in create; the asynchronous like callbacks change its
         * icon through this field.
         */
        private MyButton likedBtn;
        /**
         * Server id of the loaded story, sent as a string to the like and unlike requests; it
         * stays 0 if no row was loaded.
         */
        private int nid;
        private MyButton nightBtn;
        private MediaPlayerManager mMediaPlayerManager;
        MoreDialog mMoreDialog;
        private PlayerActivity.BaseOnClickListeren mBaseOnClickListeren;
        private MyButton favouriteBtn;
        /**
         * Handed to each MP3ToPCMUtil that the two decode buttons start.
         */
        private Handler mHandler;

        /**
         * Only stores its arguments; no story is loaded until setMediaPlayerManager is called.
         */
        public Builder(Context context, PlayerActivity.BaseOnClickListeren listeren, Handler handler) {
            this.context = context;
            this.mBaseOnClickListeren = listeren;
            this.mHandler = handler;
        }

        /**
         * Looks up the player's current story in the local story table by its URL, and caches the
         * row, its liked flag and its nid for create. A null manager is stored as is and loads
         * nothing, but create later dereferences the manager, so a non-null one must be set before
         * create. When the manager holds no story, a toast is shown and storyInformation keeps the
         * value it had, which is null on a fresh Builder.
         */
        public void setMediaPlayerManager(MediaPlayerManager mMediaPlayerManager) {
            // The database is opened even when the manager is null, so later handlers find it
            // ready.
            if (dbManager == null) {
                dbManager = new DBManager(context, DBHelper.getDBName(context));
            }
            this.mMediaPlayerManager = mMediaPlayerManager;
            if (null != mMediaPlayerManager) {
                if (null != mMediaPlayerManager && mMediaPlayerManager.getStoryInformation() != null) {

                    LogUtil.e("mMediaPlayerManager:" + mMediaPlayerManager.getStoryInformation().getStoryName());

                    // Precondition: the story must already be stored under this URL, because the
                    // first matching row is taken with get(0), which throws
                    // IndexOutOfBoundsException on an empty result.
                    List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{mMediaPlayerManager.getStoryInformation().getStoryUrl()}, null, null, null);
                    storyInformation = (StoryInformation) list.get(0);
                    LogUtil.e("storyInformation" + storyInformation.getStoryName());
                    // Only the exact string TRUE raises isLiked. Any other value, including null,
                    // leaves the flag as it was, which is false on a fresh Builder.
                    if ("TRUE".equals(storyInformation.getStoryLikedState())) {
                        isLiked = true;
                        LogUtil.e("点赞状态:" + storyInformation.getStoryLikedState());
                    }
                    nid = storyInformation.getStoryNid();
                } else {
                    // Shown when a manager exists but holds no story; no row is loaded, so the
                    // story buttons will show the same toast.
                    CustomToast.showToast(context, R.string.more_dialog_toast);
                }

            }
        }

        /**
         * Both are filled in only when the child-mode confirmation is accepted. activeManager and
         * lock read them, so those two can only run after that point.
         */
        private ComponentName mComponentName;
        private DevicePolicyManager mDevicePolicyManager;

        /**
         * Opens the system screen that asks the user to make mComponentName a device
         * administrator, with a short explanation line. startActivity returns at once, so nothing
         * is locked on this path; the lock happens only on a later press, once isAdminActive
         * reports true.
         */
        private void activeManager() {
            //使用隐式意图调用系统方法来激活指定的设备管理器
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "一键锁屏");
            context.startActivity(intent);
        }

        /**
         * Builds the sheet from the state set earlier and returns it without showing it. Button
         * looks depend on storyInformation, isLiked and the player's story at the moment of this
         * call. Later changes show only through the handlers' own icon updates.
         */
        public MoreDialog create() {
            mMoreDialog = new MoreDialog(context, R.style.Theme_Light_NoTitle_Dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_more_player_activity, null);
            mMoreDialog.setCancelable(true);
            mMoreDialog.setCanceledOnTouchOutside(true);
            Window win = mMoreDialog.getWindow();
            // Clears the decor view's padding so the MATCH_PARENT width reaches the screen edges.
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度 
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度   
            win.setAttributes(lp);
            win.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置   
            win.setWindowAnimations(R.style.Animation_Bottom_Rising); //添加动画  
            mMoreDialog.setContentView(layout);

            Button complaintBtn = (Button) layout.findViewById(R.id.btn_dialog_complaint);
            complaintBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Most handlers below use this same guard. Without a loaded row there is
                    // nothing to act on, so only a toast appears and the sheet stays open for
                    // another choice.
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        Intent intent = new Intent(context, ComplaintActivity.class);
                        // The whole row travels as an extra, so StoryInformation has to be
                        // Serializable or Parcelable for putExtra to accept it.
                        intent.putExtra("storyInformation", storyInformation);
                        context.startActivity(intent);
                        mMoreDialog.dismiss();
                    }
                }
            });

            layout.findViewById(R.id.btn_playeractivity_goback).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMoreDialog.dismiss();
                        }
                    });

            Button planBtn = (Button) layout.findViewById(R.id.fragment_planfavorite_list_plan);
            planBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        // Hands the story to the date-time picker, with a null second argument,
                        // and shows the picker at once. The sheet closes right away, not when the
                        // picker finishes.
                        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation);
                        dateTimePicKDialog.dateTimePicKDialog();
                        mMoreDialog.dismiss();
                    }
                }
            });

            Button detailBtn = (Button) layout.findViewById(R.id.detail);
            detailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        Intent intent = new Intent(context, AllDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        // The row goes under the key myStory, and the action value listened goes
                        // to AllDetailsActivity alongside it.
                        bundle.putSerializable("myStory", storyInformation);
                        bundle.putString("action", "listened");
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        mMoreDialog.dismiss();
                    }
                }
            });

            final MyButton downloadBtn = (MyButton) layout.findViewById(R.id.fragment_planfavorite_list_download);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (storyInformation == null) {
                        CustomToast.showToast(context,
                                R.string.more_dialog_toast);
                    } else {

                        if (dbManager == null) {
                            dbManager = new DBManager(context,
                                    DBHelper.getDBName(context));
                        }

                        // 如果有productId ,则增加一个付款环节，如果用户非会员角色
                        if (storyInformation.getStoryProductID() == null
                                || storyInformation.getStoryProductID()
                                .equals("")) {
                            // A story with a null or empty product id is treated as free. Its URL
                            // and name go to CallService2DownLoad together with the open database,
                            // and the sheet closes.
                            new CallService2DownLoad(context, dbManager)
                                    .parseStoryUrlDownload(
                                            storyInformation.getStoryUrl(),
                                            storyInformation.getStoryName());
                            mMoreDialog.dismiss();
                        } else {
                            // 购买
                            mMoreDialog.dismiss();
                            // A roles value other than -1 is treated as a member. Members buy
                            // straight away through PaymentBuyProduct with the members_pay type,
                            // with no confirmation. A value of -1 gets a confirmation dialog and
                            // then PaymentActivity. The sheet is already dismissed at this point,
                            // so the confirmation appears on its own.
                            if (!SharedPreferenceUtils
                                    .getSPInformation(context,
                                            "uesrIsLogin",
                                            "roles")
                                    .equals("-1")) {

                                // The success toast is shown before buy is called, so it does not
                                // depend on the purchase result.
                                CustomToast.showToast(context, "会员支付成功");
                                new PaymentBuyProduct(context).buy("" + storyInformation.getStoryNid(), "members_pay", storyInformation.getStoryProductID(), storyInformation.getStoryRandomID(), storyInformation.getStoryUrl());
                            } else {
                                new MyAlertDialog(
                                        context,
                                        context.getString(R.string.my_alert_dialog_prompt),
                                        "确定要购买吗？")
                                        .setAlertDialog(
                                                context.getString(R.string.my_alert_dialog_sure),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Carries the product id, product random id, story
                                                        // random id, the story nid as a string, and the
                                                        // story URL under the key buy.
                                                        Intent intent = new Intent(
                                                                context,
                                                                PaymentActivity.class);
                                                        intent.putExtra(
                                                                "product_id",
                                                                storyInformation.getStoryProductID());
                                                        intent.putExtra(
                                                                "product_random_id",
                                                                storyInformation
                                                                        .getStoryProductRandomID());
                                                        intent.putExtra("random_id",
                                                                storyInformation
                                                                        .getStoryRandomID());
                                                        intent.putExtra("story_id", ""
                                                                + storyInformation.getStoryNid());
                                                        intent.putExtra(
                                                                "buy",
                                                                storyInformation
                                                                        .getStoryUrl());
                                                        dialog.dismiss();
                                                        context.startActivity(intent);
                                                    }
                                                },
                                                context.getString(R.string.btn_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .create().show();

                            }

                        }

                    }
                }
            });

            // The download button's label and state are set once, here, from the row loaded before
            // create. With no row, the button keeps the layout's defaults.
            if (storyInformation != null) {
                // A non-empty product id marks a paid story, so the label becomes the buy text.
                if (storyInformation.getStoryProductID() != null && !storyInformation.getStoryProductID().equals("")) {
                    downloadBtn.setText("购买");
                }
                // Only the exact state DOWNLOAD_DOWNLADED counts as downloaded: the button then
                // shows the downloaded icon, greys out and cannot be clicked. Every other state,
                // including null, keeps the button clickable with black text.
                if ((storyInformation.getStoryDownloadState() != null) && storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                    downloadBtn.setTopBack(R.drawable.btn_download_true_more, "已下载");
                    downloadBtn.setClickable(false);
                    downloadBtn.setTextColor(context.getResources()
                            .getColor(R.color.have_download_or_have_buy));
                } else {
                    downloadBtn.setClickable(true);
                    downloadBtn.setTextColor(Color.parseColor("#000000"));
                    downloadBtn.setTopBack(R.drawable.btn_download_false_more, "未下载");
                }
            }

            // This button starts SleepModeActivity and passes nothing from the story, yet it still
            // needs a loaded row.
            Button sharedBtn = (Button) layout.findViewById(R.id.btn_playeractivity_share);
            sharedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        context.startActivity(new Intent(context, SleepModeActivity.class));
                        mMoreDialog.dismiss();
                    }
                }
            });

            Button commentBtn = (Button) layout.findViewById(R.id.btn_playeractivity_comment);
            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        Intent intent = new Intent(context, CommentActivity.class);
                        // The row goes under myStory, the same key the details screen receives.
                        intent.putExtra("myStory", storyInformation);
                        context.startActivity(intent);
                        mMoreDialog.dismiss();
                    }
                }
            });

            // Unlike the other story buttons, this one needs no loaded row. Its confirmation
            // offers two choices. The first locks the screen at once if the app is already a
            // device administrator, and otherwise asks to become one. The second opens the system
            // security settings.
            layout.findViewById(R.id.btn_playeractivity_child_model).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MyAlertDialog(
                            context,
                            context.getString(R.string.my_alert_dialog_prompt),
                            "此功能需要您设置锁屏，是否需要去设置？")
                            .setAlertDialog(
                                    "已经设置好了",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            //获取系统设备管理员,进行一键锁屏
                                            mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                            //创建代表手机最高权限管理者的一个组件
                                            mComponentName = new ComponentName(context, LockReceiver.class);
                                            // DevicePolicyManager.lockNow throws SecurityException
                                            // unless the component is an active admin, so lock is
                                            // called only after this check passes.
                                            if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                                                lock();
                                                LogUtil.e("准备启动服务");
                                            } else {
                                                activeManager();
                                            }
                                        }
                                    },
                                    "去设置",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Only opens the system security settings; nothing is
                                            // locked on this path.
                                            context.startActivity(new Intent(
                                                    android.provider.Settings.ACTION_SECURITY_SETTINGS));
                                        }
                                    })
                            .create().show();

                }
            });

            Button repeatBtn = (Button) layout.findViewById(R.id.repeat);
            repeatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Download state decides the outcome. Empty or DOWNLOAD_DELETE asks the user
                    // to download first. DOWNLOAD_DOWNLOADING or DOWNLOAD_WAITE asks them to wait.
                    // Any other value, not only DOWNLOAD_DOWNLADED, falls through to the recording
                    // check.
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        LogUtil.e(storyInformation.getStoryUrl() + "下载状态：" + storyInformation.getStoryDownloadState());

                        if (TextUtils.isEmpty(storyInformation.getStoryDownloadState()))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DELETE"))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLOADING")
                                || storyInformation.getStoryDownloadState().equals("DOWNLOAD_WAITE")) {
                            CustomToast.showToast(context, "故事正在下载,请稍等");
                        } else {
                            // A non-empty source story nid blocks repeat recording with its own
                            // message; only stories without one open RepeatRecordActivity.
                            if (storyInformation.getSourceStoryNid() == null || storyInformation.getSourceStoryNid().equals("")) {
                                Intent intent = new Intent(context, RepeatRecordActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("myStory", storyInformation);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                mMoreDialog.dismiss();
                            } else {
                                CustomToast.showToast(context, R.string.story_guide_can_not_repeat);
                            }

                        }
                    }

                }
            });

            final MyButton myLikedBtn = (MyButton) layout.findViewById(R.id.btn_playeractivity_like);
            myLikedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        // isLiked picks the request: a story not yet liked sends selectLiked, a
                        // liked one sends cancel, both with nid as a string. On success, the row's
                        // story_liked_state becomes TRUE or DEL, the icon and the flag flip, and a
                        // FLAG_LIKED broadcast goes out. On failure, only a toast appears and
                        // nothing changes.
                        if (!isLiked) {
                            new LikedHandler(context).selectLiked("" + nid, new RequestManager.ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    if (dbManager == null) {
                                        dbManager = new DBManager(context, DBHelper.getDBName(context));
                                    }
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("story_liked_state", "TRUE");
                                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ? ", new String[]{storyInformation.getStoryUrl()});
                                    // Uses the likedBtn field, which holds the same view as
                                    // myLikedBtn once create has run past its assignment.
                                    likedBtn.setTopBack(R.drawable.btn_like_true, "点赞");
                                    isLiked = true;
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_LIKED));
                                    CustomToast.showToast(context, context.getString(R.string.like_ok));
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    CustomToast.showToast(context, context.getString(R.string.like_error));
                                }
                            });
                        } else {
                            new LikedHandler(context).cancel("" + nid, new RequestManager.ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    if (dbManager == null) {
                                        dbManager = new DBManager(context, DBHelper.getDBName(context));
                                    }
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("story_liked_state", "DEL");
                                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ? ", new String[]{storyInformation.getStoryUrl()});
                                    likedBtn.setTopBack(R.drawable.btn_like_false, "点赞");
                                    isLiked = false;
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_LIKED));
                                    CustomToast.showToast(context, context.getString(R.string.like_cancel));
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    CustomToast.showToast(context, context.getString(R.string.like_cancel_error));
                                }
                            });
                        }
                        // The sheet closes as soon as the request is sent, before its result
                        // arrives; the callbacks still update the field and the button afterwards.
                        mMoreDialog.dismiss();
                    }
                }
            });
            // Must be set before any like callback runs, since both callbacks change the icon
            // through this field.
            likedBtn = myLikedBtn;
            // Only the liked icon is applied here; a story that is not liked keeps the layout's
            // default image.
            if (isLiked) {
                likedBtn.setTopBack(R.drawable.btn_like_true, "点赞");
            }
            // With no loaded row, the favourite button keeps the layout's look; a null favourite
            // state counts as not favourite.
            this.favouriteBtn = (MyButton) layout.findViewById(R.id.favourite);
            if (storyInformation != null) {
                if (storyInformation.getStoryFavoriteState() != null) {
                    if (storyInformation.getStoryFavoriteState().equals(
                            "TRUE")) {
                        favouriteBtn.setTopBack(R.drawable.image_favourite_true,
                                "收藏");
                    } else {
                        favouriteBtn.setTopBack(R.drawable.image_favourite_false,
                                "未收藏");
                    }
                } else {
                    favouriteBtn.setTopBack(R.drawable.image_favourite_false,
                            "未收藏");
                }
            }

            // 切换收藏状态
            favouriteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);

                    } else {
                        if (dbManager == null) {
                            dbManager = new DBManager(context, DBHelper.getDBName(context));
                        }
                        // The favourite state is read fresh from the database rather than from
                        // storyInformation, so any change stored since setMediaPlayerManager is
                        // taken into account.
                        List<Object> storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE,
                                null, "story_url = ?", new String[]{storyInformation.getStoryUrl()}, null,
                                null, null);
                        if (storyInformations.size() != 0) {
                            // Each branch that acts returns at once, so the first row that matches
                            // decides. Example: a row with favourite TRUE and a state other than
                            // DEL is unfavourited. A row with state DEL is replaced and
                            // favourited. Any other row with the same URL is favourited.
                            for (int i = 0; i < storyInformations.size(); i++) {
                                StoryInformation storyInformation2 = (StoryInformation) storyInformations
                                        .get(i);
                                // 1、Story表中有这个url，并且状态是“已收藏” 则取消收藏
                                if ("TRUE".equals(storyInformation2.getStoryFavoriteState())
                                        && !"DEL".equals(storyInformation2.getStoryState())) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues
                                            .put("story_favorite_state", "DEL");
                                    dbManager.update(DBHelper.DB_STORY_TABLE,
                                            contentValues, "story_url = ?",
                                            new String[]{""
                                                    + storyInformation2.getStoryUrl()});
                                    // Every change sends two broadcasts: the download one with
                                    // UPDATE_LIST through the application context, and the music
                                    // one with FLAG_FAVORITE through the dialog's context.
                                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",DownLoadManager.UPDATE_LIST));
                                    favouriteBtn.setTopBack(R.drawable.image_favourite_false, "未收藏");
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_FAVORITE));
                                    mMoreDialog.dismiss();
                                    CustomToast.showToast(context, "取消收藏");
                                    return;
                                }
                                // 表中此故事已删除，则重新插入并收藏
                                else if (storyInformation2.getStoryUrl().equals(
                                        storyInformation.getStoryUrl())
                                        && "DEL".equals(storyInformation2.getStoryState())) {
                                    // A row marked "DEL" is deleted and the player's story is
                                    // inserted in its place, then marked as a favourite with the
                                    // current time.
                                    dbManager.deleteData(DBHelper.DB_STORY_TABLE,
                                            "story_url = ?",
                                            new String[]{"" + storyInformation2.getStoryUrl()});
                                    // The inserted row comes from the player, not from
                                    // storyInformation, so its fields are whatever the player
                                    // holds now. The update that follows sets the favourite fields
                                    // on it, matched by the old row's URL.
                                    dbManager
                                            .insertStoryInformation(
                                                    DBHelper.DB_STORY_TABLE,
                                                    mMediaPlayerManager.getStoryInformation());
                                    ContentValues favouriteValues = new ContentValues();
                                    favouriteValues.put("story_favorite_time",
                                            System.currentTimeMillis());
                                    favouriteValues.put("story_favorite_state", "TRUE");
                                    dbManager.update(DBHelper.DB_STORY_TABLE,
                                            favouriteValues, "story_url = ?",
                                            new String[]{"" + storyInformation2.getStoryUrl()});
                                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",DownLoadManager.UPDATE_LIST));
                                    CustomToast.showToast(context, "收藏成功");
                                    favouriteBtn
                                            .setTopBack(
                                                    R.drawable.image_favourite_true,
                                                    "收藏");
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_FAVORITE));
                                    mMoreDialog.dismiss();
                                    return;
                                } else if (storyInformation2.getStoryUrl().equals(
                                        storyInformation.getStoryUrl())) {
                                    // Keeps any favourite time already on the loaded row. For
                                    // example, a time of 0 is replaced by
                                    // System.currentTimeMillis(), while a value such as 1000 is
                                    // written back unchanged.
                                    ContentValues contentValues = new ContentValues();
                                    // 未记录收藏时间时使用当前时间
                                    if (storyInformation.getStoryFavoriteTime() == 0) {
                                        contentValues.put("story_favorite_time",
                                                System.currentTimeMillis());
                                    } else {
                                        contentValues.put("story_favorite_time",
                                                storyInformation.getStoryFavoriteTime());
                                    }
                                    contentValues
                                            .put("story_favorite_state", "TRUE");
                                    dbManager.update(DBHelper.DB_STORY_TABLE,
                                            contentValues, "story_url = ?",
                                            new String[]{""
                                                    + storyInformation2.getStoryUrl()});
                                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",DownLoadManager.UPDATE_LIST));
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_FAVORITE));
                                    CustomToast.showToast(context, "收藏成功");
                                    favouriteBtn.setTopBack(R.drawable.image_favourite_true, "收藏");
                                    mMoreDialog.dismiss();
                                    return;
                                }
                            }
                            // Reached only when rows came back but none of the branches matched;
                            // the sheet closes with no change.
                            mMoreDialog.dismiss();

                        } else {
                            // No row is stored under this URL, so nothing is written and the sheet
                            // just closes.
                            mMoreDialog.dismiss();
                        }
                    }
                }
            });

            // Stricter than the repeat button. After the same download-state and source checks,
            // only DOWNLOAD_DOWNLADED starts decoding, in mode 1, through MP3ToPCMUtil with the
            // shared handler. Any other state asks the user to download.
            Button pointBtn = (Button) layout.findViewById(R.id.btn_dialog_clauses);
            pointBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {
                        LogUtil.e(storyInformation.getStoryUrl() + "下载状态：" + storyInformation.getStoryDownloadState());

                        if (TextUtils.isEmpty(storyInformation.getStoryDownloadState()))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DELETE"))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLOADING")
                                || storyInformation.getStoryDownloadState().equals("DOWNLOAD_WAITE")) {
                            CustomToast.showToast(context, "故事正在下载,请稍等");
                        } else {

                            if (storyInformation.getSourceStoryNid() == null || storyInformation.getSourceStoryNid().equals("")) {
                                if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                                    new MP3ToPCMUtil(context, storyInformation, mHandler).startDecode(1);
                                    mMoreDialog.dismiss();
                                } else {
                                    CustomToast.showToast(context, "请先下载故事");
                                }

                            } else {
                                CustomToast.showToast(context, R.string.story_guide_can_not_pau);
                            }

                        }
                    }
                }
            });

            // Same checks as the decode button above, but decoding starts in mode 2.
            Button textBtn = (Button) layout.findViewById(R.id.btn_playeractivity_text_read);
            textBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (storyInformation == null) {
                        CustomToast.showToast(context, R.string.more_dialog_toast);
                    } else {

                        if (TextUtils.isEmpty(storyInformation.getStoryDownloadState()))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DELETE"))
                            CustomToast.showToast(context, "请先下载故事");
                        else if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLOADING")
                                || storyInformation.getStoryDownloadState().equals("DOWNLOAD_WAITE")) {
                            CustomToast.showToast(context, "故事正在下载,请稍等");
                        } else {
                            if (storyInformation.getSourceStoryNid() == null || storyInformation.getSourceStoryNid().equals("")) {
                                if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                                    new MP3ToPCMUtil(context, storyInformation, mHandler).startDecode(2);
                                    mMoreDialog.dismiss();
                                } else {
                                    CustomToast.showToast(context, "请先下载故事");
                                }
                            } else {
                                CustomToast.showToast(context, R.string.story_guide_can_not_pau);
                            }

                        }
                    }
                }
            });

            // Reads the player's story directly, so mMediaPlayerManager must be non-null here even
            // when storyInformation is null.
            if (mMediaPlayerManager.getStoryInformation() != null) {
                LogUtil.e("state:" + mMediaPlayerManager.getStoryInformation().getStoryState());
                LogUtil.e("id:" + mMediaPlayerManager.getStoryInformation().getStoryNid());
                LogUtil.e("id:" + mMediaPlayerManager.getStoryInformation().getStoryRandomID());
                //本地故事不支持其中的大部分功能，将对应按钮置灰
                if (mMediaPlayerManager.getStoryInformation().getStoryUrl().contains("local:")) {
                    if (mMediaPlayerManager.getStoryInformation().getStoryNid() == 0 && TextUtils.isEmpty(mMediaPlayerManager.getStoryInformation().getStoryRandomID())) {
                        commentBtn.setClickable(false);
                        commentBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                        sharedBtn.setClickable(false);
                        sharedBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                        likedBtn.setClickable(false);
                        likedBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    }
                    // The comment and like buttons are disabled again here, so the inner block
                    // adds only share to the disabled set.
                    commentBtn.setClickable(false);
                    commentBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    likedBtn.setClickable(false);
                    likedBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    complaintBtn.setClickable(false);
                    complaintBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    downloadBtn.setClickable(false);
                    downloadBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    detailBtn.setClickable(false);
                    detailBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    repeatBtn.setClickable(false);
                    repeatBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    favouriteBtn.setClickable(false);
                    favouriteBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    pointBtn.setClickable(false);
                    pointBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                    textBtn.setClickable(false);
                    textBtn.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                }
            }

            // Like the back button, this one only closes the sheet.
            layout.findViewById(R.id.btn_playeractivity_read).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMoreDialog.dismiss();
                }
            });

            // Kept as a field so the click handler can change its icon; its starting icon is left
            // to the layout.
            nightBtn = (MyButton) layout.findViewById(R.id.btn_playeractivity_model);
            nightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Night mode toggling is offered only from Android 5.0 (API 21). Older
                    // versions get an explanation dialog instead, and both paths close the sheet.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MyApplication application = MyApplication.getInstance();

                        // Preferences are per user: the file name is the user name from MyConstant
                        // followed by User_Config.
                        SharedPreferences user = context.getSharedPreferences(MyConstant.getUserName(context) + SharedPreferenceUtils.User_Config, context.MODE_PRIVATE);
                        // 获得Editor对象
                        SharedPreferences.Editor editor = user.edit();
                        // changeNight means the next press should switch to night, and it defaults
                        // to true, so the first press on a new install turns night mode on.
                        // Example: with true stored, a press sets MODE_NIGHT_YES and stores false;
                        // the next press sets MODE_NIGHT_NO and stores true.
                        boolean change = user.getBoolean("changeNight", true);
                        LogUtil.e("model:" + change);
                        if (change) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            nightBtn.setTopBack(R.drawable.night_model, "夜间模式");
                            change = false;
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            nightBtn.setTopBack(R.drawable.white_model, "白天模式");
                            change = true;
                        }

                        // The new value goes to both the application object and the preference
                        // file; commit writes it synchronously before the sheet is dismissed.
                        application.setChangeNight(change);
                        editor.putBoolean("changeNight", change);
                        editor.commit();
                    } else {
                        new MyAlertDialog(context,
                                context.getString(R.string.my_alert_dialog_prompt),
                                "此功能只支持android 5.0以上版本使用")
                                .setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                )
                                .create().show();
                    }
                    mMoreDialog.dismiss();
                }
            });
            return mMoreDialog;
        }

        /**
         * Liked state of the loaded story. setMediaPlayerManager raises it, and the like callbacks
         * flip it after a server success; create reads it to choose the icon.
         */
        private boolean isLiked = false;

        /**
         * Locks the device, then starts ChildModelService and LockScreenActivity. It needs
         * mDevicePolicyManager set and the admin active, which the only caller checks first.
         */
        private void lock() {
            mDevicePolicyManager.lockNow();
            //启动锁屏服务
            context.startService(new Intent(context, ChildModelService.class));
            context.startActivity(new Intent(context, LockScreenActivity.class));
        }

        /**
         * Shows the dialog built by the last create call. Before any create, mMoreDialog is null
         * and this throws NullPointerException.
         */
        public void show() {
            mMoreDialog.show();
        }
    }
}
