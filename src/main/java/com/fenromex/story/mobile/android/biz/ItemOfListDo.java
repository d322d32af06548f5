/*
 * Starts playback of one stored story from a list item. update looks up the story's row by URL.
 * For a guide story, meaning one with a source story nid, it first checks that both the guide and
 * its source story are downloaded and that the source's recording file, when one is named, still
 * exists. Any failed check shows a toast and returns. It then derives a resume position from the
 * saved played percentage, marks the row as locally listening and hands the story and position to
 * the MediaPlayerManager.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class ItemOfListDo {
    public void update(MyApplication application, Context context, DBManager dbManager, StoryInformation storyInformation) {
        LogUtil.e("ItemOfListDo");
        // Falls back to the application singleton's player. If both are null, the method returns
        // without any message.
        MediaPlayerManager mediaPlayerManager = application.getMediaPlayerManager();
        if (mediaPlayerManager == null) {
            mediaPlayerManager = MyApplication.getInstance().getMediaPlayerManager();
        }
        if (mediaPlayerManager != null) {
            // The passed-in StoryInformation supplies only the URL. Every later check and value
            // comes from the first database row found by it.
            ArrayList<Object> arr = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ? ", new String[]{storyInformation.getStoryUrl()}, null, null, null);
            if (arr!=null && arr.size() != 0) {
                StoryInformation localStoryInformation = (StoryInformation) arr.get(0);
                LogUtil.e("storyInformation.getSourceStoryNid():"+localStoryInformation.getSourceStoryNid());
            // An empty or null source nid means an ordinary story, which skips all the guide
            // checks below.
            if (localStoryInformation != null && localStoryInformation.getSourceStoryNid() != null && !localStoryInformation.getSourceStoryNid().equals("")) {
                if (localStoryInformation.getStoryDownloadState() == null) {
                    CustomToast.showToast(context,R.string.search_guide_listen);
                    return;
                }
                if (!localStoryInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                    CustomToast.showToast(context,R.string.search_guide_listen);
                    return;
                }
                // the guide story can only be played once its source story is downloaded
                ArrayList<Object> sourceArr = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{MyConstant.COMPANY_SERVER + "ss/node_data/" + localStoryInformation.getSourceStoryNid()}, null, null, null);
                LogUtil.e("arr size:" + arr.size());
                LogUtil.e("arr url:http://stories.example/ss/node_data/" + localStoryInformation.getSourceStoryNid());
                LogUtil.e("arr:storyInformation.getStoryUrl():"+localStoryInformation.getStoryUrl());
                // A guide whose source story has no row under the built URL cannot play.
                if (sourceArr == null || sourceArr.size() == 0) {
                    CustomToast.showToast(context,R.string.search_guide_listen);
                    return;
                }
                StoryInformation tempStoryInformation = (StoryInformation) sourceArr.get(0);
                LogUtil.e("arr:getStoryDownloadState:" + tempStoryInformation.getStoryDownloadState());
                LogUtil.e("arr:tempStoryInformation url:" + tempStoryInformation.getStoryUrl());
                if (tempStoryInformation.getStoryDownloadState() == null) {
                    CustomToast.showToast(context,R.string.search_guide_listen);
                    return;
                }
                if (!tempStoryInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                    CustomToast.showToast(context,R.string.search_guide_listen);
                    return;
                }
                // A blank recording path passes. Only a named path whose file is missing blocks
                // playback.
                if (!TextUtils.isEmpty(tempStoryInformation.getStoryLocalRecording()) && !new File(tempStoryInformation.getStoryLocalRecording()).exists()) {
                    CustomToast.showToast(context, R.string.search_guide_listen);
                    return;
                }
            }
            // The played time is read as a percentage. Modulo 100 keeps it in 0 to 99, and
            // multiplying by 0.01 turns it into a fraction, so a played time of 100 gives 0 and
            // playback restarts from the beginning.
            double progress = (((localStoryInformation.getStoryPlayedTime() % 100)) * 0.01);
            LogUtil.e("progress:"+progress);
            LogUtil.e("storyInformation.getStoryDurationTime():" + localStoryInformation.getStoryDurationTime());
            // Playback resumes 10000 duration units before the saved point. With a duration of
            // 200000 and a played time of 45, this gives 90000 - 10000 = 80000. Near the start the
            // result goes negative and is clamped to 0 below.
            int currentDuration = (int) (localStoryInformation.getStoryDurationTime() * progress)-10000;

            LogUtil.e("currentDuration:" + currentDuration);
            if(currentDuration<0){
                currentDuration = 0;
            }
            // The listening state is written to the row with this SQL id before playback starts,
            // along with the play time as it was.
            localStoryInformation.setStoryState(DownLoadManager.STATE_LOCALLISTENING);
            ContentValues contentValues = new ContentValues();
            contentValues.put("story_play_time", localStoryInformation.getStoryPlayTime());
            contentValues.put("story_state", localStoryInformation.getStoryState());
            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{localStoryInformation.getStorySQLId() + ""});
            mediaPlayerManager.playWithView(context, currentDuration, localStoryInformation);
        }else{
                // No row for the URL means there is nothing to play, so the user is told the story
                // file is damaged and asked to download it again.
                CustomToast.showToast(context,"故事文件损坏,请重新下载");
            }
        }
    }
}
