/*
 * Converts a single character to pinyin with pinyin4j, in lowercase, with tone marks and ü written
 * as the Unicode letter. Characters outside the basic CJK range give an empty string.
 */
package com.fenromex.story.mobile.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音 基于pinyin4j
 */
public class ChineseToPinyin {
    /**
     * 将所在的汉字转为拼音
     */
    public static String setChineseToPinyin(char Chinese) {
        // Only U+4E00 to U+9FA5 count as Chinese here. Anything else, including Latin letters and
        // digits, returns "" before pinyin4j is called.
        boolean temp = false;//是否为汉字
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(Chinese + "");
        if (m.find()) {//匹配中
            temp = true;
        }

        if (!temp) {
            return "";
        }
        // Starts as an empty array, so a format exception leaves the loop nothing to add and the
        // result is "".
        String[] pinyin = new String[]{};//汉字的全拼，因为有的汉字不止一个拼音形式
        String PinYinHead = "";//汉字的最后一个拼音形式
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // 设置拼音的样式（小写，大写）
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // 设置声调（带声调符号）
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        // 设置中文字符 显示形式（ü或v）
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        try {
            pinyin = PinyinHelper.toHanyuPinyinStringArray(Chinese,
                    format);
        } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
            badHanyuPinyinOutputFormatCombination.printStackTrace();
        }
        // For a character with several readings only the last array element is kept; e.g. readings
        // {a, b} give b.
        for (int i = 0; i < pinyin.length; i++) {
            // 只取pinyin数组中的最后一个拼音
            if (i == pinyin.length - 1) {
                PinYinHead += pinyin[i];
            }
        }
        return PinYinHead.toString();

    }
}
