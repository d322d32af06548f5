/*
 * Posts a comment on a story node to the server and shows a progress dialog while the request
 * runs. The result reaches the caller's Handler as message what 1 on success or 2 on failure. The
 * dialog is dismissed in both cases.
 */
package com.fenromex.story.mobile.android.biz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.util.HashMap;

public class CommentStory{

    private ProgressDialog progressDialog;

    public void comment(Context context,String nodeStoryId,String subject,String content,Handler handler){
        // Only the empty string is rejected here. A null id passes this check and is sent as it
        // is.
        if ("".equals(nodeStoryId)){
            CustomToast.showToast(context, "信息有误");
        }else {
            // Each call creates a new dialog and replaces the field, so dialogDismiss closes only
            // the latest one.
            progressDialog = new ProgressDialog(context);
            dialogShow();
            RequestManager volleyRequestManager = RequestManager.getInstance(context);
            HashMap<String, String> map = new HashMap<>();
            map.put("subject", subject);
            map.put("comment_body[und][0][value]", content);
            map.put("nid", nodeStoryId);
            // The callback runs later. The anonymous class captures handler, so handler must be
            // effectively final.
            volleyRequestManager.requestAsyn("ss/comment/", 3, map,new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    Message msg = new Message();
                    msg.what =1;
                    handler.sendMessage(msg);
                    LogUtil.e(result);
                    dialogDismiss();
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                    dialogDismiss();
                    Message msg = new Message();
                    msg.what =2;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void dialogShow() {
        progressDialog.setTitle("等待");
        progressDialog.setMessage("正在加载....");
        progressDialog.show();
    }

    private void dialogDismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
