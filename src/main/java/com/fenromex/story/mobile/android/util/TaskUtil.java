package com.fenromex.story.mobile.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskUtil {

    /**
     * 返回 true --- 代表可以设置 false --- 代表不可以设置
     */
    public static boolean canSetTask(int taskType, long date) {
        // Unknown task types keep this default and may always be set.
        boolean canSetAlarm = true;
        if (taskType == 1) {                    //day
            // Needs more than 86,400,000 ms since the last task, not a change of calendar day.
            canSetAlarm = System.currentTimeMillis() - date > 24 * 60 * 60 * 1000;
        } else if (taskType == 2) {            //week
            int weekToday = TimeAndRandom.getWeekCount(new Date());
            int weekAlarm = TimeAndRandom.getWeekCount(new Date(date));
            // Week 52 or 53 followed by any other week counts as the next year, so setting is allowed.
            if (weekAlarm >= 52 && weekToday != weekAlarm) {                        //特殊处理
                canSetAlarm = true;
            } else {
                canSetAlarm = weekToday - weekAlarm > 0;
            }
        } else if (taskType == 3) {        //month
            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM"); //得到月份
            int mStr = Integer.parseInt(sDateFormat.format(new Date()));      //月份整型
            int mStrLast = Integer.parseInt(sDateFormat.format(new Date(date))); //月份转为整型
            // December followed by any other month counts as the next year, so setting is allowed.
            if (mStrLast == 12 && mStr != 12) {                        //特殊处理
                canSetAlarm = true;
            } else {
                canSetAlarm = mStr - mStrLast > 0;
            }
        }

        return canSetAlarm;
    }
}
