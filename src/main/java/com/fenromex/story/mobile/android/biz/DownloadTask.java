/*
 * Downloads one story's recording on a background thread into a file in the download folder, named
 * by DownLoadUtil. It resumes from the byte count stored with the story. Progress, completion and
 * errors go out as broadcasts on the download action. The handler gets message what 2 when the
 * download completes or is deleted. Other threads set the volatile isPause and isDelete flags, and
 * the thread checks them after each chunk. Pause saves the byte count to the story table, and
 * completion marks the row downloaded and records its local path. Call download() after
 * construction to start the work.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.ThreadDao;
import com.fenromex.story.mobile.android.dao.ThreadDaoImp;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.DownloadDownloadingFragment;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {

    /**
     * Static, so one pool is shared by every DownloadTask in the process.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();

    private Context context = null;
    private StoryInformation storyInformationForFileInfo = null;
    private DownloadThread downloadThread;
    private ThreadDao mDao = null;
    /**
     * Bytes written so far, including the resumed offset. Progress broadcasts send this value, and
     * pause stores it.
     */
    private long finished = 0;
    /**
     * Other threads write both flags, and DownloadThread reads them in its read loop, so volatile
     * makes changes visible without locking. A change takes effect only after the current chunk
     * has been written.
     */
    public volatile boolean isPause = false;
    public volatile boolean isDelete = false;
    private int threadCount = 1;
    private static final String TAG = "DownloadTask";
    private Handler handler;

    /**
     * Created lazily, on the first completion or pause, not in the constructor.
     */
    private DBManager dbManager;

    private List<DownloadThread> downloadThreads;

    public DownloadTask(Context context, StoryInformation storyInformationForFileInfo, int threadCount, Handler handler) {
        this.context = context;
        this.storyInformationForFileInfo = storyInformationForFileInfo;
        LogUtil.e("DownloadTask: " + storyInformationForFileInfo.toString());
        this.handler = handler;
        mDao = new ThreadDaoImp(context);
    }

    /**
     * Each call starts a new DownloadThread and replaces the reference that
     * checkAllThreadsFinished checks.
     */
    public void download() {
        downloadThread = new DownloadThread(storyInformationForFileInfo);
        downloadThread.start();
    }

    /**
     * Synchronized on the task, so completion work runs one call at a time. It acts only after the
     * current thread has set isFinished. On delete it skips all broadcasts and database work but
     * still sends what 2 to the handler.
     */
    private synchronized void checkAllThreadsFinished(StoryInformation myDownloadedStoryInf) {
        boolean allFinished = true;
        if (downloadThread.isFinished) {
            if (allFinished == true) {
                if (isDelete) {

                } else {
                    // FLAG_COMPLETED carries the finished story. A second broadcast with
                    // UPDATE_LIST asks lists to refresh.
                    Intent intent = new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownLoadManager.FLAG_COMPLETED).putExtra("fileInfo", myDownloadedStoryInf);
                    context.sendBroadcast(intent);
                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                    if(dbManager == null){
                        dbManager = new DBManager(context, DBHelper.getDBName(context));
                    }
                    // The nid becomes a string by concatenation, so a null nid is sent as "null".
                    downloadFinish(context,""+myDownloadedStoryInf.getStoryNid());

                    LogUtil.e("下载完成，更新数据库");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("story_downloaded_state", "DOWNLOAD_DOWNLADED");
                    String recordUrl = myDownloadedStoryInf.getStoryRecordingUrl();
                    String fileName = new DownLoadUtil().getName(recordUrl);
                    // Stores the download folder path joined with the same file name that
                    // DownloadThread wrote. ButtonClick's delete later removes this path.
                    contentValues.put("story_local_recording", DownloadService.getDownloadPath() + fileName);
                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{myDownloadedStoryInf.getStoryUrl()});
                    AccessControl accessControl = AccessControl.getInstance(context);
                    accessControl.changeAccessCount(context, AccessControl.ACCESSTYPE_DOWNLOAD);
                    LogUtil.e("下载完成---------   " + myDownloadedStoryInf.getStoryNid());
                }
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        }
    }


    /**
     * Sends a "download" event for the story id through LikedHandler. Success and failure are only
     * logged, so a failed report does not affect the local download.
     */
    private void downloadFinish(Context context,String id){
        LogUtil.e(id);
        LikedHandler linkedHander = new LikedHandler(context);
        linkedHander.selectLikedByType(id,  "download", new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e("下载文成 后台统计————————————————————————————————"+result);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Thread that makes the single HTTP transfer. It shares finished, both flags and dbManager
     * with its enclosing task.
     */
    class DownloadThread extends Thread {

        private StoryInformation myStoryInformation;
        private static final String TAG = "DownloadThread";
        /**
         * Set just before checkAllThreadsFinished runs, on completion or on delete. A paused
         * thread leaves it false.
         */
        public boolean isFinished = false;

        public DownloadThread(StoryInformation myStoryInformation) {
            this.myStoryInformation = myStoryInformation;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile randomFile = null;
            InputStream in = null;
            try {
                URL url = null;
                // A non-empty product id uses the recording URL as stored. A null or empty id
                // first passes the URL through Common.parseEncodeByZZ. The equals check comes
                // first, and "".equals(null) is false, so a null id reaches the else branch.
                if (!"".equals(myStoryInformation.getStoryProductID()) && myStoryInformation.getStoryProductID() != null) {
                    url = new URL(myStoryInformation.getStoryRecordingUrl());
                } else {
                    url = new URL(Common.parseEncodeByZZ(myStoryInformation.getStoryRecordingUrl()));
                }
                LogUtil.e(myStoryInformation.getStoryRecordingUrl());

                conn = (HttpURLConnection) url.openConnection();
                // Sends the CSRF token and cookie stored in the "uesrIsLogin" preferences with the
                // request.
                SharedPreferences preferences = context.getSharedPreferences("uesrIsLogin", context.MODE_PRIVATE);
                conn.setRequestProperty("X-CSRF-Token", preferences.getString("X-CSRF-Token", null));
                conn.setRequestProperty("Cookie", preferences.getString("Cookie", null));
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty("Charsert", "UTF-8");
                // Only connecting times out, after 5 seconds. No read timeout is set, so a stalled
                // stream blocks the read loop.
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                long start = myStoryInformation.getStoryDownloadedSize();
                LogUtil.e("start:" + start);
                LogUtil.e("file:" + myStoryInformation.getStoryFileSize());
                // Asks for the bytes from the stored offset onward. For example, 1000 bytes
                // already saved of a 5000-byte file gives "bytes=1000-5000".
                conn.setRequestProperty("Range", "bytes=" + start + "-" + myStoryInformation.getStoryFileSize());

                LogUtil.e("下载地址------------------" + DownloadService.getDownloadPath());

                String recordUrl = myStoryInformation.getStoryRecordingUrl();
                String fileName = new DownLoadUtil().getName(recordUrl);
                LogUtil.e(fileName);
                File file = new File(DownloadService.getDownloadPath(), fileName);
                // Mode "rwd" writes each chunk's content to storage synchronously. Seeking to
                // start writes after the bytes kept from an earlier run.
                randomFile = new RandomAccessFile(file, "rwd");
                randomFile.seek(start);
                // finished starts at the resumed offset, so progress counts the whole file, not
                // just this session.
                finished += myStoryInformation.getStoryDownloadedSize();
                LogUtil.e("" + conn.getResponseCode());
                // Only 206 or 200 proceed. Any other code reports the download-error text with
                // flag 213, as InitThread does for a 404, and changes nothing in the database.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A 200 answer carries the whole file, so writing and counting restart at zero.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        randomFile.seek(0);
                        finished -= start;
                    }
                    in = conn.getInputStream();
                    // Reads in 8 KB chunks. The flags are checked after each chunk is written.
                    byte[] buffer = new byte[8 * 1024];
                    int len = 0;
                    long time = System.currentTimeMillis();
                    while ((len = in.read(buffer)) != -1) {
                        randomFile.write(buffer, 0, len);
                        finished += len;
                        // Sends at most one progress broadcast per 1.5 seconds. Chunks in between
                        // only add to finished.
                        if (System.currentTimeMillis() - time > 1500) {
                            time = System.currentTimeMillis();
                            Intent intent = new Intent("com.fenromex.story.mobile.download.brocast")
                                    .putExtra("flag", DownLoadManager.FLAG_CHANGED)
                                    .putExtra("finished", finished).putExtra("fileInfo", storyInformationForFileInfo)
                                    .putExtra("" + DBHelper.ID, storyInformationForFileInfo.getStorySQLId());
                            context.sendBroadcast(intent);
                        }

                        // Delete stops the transfer without saving progress and resets isDelete so
                        // the flag is clear for the next run. The partial file stays on disk.
                        if (isDelete) {
                            isFinished = true;

                            checkAllThreadsFinished(storyInformationForFileInfo);

                            isDelete = false;
                            return;
                        }
                        // Pause saves finished as story_downloaded_size, so the next run's Range
                        // starts there. isPause stays true, so it must be cleared before
                        // download() is called again, or the next run stops after its first chunk.
                        if (isPause) {
                            LogUtil.e("downloadSize:" + finished + "");
                            LogUtil.e(storyInformationForFileInfo.getStoryUrl());

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("story_downloaded_size", finished);
                            if (dbManager == null) {
                                dbManager = new DBManager(context, DBHelper.getDBName(context));
                            }
                            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{storyInformationForFileInfo.getStoryUrl()});
                            return;
                        }
                    }
                    // End of stream counts as complete even if fewer bytes than the file size
                    // arrived.
                    isFinished = true;
                    checkAllThreadsFinished(storyInformationForFileInfo);
                    return;
                }
                context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", context.getString(R.string.download_error)).putExtra("fileInfo", storyInformationForFileInfo));
            } catch (Exception e) {
                // Any Exception, such as a bad URL or an I/O failure, reports the time-out text
                // with the error flag.
                context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", context.getString(R.string.download_time_out)).putExtra("fileInfo", storyInformationForFileInfo));
                e.printStackTrace();
            } finally {
                // Closes the connection, file and stream on every exit path, including the early
                // returns for pause, delete and completion.
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (randomFile != null) {
                        randomFile.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
