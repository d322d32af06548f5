/*
 * Launches the app after a boot-time broadcast unless the user has turned that off, then schedules
 * alarms again for stored stories. onReceive reads a preference file named after the current user,
 * optionally starts the package's launch activity, and then saves the context and calls setAlarm.
 * setAlarm reads every row of the story table and schedules one alarm for each story that has a
 * non-zero plan time.
 */
package com.fenromex.story.mobile.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.util.List;

/**
 * @类说明：广播接收器用来检测开机
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Holds the receiver's context for setAlarm, so it must be assigned before setAlarm runs.
     */
    private Context context;
    private List<Object> storyInformationsSQL;

    @Override
    public void onReceive(Context context, Intent intent) {

        // 是否开机自动启动此程序，默认为是
        SharedPreferences sp = context.getSharedPreferences(MyConstant.getUserName(context) + SharedPreferenceUtils.User_Config, Context.MODE_PRIVATE);
        // The "start" setting (written by Settings into the user's config) defaults to true, so the
        // app is launched after boot unless the user has switched it off.
        boolean start = sp.getBoolean("start", true);
        if (start) {// 开机自动启动
            Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage("com.fenromex.story.mobile.android");
            context.startActivity(mainIntent);
        }

        this.context = context;
        setAlarm();
    }

    /**
     * Queries the story table with no selection and casts each row to StoryInformation, so the
     * table's rows must map to that type.
     */
    private void setAlarm() {
        DBManager manager = new DBManager(context, DBHelper.getDBName(context));

        storyInformationsSQL = manager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
        if (storyInformationsSQL.size()!=0){
            for (int i=0;i<storyInformationsSQL.size();i++){
                StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
                // A plan time of 0 skips the row, so no alarm is set for it; the story's SQL id
                // goes to MyAlarmUtil along with the time.
                if (storyInformation.getStoryPlanTime()!=0){
                    // A new MyAlarmUtil is built for each scheduled story, on the application
                    // context rather than the receiver's.
                    MyAlarmUtil myAlarmUtil=new MyAlarmUtil(MyApplication.getContext());
                    myAlarmUtil.setAlarm(storyInformation.getStoryPlanTime(),storyInformation.getStorySQLId());

                }
            }

        }
    }
}
