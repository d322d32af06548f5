/*
 * Static helpers that read a string or boolean from private SharedPreferences files named by the
 * caller, plus shared key and file-name strings.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferenceUtils
{
    public static String User_Config = "_user_config";
    public static String Guide_All = "guide_all";
    public static String Guide_Main = "guide_main";

    public static String APP_First_2_PLay = "APP_First_2_PLay";

    public static String IS_SHOW_BABY_SET = "IS_SHOW_BABY_SET";//是否显示宝贝信息

    /**
     * 获取存储信息
     */
    public static String getSPInformation(Context context,String spName,String argument,String argumentDefault)
    {
        // There is no null check, so a null context throws.
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        String infromation=sharedPreferences.getString(argument, argumentDefault);
        return infromation;
    }


    /**
     * 获取存储信息
     */
    public static String getSPInformation(Context context,String spName,String argument)
    {
		// Returns "-1" both for a missing key and when the context is null or a name is empty.
		String argumentDefault = "-1";
        if(context!=null&&!TextUtils.isEmpty(spName)&&!TextUtils.isEmpty(argument))
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            String infromation = sharedPreferences.getString(argument, argumentDefault);
            return infromation;
        }
        return argumentDefault;
    }

    /**
     * 获取存储信息
     */
    public static boolean getSPInformationBool(Context context,String spName,String argument,boolean argumentDefalt)
    {
        // Android's getBoolean throws ClassCastException if the key holds a value that is not a
        // boolean.
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        boolean infromation = sharedPreferences.getBoolean(argument, argumentDefalt);
        return infromation;
    }


}
