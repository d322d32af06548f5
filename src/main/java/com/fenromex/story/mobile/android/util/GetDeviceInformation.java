/*
 * Builds a JSON description of the device and app to send to the server. It combines a per-install
 * UUID kept in shared preferences, hardware and OS fields from Build, the app version from the
 * package manager, and a push token when one is stored. If the version can't be read, only those
 * two keys are left out. A JSONException discards the whole object and returns null.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.fenromex.story.mobile.android.constant.MyConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * 设备信息，登录、注册和首次启动时放在 "device" 下发给服务器
 */
public class GetDeviceInformation {

    /**
     * @return 设备信息，出错时为 null
     */
    public static JSONObject makeDeviceGetJson(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", getUuid(context));
            json.put("model", Build.MODEL);
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("os", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk", Build.VERSION.SDK_INT);
            // The version lookup has its own try so that a missing package record leaves every
            // other field in place.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                json.put("app_version", info.versionName);
                json.put("app_version_code", info.versionCode);
            } catch (Exception e) {
                LogUtil.e("读取版本失败:" + e);
            }
            String token = SharedPreferenceUtils.getSPInformation(context, MyConstant.SYSTEM_DIVECE, MyConstant.SP_NAME_UMENG);
            // The stored value "-1" is treated as no token, and in that case the key is left out.
            if (!"-1".equals(token)) {
                json.put("umeng_token", token);
            }
            return json;
        } catch (JSONException e) {
            LogUtil.e("设备信息生成失败:" + e);
            return null;
        }
    }

    /**
     * 本机的标识，第一次生成后保存在 Device_information 里
     */
    private static synchronized String getUuid(Context context) {
        // Synchronized so that two first-time callers can't each generate and save a different
        // UUID. The value lives under the key "uuid" in the SYSTEM_DIVECE preferences file.
        SharedPreferences sp = context.getSharedPreferences(MyConstant.SYSTEM_DIVECE, Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the new identifier is on disk before it is returned
            // and sent.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
