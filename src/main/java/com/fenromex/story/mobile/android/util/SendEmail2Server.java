/*
 * Uploads the tail of the local log.txt to the server as a feedback node and deletes the log once
 * the request succeeds. The single shared instance's send checks a global switch, the file, and
 * the user's per-account "send" preference, then builds the form fields and hands them to
 * RequestManager's asynchronous request. The callbacks run later and clear isSending, so the flag
 * stays set for as long as a request is in flight and keeps a second send from starting.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;

import com.fenromex.story.mobile.android.constant.MyConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 把本地日志 log.txt 作为一条"软件问题"反馈(feedback 节点)发到服务器，发送成功后删除日志；
 * 用户在设置里关闭"允许上传日志"时不发送
 */
public class SendEmail2Server {
    /** 只发送日志的最后这么多字节 */
    private static final int MAX_SEND = 256 * 1024;
    private static final SendEmail2Server sendEmail2Server = new SendEmail2Server();
    /**
     * Volatile so that a change made in a request callback is seen by the next send call on
     * another thread.
     */
    private volatile boolean isSending = false;

    public static SendEmail2Server getInstance() {
        return sendEmail2Server;
    }

    private SendEmail2Server() {
    }

    /**
     * @param subject 标题（过长时截断）
     */
    public synchronized void send(Context context, String subject) {
        try {
            final File log = new File(MyConstant.SDSTORAGE + "log.txt");
            // Returns quietly when uploads are switched off globally, there is no context, a send
            // is still in flight, or log.txt is missing or empty; nothing is logged or deleted in
            // these cases.
            if (!MyConstant.IsSendMail || context == null || isSending || !log.isFile() || log.length() == 0) {
                return;
            }
            // 设置里关闭了"允许上传日志"时不发送，日志留在本地
            if (!context.getSharedPreferences(MyConstant.getUserName(context) + SharedPreferenceUtils.User_Config,
                    Context.MODE_PRIVATE).getBoolean("send", true)) {
                return;
            }
            // The title is the first line of the trimmed subject, cut to 60 chars; e.g. "Crash\nat
            // X" becomes "Crash", and a blank subject falls back to "log" below.
            String title = subject == null ? "log" : subject.trim();
            if (title.indexOf('\n') != -1) {
                title = title.substring(0, title.indexOf('\n'));
            }
            if (title.length() > 60) {
                title = title.substring(0, 60);
            }
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("type", "feedback");
            hashMap.put("title", title.length() == 0 ? "log" : title);
            hashMap.put("field_fd_type[und][0]", "0");
            // Only the last MAX_SEND bytes (256 KiB) of the log go into the body.
            hashMap.put("body[und][0][value]", readTail(log));
            // Set only after the fields are built, so a read failure above goes to the catch with
            // the flag still false.
            isSending = true;
            RequestManager.getInstance(context).requestAsyn(MyConstant.STORY_INFORMATION_RANDOM, 3, hashMap,
                    new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e("日志已发送");
                            // Deleting only on success keeps the log in place for a later attempt
                            // when the request fails.
                            LogUtil.deleteLogFile();
                            isSending = false;
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.e("日志发送失败:" + errorMsg);
                            isSending = false;
                        }
                    });
        } catch (Exception e) {
            // Clears the flag if requestAsyn itself throws; otherwise no later send could start.
            isSending = false;
            LogUtil.e("日志发送失败:" + e);
        }
    }

    private static String readTail(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            // For a 300 KiB file, skip is 300 - 256 = 44 KiB, so reading starts at the tail; for
            // smaller files nothing is skipped.
            long skip = file.length() - MAX_SEND;
            if (skip > 0) {
                in.skip(skip);
            }
            // The buffer holds min(length, 256 KiB), so the int cast cannot overflow.
            byte[] buffer = new byte[(int) Math.min(file.length(), MAX_SEND)];
            int read = 0;
            int len;
            // A single read may return fewer bytes than asked for, so it loops until the buffer is
            // full or the stream ends; read then counts the bytes actually filled.
            while (read < buffer.length && (len = in.read(buffer, read, buffer.length - read)) != -1) {
                read += len;
            }
            // Only the filled part of the buffer is decoded, as UTF-8.
            return new String(buffer, 0, read, "utf-8");
        } finally {
            in.close();
        }
    }
}
