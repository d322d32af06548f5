/*
 * Collects the broadcast action names, string state codes and int result flags used by the
 * download code. It also passes start, add, delete, pause, stop and data queries on to a
 * DownloadService reference. Each forwarding method checks that reference first and does nothing
 * while it is null; getDownLoadData returns null in that case.
 */
package com.fenromex.story.mobile.android.service;

import android.content.ContextWrapper;

import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.ThreadInfo;

import java.util.List;

public class DownLoadManager {

    /**
     * The three BROADCASTRECEVIER constants are intent action strings for download, match-list and
     * create-stories broadcasts.
     */
    public static final String BROADCASTRECEVIER_ACTON = "com.fenromex.story.mobile.download.brocast";

    public static final String BROADCASTRECEVIER_MATCH_LIST = "com.fenromex.story.mobile.matchlist.brocast";

    public static final String BROADCASTRECEVIER_CREATE_STORIES = "com.fenromex.story.mobile.createstoies.brocast";

    /**
     * State codes are Strings, so compare them with equals. The numeric ones run 1 to 6 and 9 to
     * 23, and STATE_FINISH ("true") and STATE_ADD_PAYMENT ("payment") are not numeric.
     */
    public static final String STATE_ADD = "1";            // 添加一条下载信息, 没有更新文件列表, 不下载
    public static final String STATE_TRUEADD = "2";        // 正式添加一条下载信息, 没有更新文件列表
    /**
     * Codes 3, 4 and 5 share the same description and differ only in value.
     */
    public static final String STATE_TESTLISTENING = "3";  // 正在试听中，不能删除该条数据
    public static final String STATE_LOCALLISTENING ="4";  // 正在试听中，不能删除该条数据
    public static final String STATE_PLANLISTENING ="5";   // 正在试听中，不能删除该条数据
    public static final String STATE_LISTENED = "6";       // 播放完毕
    public static final String STATE_DOWNLOADING = "9";
    public static final String STATE_PREPAREDOWNLOAD = "10";
    public static final String STATE_PAUSE = "11";
    public static final String STATE_START = "12";
    public static final String STATE_WAIT = "13";
    public static final String STATE_DELETE = "14";
    public static final String UPDATE_LIST = "15";      // 更新文件列表
    public static final String STATE_DELETEINDEXLIST = "16";
    public static final String STATE_FAVORITE = "17";
    public static final String STATE_INTERNET = "18";
    public static final String STATE_DOWNLOADPIC = "19";
    public static final String STATE_PLAN = "20";
    public static final String STATE_SHARE = "21";
    public static final String STATE_SENDPLAN = "22";
    public static final String STATE_SENDSHARE = "23";
    public static final String STATE_FINISH = "true";
    public static final String STATE_ADD_PAYMENT = "payment";
    public static final String UPDATE_SQL = "UPDATE_SQL";               // 添加更新数据库操作

    /**
     * Each DOWNLOAD_ code has its own constant name as its value.
     */
    public static final String DOWNLOAD_DELETE = "DOWNLOAD_DELETE";             // 下载列表删除某一条数据
    public static final String DOWNLOAD_DOWNLADED = "DOWNLOAD_DOWNLADED";       // 下载列表添加已下载数据
    public static final String DOWNLOAD_DOWNLOADING = "DOWNLOAD_DOWNLOADING";   // 回滚下载，实时刷新
    public static final String DOWNLOAD_WAITE = "DOWNLOAD_WAITE";               // 等待下载
    public static final String DOWNLOAD_SPECIAL = "DOWNLOAD_SPECIAL";             // 匹配待推荐的数据已经下载，状态应改为已下载

    /**
     * The only target of the forwarding methods; each one null-checks it before calling.
     */
    private DownloadService mDownLoadService;
    /**
     * Set only by the constructor.
     */
    private ContextWrapper mContextWrapper;

    /**
     * SERVICE_DOWNLOAD_STOP and FLAG_CHANGED are both 0, so the int alone cannot tell them apart.
     */
    public static final int SERVICE_DOWNLOAD_STOP = 0;
    public static final String SERVICE_ACTION = "com.fenromex.story.mobile.android.download";
    /**
     * The FLAG_ values run from 0 to 7 with no gaps.
     */
    public static final int FLAG_CHANGED = 0;
    public static final int FLAG_COMPLETED = 1;
    public static final int FLAG_FAILED = 2;
    public static final int FLAG_WAIT = 3;
    public static final int FLAG_TIMEOUT = 4;
    public static final int FLAG_ERROR = 5;
    public static final int FLAG_COMMON = 6;
    public static final int FLAG_START = 7;


    public DownLoadManager(ContextWrapper pContextWrapper) {
        mContextWrapper = pContextWrapper;
    }


    // 开始下载
    public void start(StoryInformation storyInfo) {
        if (mDownLoadService != null) {
            mDownLoadService.start(storyInfo);
        }
    }

    public void add(StoryInformation storyInfo) {
        if (mDownLoadService != null) {
            mDownLoadService.add(storyInfo);
        }
    }

    /**
     * Deletion is keyed by a URL string, unlike start, add and pause, which take a
     * StoryInformation.
     */
    public void delete(String url) {
        if (mDownLoadService != null) {
            mDownLoadService.delete(url);
        }
    }

    public void pause(StoryInformation storyInfo) {
        if (mDownLoadService != null) {
            mDownLoadService.pause(storyInfo);
        }
    }

    /**
     * Callers must handle a null result when no service is held.
     */
    public List<ThreadInfo> getDownLoadData() {
        if (mDownLoadService != null) {
            return mDownLoadService.getDownLoadData();
        }
        return null;
    }


    public void stop() {
        if (mDownLoadService != null) {
            mDownLoadService.stop();
        }
    }


}
