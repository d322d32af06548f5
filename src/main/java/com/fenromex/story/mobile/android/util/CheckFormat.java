package com.fenromex.story.mobile.android.util;

import java.util.regex.Pattern;

/**
 * 输入格式检查
 */
public class CheckFormat {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern BLANK = Pattern.compile("\\s");

    /**
     * 每一项都不能为空，也不能含空白字符
     */
    public static boolean CheckInfomation(String first, String second) {
        return check(first) && check(second);
    }

    public static boolean CheckInfomation(String username, String password, String passwordSec, String code) {
        // && stops at the first value that fails. passwordSec is not compared with password here.
        return check(username) && check(password) && check(passwordSec) && check(code);
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    private static boolean check(String s) {
        // find() searches the whole string, so both " ab" and "a b" fail.
        return s != null && s.length() != 0 && !BLANK.matcher(s).find();
    }
}
