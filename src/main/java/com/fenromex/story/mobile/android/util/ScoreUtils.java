package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.fenromex.story.mobile.android.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 去应用市场评分
 */
public class ScoreUtils {

    /**
     * 手机上已安装应用的包名
     */
    public static ArrayList<String> InstalledAPPs(Context context) {
        ArrayList<String> packageNames = new ArrayList<String>();
        // Flag 0 asks for basic package info only, and on newer Android versions package
        // visibility rules may limit the list.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                packageNames.add(info.packageName);
            }
        }
        return packageNames;
    }

    /**
     * 在指定的应用市场打开应用详情页
     *
     * @param appPkg    应用包名
     * @param marketPkg 应用市场包名，为空时由系统选择
     */
    public static void launchAppDetail(String appPkg, String marketPkg) {
        try {
            // When a package is set, only that store may handle the link. If no installed app can
            // open it, startActivity throws, and the exception is logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            if (marketPkg != null && marketPkg.length() != 0) {
                intent.setPackage(marketPkg);
            }
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("打开应用市场失败:" + e);
        }
    }
}
