/*
 * Supplies week-of-year numbers for the task scheduling checks and builds strings of random
 * decimal digits, either alone or after a shortened current timestamp.
 */
package com.fenromex.story.mobile.android.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TimeAndRandom {
    /**
     * 返回日期在当年的第几周
     * @param date
     */
    public static int getWeekCount(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Weeks start on Monday, and week 1 must hold seven days of the new year, so the days
        // before the first Monday count as the last week (52 or 53) of the previous year.
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(date);
        int weeks = cal.get(Calendar.WEEK_OF_YEAR);

        return weeks;
    }

    /**
     * 根据输入的位数返回随机数
     *
     * @param numbers
     * @return 随机数
     */
    public static String getRandom(int numbers) {
        String randomstring;

        if (numbers <= 0) {
            randomstring = "-1";
        } else {

            Random random = new Random();

            randomstring = "";
            for (int i = 0; i < numbers; i++) {
                randomstring += random.nextInt(10);
            }

        }
        return randomstring;
    }

    /**
     * 获取当前的时间戳(去掉最后两位)并拼接5位随机数
     *
     * @return 时间戳加随机数
     */
    public static String getTimeAndRandom() {
        String time = System.currentTimeMillis() + "";
        // Dropping the last two digits turns milliseconds into units of 100 ms, so a 13-digit
        // value keeps 11 digits and the result is 16 characters long.
        time = time.substring(0, time.length() - 2);

        Random random = new Random();
        String randomstring = "";
        for (int i = 0; i < 5; i++) {
            randomstring += random.nextInt(10);
        }
        return time + randomstring;
    }
}
