/*
 * Two static filters that delete every character outside an allowed set, using a negated regex
 * character class.
 */
package com.fenromex.story.mobile.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringFilter {   
        /**
         * 过滤特殊字符
         */
        public static String stringFilter(String str)throws PatternSyntaxException{      
            // 清除掉所有特殊字符  
            String regEx=
            		"[^\\na-zA-Z0-9\u4e00-\u9fa5\u3002\uff1f\uff01\uff0c\u3001\uff1b\uff1a\u2018\u2019\u201c\u201d\uff08\uff09\u2014\u2013\u2026\u300a\u300b\u300b]";
            // Keeps newlines, ASCII letters and digits, CJK ideographs in the 4E00–9FA5 range and
            // the listed full-width punctuation. Everything else is deleted, spaces included. A
            // null str throws.
            Pattern p = Pattern.compile(regEx);   
            Matcher m = p.matcher(str);   
            return m.replaceAll("");
        }   
        /**
         * 移除标点符号  特殊符号  空格
         */
        public static String stringFilter2(String str)throws PatternSyntaxException{      
            // 清除掉所有特殊字符  
            String regEx="[^a-zA-Z0-9]"; 
            // Keeps only ASCII letters and digits, so "a b,1" becomes "ab1".
            Pattern p = Pattern.compile(regEx);   
            Matcher m = p.matcher(str);
            return m.replaceAll("");
        }
}
