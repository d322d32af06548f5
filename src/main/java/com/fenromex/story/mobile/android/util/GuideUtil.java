/*
 * Shows a full-screen image over an activity as a guide overlay. initGuide keeps the activity's
 * context and WindowManager and builds a stretched ImageView for the given drawable. It then posts
 * message 1 to a main-looper Handler one second later, and the Handler adds the view as a window
 * sized to the screen. Tapping the image removes it again, and isFirst, changed only through
 * setFirst, gates the setup.
 */
package com.fenromex.story.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class GuideUtil {
    private static GuideUtil instance = null;
    private Context context;
    private ImageView imgView;
    private WindowManager windowManager;
    private boolean isFirst = true;

    private GuideUtil() {}

    /**
     * The lock on the class object means concurrent first calls still create one instance, which
     * keeps the saved activity and view for later callers.
     */
    public static GuideUtil getInstance() {
        synchronized (GuideUtil.class) {
            if (instance == null) {
                instance = new GuideUtil();
            }
        }
        return instance;
    }

    public  void initGuide(Activity activity, int id) {
        // This method does not clear the flag, so each call made while isFirst is true builds a
        // fresh view and schedules another add.
        if (isFirst) {
            context = activity;
            windowManager = activity.getWindowManager();
            imgView = new ImageView(activity);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setImageResource(id);
            handler.sendEmptyMessageDelayed(1,1000);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    windowManager.removeView(imgView);
                }
            });
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    //添加到主线程的导航页面
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Message 1 adds the guide view as a window anchored at the top-left corner, with its
        // width and height taken from the screen so it covers the whole display.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
                    // TYPE_APPLICATION is an ordinary window on the activity's own token, so no
                    // overlay-window permission is needed.
                    wl.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                    wl.format = PixelFormat.RGBA_8888;
                    wl.gravity = Gravity.LEFT | Gravity.TOP;
                    wl.width = ScreenUtils.getScreenWidth(context);
                    wl.height = ScreenUtils.getScreenHeight(context);
                    windowManager.addView(imgView, wl);
                    break;
            }
        }
    };

}
