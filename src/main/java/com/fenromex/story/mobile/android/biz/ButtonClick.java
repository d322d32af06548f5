/*
 * Handles taps on the buttons of one story row in a list, and every button acts on the same
 * StoryInformation. Share, detail and follow-read open activities and pass the story as the
 * serializable extra "myStory". Plan opens a date-time picker, and play hands off to ItemOfListDo.
 * Delete first asks for confirmation. It then resets the story's download fields in the database,
 * removes the story's audio files and sends broadcasts so that download lists refresh.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.RepeatRecordActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;

public class ButtonClick implements View.OnClickListener {

    private StoryInformation storyInformation = null;
    private Context context = null;
    private MyApplication app = null;
    
    /**
     * Opened once per listener in the constructor. The delete and play handlers share it.
     */
    private DBManager dbManager = null;
    
    private MediaPlayerManager mediaPlayerManager = null;

    /**
     * Keeps the story, context and application for all later clicks. Delete changes this story
     * object in place.
     */
    public ButtonClick(StoryInformation storyInformation, Context context, MyApplication app) {
        this.storyInformation = storyInformation;
        this.context = context;
        this.app = app;

        dbManager = new DBManager(context, DBHelper.getDBName(context));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.fragment_all_list_share:
                Intent intent = new Intent(context, ShareActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("myStory", storyInformation);
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            case R.id.fragment_all_list_plan:
                date();
                break;
            case R.id.fragment_all_list_delete:
                // Nothing changes until the user confirms. The cancel button only dismisses the
                // dialog.
                MyAlertDialog deledeDialog = new MyAlertDialog(context, context.getString(R.string.my_alert_dialog_warn), "您确认删除文件吗?");
                deledeDialog.setAlertDialog(context.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.e("--------delete");
                        // Marks the story as deleted and zeroes its downloaded size.
                        // DownloadThread reads its start offset from this size, so a later
                        // download starts again from byte zero.
                        storyInformation.setStoryDownloadState("DOWNLOAD_DELETE");
                        storyInformation.setStoryDownloadTime(0L);
                        storyInformation.setStoryDownloadedSize(0L);

                        ContentValues contentValues = new ContentValues();
                        LogUtil.e("----------" + storyInformation.getStoryDownloadState());
                        contentValues.put("story_downloaded_state", storyInformation.getStoryDownloadState());
                        contentValues.put("story_downloaded_time", storyInformation.getStoryDownloadedTime());
                        contentValues.put("story_downloaded_size", storyInformation.getStoryDownloadedSize());
                        // Rows are matched on story_url, so every row that shares this URL is
                        // reset.
                        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{"" + storyInformation.getStoryUrl()});
                        // Scans the download folder. If the folder is missing, listFiles returns
                        // null, and that case and an empty folder both go to the else branch.
                        File file = new File(DownloadService.getDownloadPath());
                        File[] tempList = file.listFiles();
                        if (tempList != null && tempList.length != 0) {
                            for (int i = 0; i < tempList.length; i++) {
                                if (tempList[i].isFile()) {
                                    // Only the story's own downloaded file, named from its
                                    // recording URL, is removed.
                                    if (storyInformation.getStoryRecordingUrl() != null
                                            && tempList[i].getName().equals(new DownLoadUtil().getName(storyInformation.getStoryRecordingUrl()))) {
                                        tempList[i].delete();
                                        LogUtil.e("delete send");
                                    }
                                }
                            }
                            // The local recording is deleted in either branch.
                            File myV= new File(storyInformation.getStoryLocalRecording());
                            myV.delete();

                            // The first broadcast carries the story with STATE_DELETE. The second
                            // asks listeners to refresh with UPDATE_LIST.
                            context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_DELETE).putExtra("fileInfo", storyInformation));
                            context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            dialog.dismiss();
                        }else{
                            LogUtil.e("delete send  no file");
                            File myV= new File(storyInformation.getStoryLocalRecording());
                            myV.delete();
                            context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_DELETE).putExtra("fileInfo", storyInformation));
                            context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        }

                    }
                }, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).create().show();
                break;
            case R.id.fragment_all_list_btnplay:
                // Playback and its database work go to ItemOfListDo, which gets this listener's
                // DBManager.
                new ItemOfListDo().update(app,context,dbManager,storyInformation);
                break;
            case R.id.fragment_all_list_content:
                // Unlike the share intent, this one also carries the action "downLoad" next to the
                // story.
                Intent viewIntent = new Intent(context, AllDetailsActivity.class);
                Bundle viewBundle = new Bundle();
                viewBundle.putSerializable("myStory", storyInformation);
                viewBundle.putString("action", "downLoad");
                viewIntent.putExtras(viewBundle);
                context.startActivity(viewIntent);
                break;
            case R.id.fragment_all_list_play:
                LogUtil.e("换成跟读了");
                // Follow-reading opens only for stories whose source story nid is null or empty. A
                // story that has one gets a toast, and no activity starts.
                if(storyInformation.getSourceStoryNid()==null||storyInformation.getSourceStoryNid().equals("")){
                    Intent intent2 = new Intent(context,RepeatRecordActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("myStory", storyInformation);
                    bundle2.putSerializable("iscreate", true);
                    intent2.putExtras(bundle2);
                    context.startActivity(intent2);
                }else{
                    CustomToast.showToast(context,R.string.story_guide_can_not_repeat);
                }
                break;
            default:
                break;

        }
    }


    /**
     * Builds a DateTimePickDialogUtil for this story, with null as its second argument, and shows
     * its picker.
     */
    private void date() {
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation);
        dateTimePicKDialog.dateTimePicKDialog();
    }


}
