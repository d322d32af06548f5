package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.view.animation.AnimationSet;
import android.widget.Toast;

/**
 * Toast with enter/exit animations, as CustomToast's showAnimate asks for; shown as a plain Toast.
 */
public class SuperCustomToast {

    private final Context context;

    public SuperCustomToast(Context context) {
        this.context = context;
    }

    public void show(String msg, Object view, AnimationSet start, AnimationSet end) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
