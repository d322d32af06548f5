/*
 * Wraps a title and message, given as text or string resource ids, and prepares
 * CustomAlertDialog.Builder instances with different button sets. Each constructor resolves ids to
 * strings once through the context's resources. Each setter method then makes a fresh builder
 * carrying that title and message, attaches its buttons and returns the builder without showing
 * anything. The builder field holds whichever builder the latest setter call made.
 */
package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;

/***
 *
 * 和Dialog有关的操作。
 *
 */
public class MyAlertDialog {
    private Context context;
    private String title, msg;
    /**
     * Overwritten by every setter call; one call's builder is never reused by the next.
     */
    private CustomAlertDialog.Builder builder;

    public MyAlertDialog(Context context, String title, String msg) {
        this.context = context;
        this.title = title;
        this.msg = msg;
    }
    public MyAlertDialog(Context context, String title,int msg) {
        this.context = context;
        this.title = title;
        this.msg = context.getResources().getString(msg);
    }
    public MyAlertDialog(Context context, int title,String msg) {
        this.context = context;
        this.title = context.getResources().getString(title);
        this.msg = msg;
    }
    public MyAlertDialog(Context context, int title,int msg) {
        this.context = context;
        this.title = context.getResources().getString(title);
        this.msg = context.getResources().getString(msg);
    }

    /**
     * Creates a new builder on each call instead of reusing the field, so buttons set by an
     * earlier call never carry over. The title and message fixed at construction are copied onto
     * it.
     */
    private CustomAlertDialog.Builder getDialogBuilder(Context context) {
        builder = new CustomAlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        return builder;
    }

    /**
     * 对话框的逻辑按钮处理
     */
    public CustomAlertDialog.Builder setAlertDialog(
            DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        // Labels come from the app's confirm and cancel string resources, so callers supply only
        // the two listeners.
        builder = getDialogBuilder(context);
        builder.setPositiveButton(context.getString(R.string.my_alert_dialog_sure), positive);
        builder.setNegativeButton(context.getString(R.string.btn_cancel), negative);
        return builder;
    }

    /**
     * 对话框的逻辑按钮处理:当有二个按钮时其中一个按钮是取消时，可用于替换现在的二个按钮
     */
    public CustomAlertDialog.Builder setAlertDialog(String positiveString,
                                                    DialogInterface.OnClickListener positive, String negativeString,
                                                    DialogInterface.OnClickListener negative) {
        builder = getDialogBuilder(context);
        LogUtil.e(negativeString);
        LogUtil.e(positiveString);
        // When the title equals the my_alert_dialog_prompt string, the two buttons trade slots.
        // The positive slot shows negativeString and fires negative, and the negative slot shows
        // positiveString and fires positive. Any other title keeps the order given. The test
        // compares text, so a literal title with the same words also triggers the swap.
        if (context.getString(R.string.my_alert_dialog_prompt).equals(title)) {
            builder.setPositiveButton(negativeString, negative);
            builder.setNegativeButton(positiveString, positive);
        } else {
            builder.setPositiveButton(positiveString, positive);
            builder.setNegativeButton(negativeString, negative);
        }
        return builder;
    }
    /**
     * 对话框一个确定的逻辑键自定义
     */
    public CustomAlertDialog.Builder setAlertDialog(String positiveString,
                                                    DialogInterface.OnClickListener positive) {
        // Only a positive button is set, so the dialog offers a single action.
        builder = getDialogBuilder(context);
        builder.setPositiveButton(positiveString, positive);
        return builder;
    }


    public CustomAlertDialog.Builder set3btnAlertDialog(String positiveString,
                                                        DialogInterface.OnClickListener positive, String positiveString2,
                                                        DialogInterface.OnClickListener positive2,String positiveString3,
                                                        DialogInterface.OnClickListener positive3) {
        // The three labels fill slots in argument order: the first goes to the positive button,
        // the second to the neutral button and the third to the negative button.
        builder = getDialogBuilder(context);
        builder.setPositiveButton(positiveString, positive);
        builder.setNeutralButton(positiveString2,positive2);
        builder.setNegativeButton(positiveString3,positive3);
        return builder;
    }




    /**
     * 对话框的逻辑按钮处理:当有二个按钮时其中一个按钮是取消时，可用于替换现在的二个按钮
     */
    public CustomAlertDialog.Builder setMultiChoiceItems(String positiveString,
                                                    DialogInterface.OnClickListener positive, String negativeString,
                                                    DialogInterface.OnClickListener negative) {
        // Sets only a positive and a negative button, in the order given and with no title check,
        // unlike the four-argument setAlertDialog. No choice items are added.
        builder = getDialogBuilder(context);
        builder.setPositiveButton(positiveString, positive);
        builder.setNegativeButton(negativeString,negative);
        return builder;
    }

}
