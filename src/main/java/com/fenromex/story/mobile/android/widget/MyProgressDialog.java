/*
 * A Dialog subclass that shows a progress layout, built through its nested Builder and optionally
 * kept as one shared static instance. Builder.create makes a dialog with the ProgressDialog style,
 * inflates dialog_progress into it, fills the title view when a title is set and sizes the window
 * to its content; show does the same and then displays it. The static path creates the shared
 * dialog on the first dialogShow, shows that same object again on later calls, and dismisses it
 * through dialogDismiss.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;

public class MyProgressDialog extends Dialog {


    public MyProgressDialog(Context context) {
        super(context);
    }

    private MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Shared by dialogShow and dialogDismiss; it stays bound to the context passed on the first
     * dialogShow call.
     */
    private static MyProgressDialog myProgressDialog = null;

    private static void dialogShow(Context context) {
        if (myProgressDialog == null) {
            // Only the content text is set here, and init fills only the title view, so this text
            // is not placed into the layout.
            myProgressDialog = new Builder(context).setContent("请等待").show();
        } else {
            myProgressDialog.show();
        }
    }

    public static void dialogDismiss() {
        // Does nothing before any shared dialog exists, so it can be called at any time.
        if (myProgressDialog!=null){
            myProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class Builder {

        private Context mContext;
        private String title;
        private String content;
        private MyProgressDialog mMyProgressDialog;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder(Context context, String title, String content) {
            this.mContext = context;
            this.title = title;
            this.content = content;

        }

        public Builder(Context context) {
            this.mContext = context;
        }

        public MyProgressDialog create() {
            mMyProgressDialog = new MyProgressDialog(mContext, R.style.ProgressDialog);
            init();
            return mMyProgressDialog;
        }

        /**
         * Calls create every time, so repeated show calls on one builder yield separate dialogs
         * and mMyProgressDialog refers only to the newest one.
         */
        public MyProgressDialog show() {
            mMyProgressDialog = create();
            mMyProgressDialog.show();
            return mMyProgressDialog;
        }

        /**
         * Requires a prior create or show; before that mMyProgressDialog is null.
         */
        public void dismiss() {
            mMyProgressDialog.dismiss();
        }

        private void init() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.dialog_progress, null);
            // A null or empty title leaves the layout's own title text as it is.
            if (!TextUtils.isEmpty(title)) {
                TextView titleTv = (TextView) view.findViewById(R.id.dialog_tv_title);
                titleTv.setText(title);
            }
            // Both the back key and a tap outside the window close the dialog.
            mMyProgressDialog.setCancelable(true);
            mMyProgressDialog.setCanceledOnTouchOutside(true);
            mMyProgressDialog.setContentView(view);
            // Wrap-content width and height make the window fit the inflated view instead of a
            // default dialog width.
            WindowManager.LayoutParams layoutParams = mMyProgressDialog.getWindow()
                    .getAttributes();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mMyProgressDialog.getWindow().setAttributes(layoutParams);
        }


    }


}
