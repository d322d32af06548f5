/*
 * Builds a single ongoing playback notification with a custom layout, and keeps it in step with
 * the player. Before building, it samples the colour of the system's own notification title text,
 * and picks a light or dark layout so the controls stay readable. The pause, next and start
 * buttons fire broadcasts to NotificationClickReceiver. setViewChange later swaps the play/pause
 * button and re-posts the stored notification. It does nothing until showMusicNotification has
 * run, and it stops working again after cancelMusicNotification clears the RemoteViews. All state
 * lives in one lazily created instance.
 */
package com.fenromex.story.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.OsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicNotification {

    /**
     * These action strings label the button broadcasts, and NotificationClickReceiver matches on
     * the same constants, so a change here must stay in sync there.
     */
    public static final String NOTIFICATION_PAUSE = "android.intent.action.music.pause";
    public static final String NOTIFICATION_NEXT = "android.intent.action.music.next";
    public static final String NOTIFICATION_START = "android.intent.action.music.start";
    /**
     * Upper bound on the straight-line RGB distance below which isColorSimilar treats two colours
     * as alike.
     */
    private static final double COLOR_THRESHOLD = 180.0;  //通知栏颜色变换
    private static MusicNotification sMusicNotification;
    /**
     * One fixed id is used to post, re-post and cancel the music notification, so a later notify
     * replaces the earlier one.
     */
    public static final int NOTIFICATION_ID = 5445818;

    private PendingIntent btPendingIntentNext, btPendingIntentPause;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;

    /**
     * Kept after showMusicNotification so setViewChange can post the same notification again after
     * changing its button.
     */
    private Notification notify;
    private Bitmap bitmap;
    private Context context;

    //关于通知栏的自定义
    private PendingIntent btPendingIntentStart;
    /**
     * Null before the first showMusicNotification and again after cancelMusicNotification;
     * setViewChange checks it to decide whether to act.
     */
    private RemoteViews mRemoteViews;
    private Intent btIntentNext;
    private Intent btIntentPause;
    private Intent btIntentStart;

    private StoryInformation storyInformation;

    /**
     * Marker text put into a throwaway notification so the title TextView can be found by its text
     * when it has no standard id.
     */
    private String DUMMY_TITLE = "DUMMY_TITLE";

    /**
     * Written by the Filter in getNotificationColorInternal. If no TextView matches, it keeps
     * whatever value it held before, starting at 0.
     */
    private int titleColor;

    /**
     * Callback that iteratorView runs on every view it visits.
     */
    private interface Filter {
        void filter(View v);
    }

    /**
     * The first context passed is kept for the life of the instance; the context given on later
     * calls is ignored.
     */
    public static MusicNotification getInstance(Context context) {
        if (sMusicNotification == null) {
            sMusicNotification = new MusicNotification(context);
        }
        return sMusicNotification;
    }

    private MusicNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * If the system title text is far from black, it is light text, so the bar behind it is taken
     * to be dark.
     */
    private boolean isDarkNotificationBar() {
        return !isColorSimilar(Color.BLACK, getNotificationColor(context));
    }

    public void showMusicNotification(StoryInformation storyInfor) {
        this.storyInformation = storyInfor;
        // Channels exist only from API 26. The builder below always uses this channel id, so the
        // channel must be created before the notification is posted there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String group_id = "group_001";
            NotificationChannelGroup group = new NotificationChannelGroup(group_id, "播放状态");
            notificationManager.createNotificationChannelGroup(group);

            String id = "com.fenromex.story.mobile.android.channel_music";
            CharSequence name = "播放状态";
            String description = "播放进度条";

            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel adChannel = new NotificationChannel(id, name, importance);
            adChannel.setDescription(description);
            adChannel.setGroup(group_id);
            notificationManager.createNotificationChannel(adChannel);

        }
        //初始化Builder
        mBuilder = new NotificationCompat.Builder(context, "com.fenromex.story.mobile.android.channel_music");

        // The layout is chosen by the bar colour; setViewChange asks the same question again when
        // it picks the matching button drawables.
        if (isDarkNotificationBar()) {
            mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_music);
            LogUtil.e("dark--------------------");
        } else {
            mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_music_write);
            LogUtil.e("write--------------------");

        }

        // Two spare views in the layout are hidden on MIUI and shown everywhere else.
        if (OsUtil.isMIUI()) {
            mRemoteViews.setViewVisibility(R.id.no_use000, View.GONE);
            mRemoteViews.setViewVisibility(R.id.no_use001, View.GONE);
        } else {
            mRemoteViews.setViewVisibility(R.id.no_use000, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.no_use001, View.VISIBLE);
        }

        LogUtil.e("通知本地图片地址:" + storyInfor.getStoryLocalPicture());
        LogUtil.e("通知本地播放地址:" + storyInfor.getStoryLocalRecording());

        LogUtil.e("story:" + storyInfor);

        mRemoteViews.setTextViewText(R.id.widget_title, storyInfor.getStoryName());

        //加载资源图片
        if (storyInfor.getStoryLocalPicture() == null || storyInfor.getStoryLocalPicture().equals("") || !new File(storyInfor.getStoryLocalPicture()).exists()) {
            // The app icon is used when the picture path is null, empty or not on disk. Either
            // bitmap is kept in a field so cancelMusicNotification can recycle it.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_story_app);
            mRemoteViews.setImageViewBitmap(R.id.widget_album, bitmap);
        } else {
            bitmap = BitmapFactory.decodeFile(storyInfor.getStoryLocalPicture());
            mRemoteViews.setImageViewBitmap(R.id.widget_album, bitmap);
        }

        LogUtil.e("播放图片路径" + storyInfor.getStoryLocalPicture());

        //发送自定义广播，在启动服务设置进行判断
        btIntentPause = new Intent(context, NotificationClickReceiver.class).setAction(NOTIFICATION_PAUSE);
        btIntentNext = new Intent(context, NotificationClickReceiver.class).setAction(NOTIFICATION_NEXT);
        btIntentStart = new Intent(context, NotificationClickReceiver.class).setAction(NOTIFICATION_START);

        //得到PendingIntent对象
        btPendingIntentPause = PendingIntent.getBroadcast(context, 0, btIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        // All three requests use code 0, but their intents differ by action, so the system keeps
        // three separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one.
        btPendingIntentNext = PendingIntent.getBroadcast(context, 0, btIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        btPendingIntentStart = PendingIntent.getBroadcast(context, 0, btIntentStart, PendingIntent.FLAG_UPDATE_CURRENT);

        //在自定义的状态栏中设置单击事件,因为是自定义，所以有单击事件
        mRemoteViews.setOnClickPendingIntent(R.id.pause_song, btPendingIntentPause);
        // Only pause and next are wired at first; setViewChange moves the button's target to the
        // start intent when playback pauses.
        mRemoteViews.setOnClickPendingIntent(R.id.next_song, btPendingIntentNext);

        // Tapping the body of the notification opens PlayerActivity through getDefalutIntent.
        mBuilder.setContent(mRemoteViews)
                .setContentIntent(getDefalutIntent(64)) //点击后导航
                .setWhen(System.currentTimeMillis())
                .setTicker(storyInfor.getStoryName()+"开始播放")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.icon_story_app)
                .setOngoing(true);
        notify = mBuilder.build();
        // This replaces the whole flags word from the builder, leaving only the ongoing flag set.
        notify.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION_ID, notify);
    }

    /**
     * 通知栏播放/暂停变换
     */
    public void setViewChange(int state) {
        LogUtil.e("当前状态---------更换图片" + state);
        if (mRemoteViews != null) {
            switch (state) {
                // When paused, the button shows a start icon and fires NOTIFICATION_START; the
                // dark or light variant follows the bar colour.
                case MediaPlayerManager.STATE_PAUSE:
                    if (isDarkNotificationBar()) {
                        //切换按钮
                        mRemoteViews.setImageViewResource(R.id.pause_song, R.drawable.start_story_from_ntf);
                        mRemoteViews.setOnClickPendingIntent(R.id.pause_song, btPendingIntentStart);
                    } else {
                        //默认白色状态栏
                        mRemoteViews.setImageViewResource(R.id.pause_song, R.drawable.start_story_from_ntf_black);
                        mRemoteViews.setOnClickPendingIntent(R.id.pause_song, btPendingIntentStart);
                    }

                    if (notificationManager != null) notificationManager.notify(NOTIFICATION_ID, notify);

                    break;
                // Playing and preparing share one branch: the button shows a pause icon and fires
                // NOTIFICATION_PAUSE.
                case MediaPlayerManager.STATE_PLAYER://3--播放
                case MediaPlayerManager.STATE_PREPARE: //4--恢复播放

                    if (isDarkNotificationBar()) {
                        //切换按钮
                        mRemoteViews.setImageViewResource(R.id.pause_song, R.drawable.pause_story_from_ntf);
                        mRemoteViews.setOnClickPendingIntent(R.id.pause_song, btPendingIntentPause);
                    } else {
                        //默认白色状态栏
                        mRemoteViews.setImageViewResource(R.id.pause_song, R.drawable.pause_story_from_ntf_black);
                        mRemoteViews.setOnClickPendingIntent(R.id.pause_song, btPendingIntentPause);
                    }

                    if (notificationManager != null) notificationManager.notify(NOTIFICATION_ID, notify);

                    break;
                // Ending playback removes the notification, but mRemoteViews stays set. Any state
                // not listed here changes nothing.
                case MediaPlayerManager.STATE_OVER:
                    notificationManager.cancel(NOTIFICATION_ID);
                    break;
            }
        }
    }

    /**
     * Applies the default content view of an empty notification into a LinearLayout and reads the
     * colour of android.R.id.title.
     */
    private int getNotificationColor() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.build();
        LinearLayout group = new LinearLayout(context);
        ViewGroup view = (ViewGroup) notification.contentView.apply(context, group);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        int color = title.getCurrentTextColor();
        return color;
    }

    /**
     * An AppCompatActivity context goes through the inflate-based path; any other context, such as
     * a service, uses the apply-based path.
     */
    private int getNotificationColor(Context myContext) {
        if (myContext instanceof AppCompatActivity) {
            return getNotificationColorCompat(myContext);
        } else {
            return getNotificationColorInternal(myContext);
        }
    }

    private int getNotificationColorInternal(Context myContext) {
        // Builds a notification titled DUMMY_TITLE and renders its content view, so the colour
        // that is read belongs to the system's own title text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, "default");
        builder.setContentTitle(DUMMY_TITLE);
        Notification notification = builder.build();
        LogUtil.e("notification.contentView:" + notification.toString());
        LogUtil.e("notification.contentView:" + notification.contentView);
        int color = 0;
        // When there is no content view to render, the notification's own color field is returned.
        if (notification.contentView == null) {
            color = notification.color;
        } else {
            if (notification.contentView != null) {
                ViewGroup view = (ViewGroup) notification.contentView.apply(myContext, new FrameLayout(myContext));
                TextView title = view.findViewById(android.R.id.title);
                // If no view has the standard title id, the tree is walked and the colour is taken
                // from the TextView whose text equals DUMMY_TITLE.
                if (title == null) {
                    iteratorView(view, new Filter() {
                        @Override
                        public void filter(View v) {
                            if (v instanceof TextView) {
                                TextView tmp = (TextView) v;
                                if (DUMMY_TITLE.equals(tmp.getText().toString())) {
                                    titleColor = tmp.getCurrentTextColor();
                                }

                            }
                        }
                    });
                    color = titleColor;
                } else {
                    LogUtil.e("titleColor:" + title.getCurrentTextColor());
                    color = title.getCurrentTextColor();

                }
            }
        }
        return color;
    }

    /**
     * Depth-first, pre-order: the filter sees a parent before its children, in child-index order.
     * A null view or filter stops that branch.
     */
    private void iteratorView(View view, Filter filter) {
        if (view == null || filter == null) {
            return;
        }

        filter.filter(view);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                iteratorView(child, filter);
            }
        }
    }

    /**
     * Compares colours by straight-line RGB distance. Black to white gives sqrt(3·255²) ≈ 441.7,
     * so they are not similar. Black to (100,100,100) gives sqrt(30000) ≈ 173.2, which is under
     * 180, so they are similar.
     */
    public static boolean isColorSimilar(int color1, int color2) {
        // Forcing full alpha means transparency plays no part in the comparison.
        int simpleBaseColor = color1 | 0xff000000;
        int simpleColor = color2 | 0xff000000;
        int baseRed = Color.red(simpleBaseColor) - Color.red(simpleColor);
        int baseGreen = Color.green(simpleBaseColor) - Color.green(simpleColor);
        int baseBule = Color.blue(simpleBaseColor) - Color.blue(simpleColor);
        double value = Math.sqrt(baseRed * baseRed + baseGreen * baseGreen + baseBule * baseBule);
        if (value < COLOR_THRESHOLD) {
            return true;
        }
        return false;
    }

    private int getNotificationColorCompat(Context myContext) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext);
        Notification notification = builder.build();
        // From Android 7.0 a built notification has no contentView; the colour is then read the
        // other way.
        if (notification.contentView == null) {
            return getNotificationColorInternal(myContext);
        }
        // Inflates the layout resource itself instead of applying the RemoteViews, so the text
        // colours come from the theme of the given context.
        int layoutId = notification.contentView.getLayoutId();
        ViewGroup notificationLayout = (ViewGroup) LayoutInflater.from(myContext).inflate(layoutId, null);
        TextView title = notificationLayout.findViewById(android.R.id.title);
        if (title == null) {
            final List<TextView> textViews = new ArrayList<TextView>();
            iteratorView(notificationLayout, new Filter() {
                @Override
                public void filter(View v) {
                    if (v instanceof TextView) {
                        textViews.add((TextView) v);
                    }
                }
            });

            // 取字号最大的文字的颜色
            float maxSize = Integer.MIN_VALUE;
            int color = 0;
            // The variable named color holds an index here: the index of the TextView with the
            // largest text size, which is then used to read that view's colour. Because maxSize
            // starts at Integer.MIN_VALUE, the first view always sets it.
            for (int index = 0, maxCount = textViews.size(); index < maxCount; index++) {
                float size = textViews.get(index).getTextSize();
                if (size > maxSize) {
                    maxSize = size;
                    color = index;
                }
            }
            return textViews.get(color).getCurrentTextColor();
        } else {
            return title.getCurrentTextColor();
        }
    }

    /**
     * 取消通知
     */
    public void cancelMusicNotification(int notifyId) {
        // Recycling the bitmap and clearing mRemoteViews means setViewChange does nothing until
        // showMusicNotification builds a new view.
        notificationManager.cancel(NOTIFICATION_ID);
        if (bitmap != null) if (!bitmap.isRecycled()) bitmap.recycle();
        mRemoteViews = null;
    }


    /**
     * Posts a plain dismissible notification under the caller's id, with the default vibration,
     * apart from the music notification.
     */
    public void showNormalNotification(int notifyId) {
        //初始化Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setContentTitle("测试标题")
                .setContentText("测试内容")
                .setContentIntent(getDefalutIntent(64)) //点击后导航
                .setTicker("测试通知来啦")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        notificationManager.notify(notifyId, mBuilder.build());
    }

    private PendingIntent getDefalutIntent(int flags) {
        // Request code 1 keeps this activity PendingIntent apart from the broadcast ones; flags go
        // to the system as given.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
                new Intent(context, PlayerActivity.class), flags);
        return pendingIntent;
    }
}
