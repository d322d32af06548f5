/*
 * Maps a user name to a localized label for its login type by looking for a marker: "uuu" followed
 * by qq, bd, wx or xl.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;

import com.fenromex.story.mobile.android.R;

public class CheckUserType {
        public static final String UUU = "uuu";
        public static final String QQ_USER_NAME = UUU + "qq";
        public static final String BD_USER_NAME = UUU + "bd";
        public static final String WX_USER_NAME = UUU + "wx";
        public static final String  XL_USER_NAME = UUU+"xl";
        public static final String  USER_GST   = "uuv";

    /**
     * Checks the markers in the order qq, bd, wx, xl and returns the string resource of the first
     * match, or "" when none appears; USER_GST is never checked. Example: "uuuwx42" gives
     * R.string.wx_user. mUserName must not be null.
     */
    public static String check(Context mContext, String mUserName) {
        String user_name = "";
        if (mUserName.contains(CheckUserType.QQ_USER_NAME)) {
            user_name = mContext.getString(R.string.qq_user);
        } else if (mUserName.contains(CheckUserType.BD_USER_NAME)){
            user_name = mContext.getString(R.string.bd_user);
        }  else if (mUserName.contains(CheckUserType.WX_USER_NAME)){
            user_name = mContext.getString(R.string.wx_user);
        }else if (mUserName.contains(CheckUserType.XL_USER_NAME)){
            user_name = mContext.getString(R.string.xl_user);
        }
        return user_name;
    }
}
