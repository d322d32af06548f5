package com.fenromex.story.mobile.android.constant;

import android.content.ContentValues;
import android.content.Context;

import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.dao.TableSystemConfig;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 访问控制：按用户、按天统计下载、试听、搜索、发布和网页访问的次数（access 表，每天一行，date 为当天零点），
 * 超过系统配置(sysconfig)给出的每日上限就不允许再访问网络
 */
public class AccessControl {
    // 类型即 access 表里的列名
    public static final String ACCESSTYPE_DOWNLOAD = "download";
    public static final String ACCESSTYPE_LISTEN = "listen";
    public static final String ACCESSTYPE_SEARCH = "search";
    public static final String ACCESSTYPE_UPLOAD = "upload";
    public static final String WEBVIEW_ACCESSTYPE = "access";

    /** checkAccessCount 允许访问时的返回值 */
    public static final String canGoNet = "canGoNet";

    /**
     * 每日上限：类型、sysconfig 中的 key、中文名、sysconfig 没给出时的默认值
     */
    private static final String[][] LIMITS = {
            {ACCESSTYPE_DOWNLOAD, "MaxDownload", "下载", "50"},
            {ACCESSTYPE_LISTEN, "MaxListen", "试听", "200"},
            {ACCESSTYPE_SEARCH, "MaxSearch", "搜索", "200"},
            {ACCESSTYPE_UPLOAD, "MaxUpload", "发布", "20"},
            {WEBVIEW_ACCESSTYPE, "MaxAccess", "访问", "1000"},
    };

    private static AccessControl accessControl;

    private final Context context;
    private final HashMap<String, Integer> maxCounts = new HashMap<String, Integer>();
    private long checkedDay = -1;

    private AccessControl(Context context) {
        this.context = context;
        String sysconfig = null;
        try {
            // 先用上次保存的系统配置，等服务器的配置回来后由 ServicesConfig 再调 setData
            List<?> configs = new DBManager(context, DBHelper.getDBName(context))
                    .query(TableSystemConfig.tableName, null, null, null, null, null, null);
            if (configs != null && configs.size() != 0) {
                sysconfig = ((TableSystemConfig) configs.get(0)).getSysConfig();
            }
        } catch (Exception e) {
            LogUtil.e("AccessControl 读取配置失败" + e);
        }
        setData(sysconfig);
    }

    public static synchronized AccessControl getInstance(Context context) {
        Context app = context.getApplicationContext();
        // built again when the application object is another one (its database is its own)
        if (accessControl == null || app != null && accessControl.context != app) {
            accessControl = new AccessControl(app != null ? app : context);
        }
        // 保证当天的记录存在（MediaPlayerService 的听故事任务也按当天这一行计数）
        if (accessControl.checkedDay != Common.getTodayTime()) {
            accessControl.getToday();
        }
        return accessControl;
    }

    /**
     * 解析系统配置 "k=v&k=v"，并从中取出每日上限
     *
     * @return 配置的全部键值
     */
    public synchronized HashMap<String, String> setData(String sysconfig) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (sysconfig != null) {
            for (String pair : sysconfig.split("&")) {
                int index = pair.indexOf("=");
                if (index > 0) {
                    hashMap.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
        for (String[] limit : LIMITS) {
            int max = Integer.parseInt(limit[3]);
            String value = hashMap.get(limit[1]);
            if (value != null) {
                try {
                    max = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    LogUtil.e(limit[1] + " 配置错误:" + value);
                }
            }
            maxCounts.put(limit[0], max);
        }
        return hashMap;
    }

    /**
     * @return 还可以访问时返回 canGoNet，否则返回不能访问的原因
     */
    public synchronized String checkAccessCount(Context context, String accessType) {
        String[] limit = getLimit(accessType);
        if (limit == null) {
            return "未知的访问类型";
        }
        TableAccesss today = getToday();
        if (today == null) {
            return "访问记录读取失败，请稍后再试";
        }
        int max = maxCounts.get(accessType);
        if (getCount(today, accessType) < max) {
            return canGoNet;
        }
        return "今天的" + limit[2] + "次数已用完（每天" + max + "次），请明天再来";
    }

    /**
     * 当天该类型的访问次数加一
     */
    public synchronized void changeAccessCount(Context context, String accessType) {
        if (getLimit(accessType) == null) {
            return;
        }
        TableAccesss today = getToday();
        if (today == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(accessType, getCount(today, accessType) + 1);
        getDBManager().update(TableAccesss.tableName, values, TableAccesss.DATA + " = ?",
                new String[]{"" + today.getData()});
    }

    private String[] getLimit(String accessType) {
        for (String[] limit : LIMITS) {
            if (limit[0].equals(accessType)) {
                return limit;
            }
        }
        return null;
    }

    private int getCount(TableAccesss access, String accessType) {
        if (ACCESSTYPE_DOWNLOAD.equals(accessType)) {
            return access.getDownloadCount();
        } else if (ACCESSTYPE_LISTEN.equals(accessType)) {
            return access.getListenCount();
        } else if (ACCESSTYPE_SEARCH.equals(accessType)) {
            return access.getSearchCount();
        } else if (ACCESSTYPE_UPLOAD.equals(accessType)) {
            return access.getUnloadCount();
        }
        return access.getAccessCount();
    }

    private DBManager getDBManager() {
        return new DBManager(context, DBHelper.getDBName(context));
    }

    /**
     * 当天的访问记录，没有就新建一行（新的一天从0开始计数）
     */
    private synchronized TableAccesss getToday() {
        long day = Common.getTodayTime();
        try {
            DBManager dbManager = getDBManager();
            String[] args = new String[]{"" + day};
            List<?> list = dbManager.query(TableAccesss.tableName, null, TableAccesss.DATA + " = ?", args, null, null, null);
            if (list == null || list.size() == 0) {
                TableAccesss access = new TableAccesss();
                access.setData(day);
                dbManager.insertStoryInformation(TableAccesss.tableName, access);
                list = dbManager.query(TableAccesss.tableName, null, TableAccesss.DATA + " = ?", args, null, null, null);
            }
            if (list != null && list.size() != 0) {
                checkedDay = day;
                return (TableAccesss) list.get(0);
            }
        } catch (Exception e) {
            LogUtil.e("AccessControl 读取访问记录失败" + e);
        }
        return null;
    }
}
