package com.fenromex.story.mobile.android.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenromex.story.mobile.android.util.LogUtil;

import butterknife.ButterKnife;

/**
 * Base of the screens with a coloured (immersive) status bar: the content is laid out under a
 * transparent status bar, and a placeholder view of the status bar's height, coloured like the
 * toolbar, sits on top of the content.
 */
public class CompatStatusBarActivity extends BaseActivity {

    private View statusBarView;

    /** Binds the screen's @Bind fields (its checked-in $$ViewBinder) once its layout is set. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    /**
     * @param lightBar true when color is light (e.g. white): the status bar icons are drawn dark
     *                 from API 23; below that the bar colour is darkened so white icons stay visible.
     * @param color    the status bar colour (a colour value, not a resource id).
     */
    public void setImmersiveStatusBar(boolean lightBar, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (lightBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (lightBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            color = Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
        }
        getStatusBarView().setBackgroundColor(color);
        LogUtil.e("CompatStatusBarActivity_setImmersiveStatusBar:" + lightBar + "," + color);
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the status bar placeholder; the content below it
     * moves down by the status bar height while it is visible.
     */
    public void setBarVisiable(int visibility) {
        View bar = getStatusBarView();
        bar.setVisibility(visibility);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child != bar && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin =
                        visibility == View.VISIBLE ? bar.getLayoutParams().height : 0;
                child.requestLayout();
            }
        }
    }

    private View getStatusBarView() {
        if (statusBarView == null) {
            int height = 0;
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                height = getResources().getDimensionPixelSize(resId);
            }
            statusBarView = new View(this);
            statusBarView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        }
        if (statusBarView.getParent() == null) {
            // (again after a later setContentView, which clears the content frame)
            ((ViewGroup) findViewById(android.R.id.content)).addView(statusBarView);
        }
        return statusBarView;
    }
}
