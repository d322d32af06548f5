/*
 * Provides two system helpers. One opens this app's settings detail screen. The other reads the
 * ro.miui.ui.version.name system property by reflection and caches whether it is non-empty for the
 * life of the process.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * 系统相关：MIUI 判断、打开本应用的设置页
 */
public class OsUtil {
    private static Boolean isMIUI;

    /**
     * 打开本应用的详情设置页（用户拒绝权限后去那里手动授权）
     */
    public static void goAppDetailSettingIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is needed because the context may be the application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 是否小米 MIUI 系统（有系统属性 ro.miui.ui.version.name）
     */
    public static synchronized boolean isMIUI() {
        // The boxed Boolean stays null until the first call, so the reflective lookup runs once,
        // and the lock stops two threads doing it together.
        if (isMIUI == null) {
            String name = "";
            try {
                // SystemProperties is a hidden platform class and can only be reached through
                // reflection. The call get(key, "") returns "" when the property is absent.
                Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
                name = (String) get.invoke(null, "ro.miui.ui.version.name", "");
            } catch (Exception e) {
                LogUtil.e("读取系统属性失败:" + e);
            }
            // Any reflection failure leaves name empty, so the cached answer is false.
            isMIUI = name != null && name.length() != 0;
        }
        return isMIUI;
    }
}
