/*
 * Static helpers show text as Android toasts from a string or a string resource id, and every
 * overload uses Toast.LENGTH_LONG. A private helper builds fade-in and fade-out animation sets and
 * passes them with a message to a shared SuperCustomToast, and a shared Handler and task can
 * cancel the Toast held in mToast.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.fenromex.story.mobile.android.widget.SuperCustomToast;

public class CustomToast {

    private static Toast mToast;
    private static int SHOWTIME = 2000;
    private static Handler mHandler = new Handler();
    /**
     * mToast must have been assigned before this task runs, or cancel throws a
     * NullPointerException.
     */
    private static Runnable cancelToastTask = new Runnable() {

        @Override
        public void run() {
            mToast.cancel();
        }
    };
    private static SuperCustomToast toast;

    /**
     * Builds and shows a new Toast on each call and leaves mToast untouched.
     */
    public static void showToast(Context mContext, String str, int duration) {
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context mContext, String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context mContext, int resId) {
        // The resource id is resolved to text first, and an unknown id throws
        // Resources.NotFoundException.
        Toast.makeText(mContext,mContext.getResources().getString(resId),Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context mContext, int resId, int duration) {
        Toast.makeText(mContext,mContext.getResources().getString(resId),Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the entrance and exit animations, 500 ms each, and shows msg through the shared
     * SuperCustomToast, which must be assigned before this runs.
     */
    private static void showAnimate(String msg) {
        // 旋转动画
        RotateAnimation rAnim = new RotateAnimation(0, 1 * 360 * 2,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setDuration(500);
        // setFillAfter(true) keeps each animation's final state when it ends, so the view does not
        // snap back.
        rAnim.setFillAfter(true);
        // 缩放动画
        ScaleAnimation sAnim = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        sAnim.setDuration(500);
        sAnim.setFillAfter(true);
        // 透明度动画
        AlphaAnimation aAnim1 = new AlphaAnimation(0, 1);
        aAnim1.setDuration(500);
        aAnim1.setFillAfter(true);

        // 进入动画
        AnimationSet start = new AnimationSet(false);
        // The entrance set holds only the fade from alpha 0 to 1, and passing false lets each
        // child keep its own interpolator.
        start.addAnimation(aAnim1);

        // 平移动画
        TranslateAnimation animTrans = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animTrans.setDuration(500);
        animTrans.setFillAfter(true);

        // 退出动画
        AlphaAnimation aAnim2 = new AlphaAnimation(1, 0);
        aAnim2.setDuration(500);
        aAnim2.setFillAfter(true);

        AnimationSet end = new AnimationSet(false);
        // The exit set fades from alpha 1 to 0 over 500 ms and keeps the faded state afterward.
        end.addAnimation(aAnim2);

        toast.show(msg, null, start, end);
    }
}
