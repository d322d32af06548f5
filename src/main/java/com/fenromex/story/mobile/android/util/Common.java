/*
 * Formats millisecond durations and times as text, finds local midnight and percent-encodes parts
 * of URLs. Both URL methods share one private encoder that writes spaces as %20 instead of +.
 */
package com.fenromex.story.mobile.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 时间格式化与 URL 编码等公共方法
 */
public class Common {

    /** 非 ASCII 字符（中文文件名等）与空格 */
    private static final Pattern NOT_ASCII = Pattern.compile("[^\\x21-\\x7E]+");

    /**
     * 毫秒 -> "分:秒"，如 65000 -> "01:05"
     */
    public static String formatSecondTime(int millisecond) {
        // Negative input is clamped to 0, giving "00:00". The division drops leftover
        // milliseconds, so 65999 also gives "01:05". Minutes are not capped: 3600000 gives
        // "60:00".
        int second = Math.max(millisecond, 0) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", second / 60, second % 60);
    }

    /**
     * 毫秒 -> "x分xx秒"，如 65000 -> "1分05秒"
     */
    public static String formatDetailTime(int millisecond) {
        int second = Math.max(millisecond, 0) / 1000;
        return String.format(Locale.CHINA, "%d分%02d秒", second / 60, second % 60);
    }

    /**
     * 毫秒 -> "yyyy-MM-dd HH:mm"
     */
    public static String parseTime(long millisecond) {
        // No time zone is given, so the formatter uses the device default. A new formatter is
        // created on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millisecond));
    }

    /**
     * 今天零点的毫秒数（access 表按它区分每一天）
     */
    public static long getTodayTime() {
        Calendar calendar = Calendar.getInstance();
        // The fields are reset on the current date in the default time zone, so every call made on
        // the same local day returns the same value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isEmpty(String s) {
        // A string of only whitespace counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * 对地址最后一段（文件名）做 UTF-8 编码
     */
    public static String parseEncode(String url) {
        if (url == null) {
            return null;
        }
        int index = url.lastIndexOf("/") + 1;
        return url.substring(0, index) + encode(url.substring(index));
    }

    /**
     * 用正则找出地址中的中文等非 ASCII 字符和空格，只对它们做 UTF-8 编码
     */
    public static String parseEncodeByZZ(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = NOT_ASCII.matcher(url);
        StringBuffer sb = new StringBuffer();
        // Each run of characters outside 0x21..0x7E, meaning spaces and non-ASCII, is encoded as
        // one unit; "/a b" becomes "/a%20b". quoteReplacement stops appendReplacement from reading
        // "$" or "\" as group references.
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(encode(matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as "+", which does not mean a space in a URL path, so it
            // is replaced with "%20". A literal "+" has already become "%2B" by then and is left
            // alone.
            return URLEncoder.encode(s, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback is not reached in
            // practice.
            return s;
        }
    }
}
