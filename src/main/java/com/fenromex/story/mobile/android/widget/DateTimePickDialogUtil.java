/*
 * Shows an alert dialog with a date picker and a 24-hour time picker, starting from a given time
 * or from the current one. On OK the picked minute becomes the plan time in epoch millis. Times
 * not in the future are refused with a toast; otherwise the story is looked up or stored in the
 * local story table, and the scenario dialog opens with the same DBManager. The calendar field is
 * shared: the constructor seeds it and the OK handler overwrites it, so reopening the dialog from
 * the same object starts at the last picked time.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 计划对话框: picks the date and time a story is to be played, makes sure the story has a row in
 * the story table (inserted when missing), then hands on to PlanScenarioSelect, which stores the
 * scenario and the plan time on that row and sets the alarm.
 */
public class DateTimePickDialogUtil {

    /**
     * The same pattern parses initDateTime and formats the log line.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    private final Context context;
    private final StoryInformation storyInformation;
    /**
     * Starts at the current time; the constructor changes it only when initDateTime parses.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * @param initDateTime the time shown first, as "yyyy-MM-dd HH:mm"; null for now.
     */
    public DateTimePickDialogUtil(Context context, String initDateTime, StoryInformation storyInformation) {
        this.context = context;
        this.storyInformation = storyInformation;
        if (initDateTime != null) {
            try {
                // On a parse error the calendar keeps the current time and only a log line is
                // written.
                calendar.setTime(FORMAT.parse(initDateTime));
            } catch (ParseException e) {
                LogUtil.e("DateTimePickDialogUtil_initDateTime:" + initDateTime);
            }
        }
    }

    public void dateTimePicKDialog() {
        // Without a story there is no title or row to plan for, so no dialog is shown.
        if (storyInformation == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        // Calendar months are 0-based like DatePicker's, so they pass through unchanged; no change
        // listener is needed because the values are read on OK.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);

        new AlertDialog.Builder(context)
                .setTitle("《" + storyInformation.getStoryName() + "》计划播放时间")
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds and milliseconds are zeroed, so the plan time is the exact start
                        // of the chosen minute.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long millionSeconds = calendar.getTimeInMillis();
                        LogUtil.e("计划时间:" + FORMAT.format(calendar.getTime()));
                        // A minute that has already begun counts as past; e.g. picking 10:30 at
                        // 10:30:15 is refused. The dialog has already closed by then, because
                        // AlertDialog buttons dismiss it.
                        if (millionSeconds <= System.currentTimeMillis()) {
                            CustomToast.showToast(context, "计划时间不能早于当前时间");
                            return;
                        }
                        // One DBManager serves the lookup here and is then passed to
                        // PlanScenarioSelect.
                        DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                        if (!findOrInsertStory(dbManager)) {
                            CustomToast.showToast(context, "《" + storyInformation.getStoryName() + "》计划失败");
                            return;
                        }
                        // By this point storyInformation carries the SQL id of its row into the
                        // scenario dialog.
                        new PlanScenarioSelect.Builder(context).create(storyInformation, millionSeconds, dbManager).show();
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }

    /**
     * Gives storyInformation the SQL id of its row (found by story_url), inserting the story first
     * when it is not stored. false when no row can be had.
     */
    private boolean findOrInsertStory(DBManager dbManager) {
        // A positive SQL id means the row is already known, so no query is run.
        if (storyInformation.getStorySQLId() > 0) {
            return true;
        }
        String url = storyInformation.getStoryUrl();
        // story_url is the lookup key; without it no row can be found, or matched after an insert.
        if (url == null) {
            return false;
        }
        // Rows come back as objects that are cast to StoryInformation below.
        List<Object> rows = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{url}, null, null, null);
        if (rows == null || rows.isEmpty()) {
            // A new row gets the state "plan" unless the story already has a state.
            if (storyInformation.getStoryState() == null) {
                storyInformation.setStoryState("plan");
            }
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
            // Queried again to learn the id the database gave the new row; if the insert failed,
            // the result is still empty and false is returned.
            rows = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{url}, null, null, null);
        }
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        // If several rows share the url, the first one returned is used.
        storyInformation.setStorySQLId(((StoryInformation) rows.get(0)).getStorySQLId());
        return true;
    }
}
