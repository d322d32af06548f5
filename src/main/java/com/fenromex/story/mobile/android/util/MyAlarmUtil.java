/*
 * Schedules and cancels one-shot RTC_WAKEUP alarms that start an activity through the
 * "com.story.alarm.action" intent. An integer id is used both as the intent extra and as the
 * PendingIntent request code. cancelAlarm rebuilds a PendingIntent with the same action and
 * request code so the system can match and drop the alarm that setAlarm registered.
 */
package com.fenromex.story.mobile.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenromex.story.mobile.android.dao.DBHelper;

public class MyAlarmUtil {
    private AlarmManager alarmManager;
    private PendingIntent pi;
    private Context context;
    public static final int SLEEP_MODE = -1515;
    public MyAlarmUtil(Context context){
        this.context = context;
    }

    public void setAlarm(long time,int id) {
    	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.story.alarm.action");
        intent.putExtra(DBHelper.ID,id);
        // The request code id keeps alarms for different ids apart, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match.
        pi= PendingIntent.getActivity(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Up to API 19 this uses setRepeating with interval 0; later versions use setWindow with a
        // zero-length window at time.
        if (Build.VERSION.SDK_INT <= 19){
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 0, pi);
        } else {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, time, 0, pi);
        }
    }
    public void cancelAlarm(int id) {
    	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.story.alarm.action");
        // Intent extras are not part of PendingIntent matching, so the action and the request code
        // are enough to find the alarm.
        pi= PendingIntent.getActivity(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);

    }

    private int getUnique(long time) {
        return  (int) time;
    }

}
