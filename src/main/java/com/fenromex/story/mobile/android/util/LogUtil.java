/*
 * Logging helpers that always write to logcat under one tag. Debug points and caught exceptions
 * also append a timestamped line to log.txt in the SDSTORAGE directory. File writes are serialized
 * by the class lock. Once the file passes the size limit, the next write truncates it instead of
 * appending.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.util.Log;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具：e 只写 logcat；point 与 tryCatchE 另外追加到 SD 卡上的 log.txt（与 DeBugHandler 写的是同一个文件，
 * 由 SendEmail2Server 发送到服务器）
 */
public class LogUtil {
    private static final String TAG = "story";
    /** 与 DeBugHandler 一样，超过约10M就清空 */
    private static final long MAX_LOG_SIZE = 1024 * 10000;

    public static void e(String msg) {
        Log.e(TAG, msg == null ? "null" : msg);
    }

    public static void e(String msg, Exception e) {
        Log.e(TAG, msg == null ? "null" : msg, e);
    }

    /**
     * 调试打点：logcat 之外，在调试版里写入本地日志文件
     */
    public static void point(String tag, String msg) {
        e(tag + msg);
        // Only debug builds write points to the file; in other builds they go to logcat alone.
        if (MyConstant.isDebug) {
            write2File(tag + msg);
        }
    }

    /**
     * 记录捕获到的异常：写入本地日志文件，下次启动时随日志一起发送
     */
    public static void tryCatchE(String msg, Context context) {
        e(msg);
        // The database name that DBHelper gives for this context is added as the user marker, and
        // a null context leaves that part empty.
        write2File(msg + " 用户：" + (context == null ? "" : DBHelper.getDBName(context)));
    }

    /**
     * 日志文件大小(字节)，没有日志时为0
     */
    public static long getAllPath() {
        File file = getLogFile();
        return file.exists() ? file.length() : 0;
    }

    /**
     * 删除日志文件
     */
    public static void deleteLogFile() {
        File file = getLogFile();
        if (file.exists() && !file.delete()) {
            e("日志删除失败");
        }
    }

    private static File getLogFile() {
        return new File(MyConstant.SDSTORAGE + "log.txt");
    }

    /**
     * Synchronized so that concurrent callers can't interleave their lines or race on the size
     * check and truncation.
     */
    private static synchronized void write2File(String msg) {
        File file = getLogFile();
        Writer writer = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // When the file is larger than MAX_LOG_SIZE (10,240,000 bytes), it is opened without
            // append. That wipes the earlier content, and this line starts a fresh log.
            boolean append = !(file.exists() && file.length() > MAX_LOG_SIZE);
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "utf-8");
            // The timestamp has no year, only month, day and time.
            String time = new SimpleDateFormat("MM月dd日 HH时mm分ss秒").format(new Date());
            writer.write(time + " " + msg + "\n");
        } catch (Exception ex) {
            // Write failures go only to logcat, so logging never throws into the caller.
            Log.e(TAG, "日志写入失败", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
