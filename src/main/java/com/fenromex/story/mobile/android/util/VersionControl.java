/*
 * Turns version numbers from the server config into integers that can be compared with this app's
 * versionCode, which is read from the PackageManager. A plain number is taken as a versionCode. A
 * dotted version is compared segment by segment with the local versionName and mapped to one
 * above, equal to, or one below the local code.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 版本比较：本机的 versionCode 与服务器 sysconfig 里的版本号（AndroidMinVer、AndroidCurrentVer）
 */
public class VersionControl {

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return getPackageInfo(context).versionCode;
    }

    /**
     * 把服务器的版本号换算成可与 versionCode 比较的整数：
     * 纯数字就是 versionCode；带点的(如 "1.2.0")与本机 versionName 逐段比较，
     * 比本机新为 versionCode+1，相同为 versionCode，较旧为 versionCode-1。无法识别时为0（不要求更新）
     */
    public static int serviceCurrentStrVersion2Int(Context context, String version) {
        // Null or blank means no requirement: 0 is below any real versionCode.
        if (version == null || version.trim().length() == 0) {
            return 0;
        }
        try {
            version = version.trim();
            if (version.indexOf('.') == -1) {
                return Integer.parseInt(version);
            }
            PackageInfo info = getPackageInfo(context);
            // Example with local versionName "1.2.5" and versionCode 20: server "1.3" gives 21
            // because 3 > 2 in the second segment, "1.2.5" gives 20, and "1.2" gives 19 because
            // its missing third segment counts as 0 < 5.
            return info.versionCode + Integer.signum(compare(version, info.versionName));
        } catch (Exception e) {
            LogUtil.e("服务器版本号错误:" + version + " " + e);
            return 0;
        }
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private static int compare(String v1, String v2) {
        String[] a = v1.split("\\.");
        // A null versionName splits to one empty segment, which toInt reads as 0.
        String[] b = (v2 == null ? "" : v2).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toInt(a[i]) : 0;
            int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        // Non-digits are dropped, so "2-beta" reads as 2 and "rc" as 0.
        String digits = s.replaceAll("\\D", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }
}
