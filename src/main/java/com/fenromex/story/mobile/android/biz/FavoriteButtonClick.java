/*
 * Handles taps on the controls of one favorite-story list row, branching on the tapped view's id.
 * Each branch works on the StoryInformation and Context given to the constructor. Playback goes
 * through ItemOfListDo with the shared DBManager. Stories without a product ID download through
 * CallService2DownLoad, while stories with one show a confirmation and then open PaymentActivity.
 * The remaining ids open the detail, re-record, share or date-time-picker screens, passing the
 * story along.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.RepeatRecordActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

public class FavoriteButtonClick implements View.OnClickListener {
    private Context context = null;
    private MyApplication application = null;
    private StoryInformation storyInformation = null;
    private DBManager dbManager = null;
    private MediaPlayerManager mediaPlayerManager = null;
    private DownLoadManager downLoadManager = null;

    /**
     * The DBManager is opened here once, against the database name from DBHelper, and the play and
     * download branches reuse it.
     */
    public FavoriteButtonClick(StoryInformation storyInformation, Context context, MyApplication application) {
        this.storyInformation = storyInformation;
        this.context = context;
        this.application = application;
        dbManager = new DBManager(context, DBHelper.getDBName(context));
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.fragment_planfavorite_list_btnplay:
                // ItemOfListDo.update works out the playback checks and the resume position
                // against the database row for this story's URL.
                new ItemOfListDo().update(application, context,dbManager,storyInformation);
                break;
            case R.id.fragment_planfavorite_list_content:
                Intent intent2 = new Intent(context, AllDetailsActivity.class);
                Bundle myStory2 = new Bundle();
                myStory2.putSerializable("myStory", storyInformation);
                // The story travels as a Serializable extra under "myStory", and the detail screen
                // also gets "action" set to "favorite".
                myStory2.putSerializable("action", "favorite");
                intent2.putExtras(myStory2);
                context.startActivity(intent2);
                break;
            case R.id.fragment_planfavorite_list_download:
                // An empty or null product ID takes the free download path. "".equals(...) runs
                // first and returns false for null, so the null check after it catches that case
                // without a NullPointerException.
                if("".equals(storyInformation.getStoryProductID()) || storyInformation.getStoryProductID()==null) {
                    LogUtil.e(storyInformation.getStoryName());
                    LogUtil.e(storyInformation.getStoryUrl());
                    // The manager is recreated only if it is missing, so the download helper
                    // always gets a database handle.
                    if (dbManager == null) {
                        dbManager = new DBManager(context, DBHelper.getDBName(context));
                    }
                    CallService2DownLoad downLoad = new CallService2DownLoad(context, dbManager);
                    downLoad.parseStoryUrlDownload(storyInformation.getStoryUrl(), storyInformation.getStoryName());
                }else{
                    // A product ID leads to a confirm dialog first, and only its positive button
                    // opens the payment screen. The cancel button just dismisses the dialog.
                    new MyAlertDialog(context, context.getString(R.string.my_alert_dialog_prompt), "确定要购买吗？").setAlertDialog(context.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, PaymentActivity.class);
                            // Concatenating with "" puts every ID in as a String extra, whatever
                            // the getter returns.
                            intent.putExtra("product_id", ""+storyInformation.getStoryProductID());
                            intent.putExtra("product_random_id", ""+storyInformation.getStoryProductRandomID());
                            intent.putExtra("random_id", ""+storyInformation.getStoryRandomID());
                            intent.putExtra("story_id", ""+storyInformation.getStoryNid());
                            intent.putExtra("buy",storyInformation.getStoryUrl());
                            context.startActivity(intent);
                        }
                    }, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                break;
            case R.id.fragment_planfavorite_list_play:
                // A non-empty source story id marks a guide story, which cannot be re-recorded, so
                // only a toast is shown.
                if (storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")) {
                    CustomToast.showToast(context, R.string.story_guide_can_not_repeat);
                }else if("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
                    Intent intentrerecord = new Intent(context, RepeatRecordActivity.class);
                    Bundle myStoryrerecord = new Bundle();
                    myStoryrerecord.putSerializable("myStory", storyInformation);
                    myStoryrerecord.putSerializable("iscreate", true);
                    intentrerecord.putExtras(myStoryrerecord);
                    context.startActivity(intentrerecord);
                }else{
                    CustomToast.showToast(context,"请您先下载本产品");
                }
                break;
            case R.id.fragment_planfavorite_list_share:
                Intent intent = new Intent(context, ShareActivity.class);
                Bundle myStory = new Bundle();
                myStory.putSerializable("myStory", storyInformation);
                intent.putExtras(myStory);
                context.startActivity(intent);

                break;
            case R.id.fragment_planfavorite_list_plan:

                // Scheduling goes through a date-time picker tied to this story.
                date();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the picker from the context and this story, with null as its second argument, and
     * shows it at once.
     */
    private void date() {
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                context, null, storyInformation);
        dateTimePicKDialog.dateTimePicKDialog();
    }
}
