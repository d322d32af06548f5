/*
 * Shows a non-cancelable update dialog whose download button opens the server page in whatever app
 * handles a VIEW intent for that URL. The download and install then happen outside this app. The
 * cancel button only closes the dialog.
 */
package com.fenromex.story.mobile.android.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;

/**
 * 版本更新: the dialog that sends the user to the app's download page on the server (the same
 * appshare page the share screen gives out), where the browser downloads the new APK.
 */
public class UpdateAppManager {

    private final Context context;

    public UpdateAppManager(Context context) {
        this.context = context;
    }

    public void showDownloadDialog() {
        // The URL is built from two constants and made final so the click listener below can
        // capture it. The dialog also shows it to the user.
        final String url = MyConstant.COMPANY_SERVER + MyConstant.SHARED;
        new AlertDialog.Builder(context)
                .setTitle("版本更新")
                .setMessage("将在浏览器中下载新版本，下载完成后请安装。\n" + url)
                .setCancelable(false)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.e("UpdateAppManager_download:" + url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Starting an activity from a non-activity context, such as the
                        // application context, needs FLAG_ACTIVITY_NEW_TASK, or startActivity
                        // throws.
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // With no app able to open the URL, the user gets a toast instead of a
                        // crash.
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            CustomToast.showToast(context, "没有可用的浏览器");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }
}
