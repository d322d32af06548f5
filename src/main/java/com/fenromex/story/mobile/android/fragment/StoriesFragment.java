/*
 * Shows the user's saved story collections from the local database in a list and lets each row be
 * expanded to act on that collection. onCreateView builds the view once, loads every collection
 * row into a list shared with the adapter, and registers a local broadcast receiver. The receiver
 * reloads that same list in place whenever a collection changes. Inside the adapter, each row's
 * buttons delete, publish, play, share or open a collection. They read and update the collection
 * table, its link table to stories and the story table through one lazily created DBManager.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.CreateStoriesActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.presenter.CreateStoriesPresenter;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class StoriesFragment extends Fragment {
    @ViewInject(R.id.create_stories)
    private FloatingActionButton btnCreateStories;
    @ViewInject(R.id.stories_list_view)
    private ListView mListView;
    /**
     * Cached root view, so a second onCreateView returns the same hierarchy instead of inflating
     * again; the strong view field below also holds it while the fragment lives.
     */
    private WeakReference<View> mRootView;
    private StoriesAdapter mStoriesAdapter;
    private View view;
    /**
     * Created lazily and reused by every query and update in this fragment and its adapter; each
     * user re-checks for null before creating it.
     */
    private DBManager dbManager;
    /**
     * The one list instance handed to the adapter; the receiver clears and refills it instead of
     * replacing it, so the adapter sees new rows without being rebuilt.
     */
    private ArrayList<TableStories> arrayList1;
    /**
     * Non-null once registered; this value is what stops a second registration and what onDestroy
     * unregisters.
     */
    private CreateStoriesRecevier mCreateStoriesRecevier;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root view may still be attached to the container from the previous view
        // lifecycle, and a view can have only one parent, so it is detached before being returned
        // for re-adding.
        if (mRootView != null && mRootView.get() != null) {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        } else {
            // Inflated with a null parent because the fragment manager attaches the returned view
            // itself.
            view = inflater.inflate(R.layout.fragment_stories, null);
            mRootView = new WeakReference<>(view);
            // Injection must run before mListView and btnCreateStories are used below; until then
            // both fields are null.
            x.view().inject(this, view);


            if (dbManager == null) {
                dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
            }

            // The query returns rows typed as Object; each is cast to TableStories and copied into
            // the typed list the adapter holds.
            @SuppressWarnings("unchecked")
            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStories.tableName, null, null, null, null, null, null);
            arrayList1 = new ArrayList<>();

            for (int i = 0; i < arrayList.size(); i++) {
                arrayList1.add((TableStories) arrayList.get(i));
            }

            mStoriesAdapter = new StoriesAdapter(arrayList1);
            mListView.setAdapter(mStoriesAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setSelectItem flips the expanded state when the same row is tapped again and
                    // clears the per-row flags; the redraw then applies the new selection to
                    // visible rows.
                    mStoriesAdapter.setSelectItem(position);
                    mStoriesAdapter.notifyDataSetChanged();
                    // When the tapped row is the last visible one or further down, scrolling to
                    // the next position brings its expanded panel into view; for example, with row
                    // 7 last visible, tapping row 7 scrolls to row 8.
                    if (mListView.getLastVisiblePosition() <= position) {
                        mListView.smoothScrollToPosition(position + 1);
                    }
                }
            });

            btnCreateStories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), CreateStoriesActivity.class);
                    getActivity().startActivity(intent);
                }
            });
            // The receiver is registered once per fragment, so a re-inflated or reused root view
            // keeps the one already registered. It is unregistered in onDestroy, not in
            // onDestroyView, to match that lifetime.
            registerBroast();
        }

        return mRootView.get();
    }

    /**
     * Guarded so repeated calls register at most one receiver for the collection-changed action.
     */
    private void registerBroast() {
        if (mCreateStoriesRecevier != null) {
            return;
        }
        mCreateStoriesRecevier = new CreateStoriesRecevier();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mCreateStoriesRecevier, new IntentFilter("com.fenromex.story.mobile.createstoies.brocast"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in registerBroast; the null check covers the case
        // where onCreateView never reached registration.
        if (mCreateStoriesRecevier != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCreateStoriesRecevier);
        }
    }

    /**
     * Reloads every collection row and redraws the list; the delete dialogs in the adapter send
     * its action through the local broadcast manager after changing the table.
     */
    private class CreateStoriesRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e("广播来了");
            if (dbManager == null) {
                dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
            }

            @SuppressWarnings("unchecked")
            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStories.tableName, null, null, null, null, null, null);
            // Cleared and refilled in place rather than reassigned, because the adapter keeps a
            // reference to this exact list.
            arrayList1.clear();
            for (int i = 0; i < arrayList.size(); i++) {
                arrayList1.add((TableStories) arrayList.get(i));
            }
            LogUtil.e("一共多少条" + arrayList1.size());
            mStoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one collection per row. The tapped row can be expanded to show action buttons, and
     * each button's handler is rebound on every getView call so recycled views act on the current
     * position.
     */
    private class StoriesAdapter extends BaseAdapter {
        /**
         * Per-row flags sized to the list when a selection is made; only the selected index is set
         * during a bind, and it is cleared again once that row is drawn.
         */
        private boolean[] istrue;
        private ArrayList<TableStories> mTableStories;

        StoriesAdapter(ArrayList<TableStories> mTableStories) {
            this.mTableStories = mTableStories;
        }

        @Override
        public int getCount() {
            return mTableStories.size();
        }

        @Override
        public Object getItem(int position) {
            return mTableStories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the id is not stored anywhere else.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when there is none to recycle; its child lookups are
            // cached in a ViewHolder stored as the view's tag and read back on reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_stories, null);
                viewHolder.storyName = (TextView) convertView.findViewById(R.id.title);
                viewHolder.storyFavoriteDate = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_favorite);
                viewHolder.storyDownloadState = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_downloadstate);
                viewHolder.storyTag = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_tag);
                viewHolder.storyType = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_storytype);
                viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_planfavorite_list_storyImage);
                viewHolder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_planfavorite_list_btnplay);
                viewHolder.storyPlan = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_plan);
                viewHolder.storyShare = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_share);
                viewHolder.storyContent = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_content);
                viewHolder.storyDownload = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_download);
                viewHolder.storyPlay = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_play);
                viewHolder.storyTextRead = (ImageView) convertView.findViewById(R.id.tv_text_read);
                viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_planfavorite_rl);
                viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_planfavorite_rl1);
                viewHolder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.below_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.storyName.setText(mTableStories.get(position).getName());

            String type = "";
            String tag = "";
            if(mTableStories.get(position).getType()!=null&&!mTableStories.get(position).getType().equals("")){
                String typeTemp = mTableStories.get(position).getType();
                LogUtil.e("type："+typeTemp);
                StringBuffer typeSB = new StringBuffer();
                // Each segment up to a colon contributes the text between the first vertical bar
                // and that colon; for "1|Fairy:2|Sleep:" the first pass takes "Fairy", leaves
                // "2|Sleep:", and the result is "Fairy Sleep ".
                while (typeTemp.indexOf(":")!= -1) {
                    typeSB.append(typeTemp.substring(typeTemp.indexOf("|") + 1, typeTemp.indexOf(":")));
                    typeTemp = typeTemp.substring(typeTemp.indexOf(":") + 1, typeTemp.length());
                    typeSB.append(" ");
                }
                // With no colon at all, nothing was collected, so the whole stored value is shown
                // as is; "Fairy" stays "Fairy".
                if(TextUtils.isEmpty(typeSB.toString())){
                    typeSB.append(typeTemp);
                }
                type = typeSB.toString();
                LogUtil.e("tag:"+tag);
            }

            // Deletion takes two dialogs: the first confirms deleting the collection, and its
            // first listener opens a second dialog whose two listeners decide whether the linked
            // stories are handled too.
            viewHolder.storyPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAlertDialog myAlertDialog = new MyAlertDialog(getActivity(), getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text);
                    myAlertDialog.setAlertDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dbManager == null) {
                                dbManager = new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
                            }
                            // Built inside the first dialog's handler, so it appears only after
                            // the first confirmation.
                            MyAlertDialog myAlertDialog = new MyAlertDialog(getActivity(), getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text_list);
                            myAlertDialog.setAlertDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.e("a");
                                    LogUtil.e(mTableStories.get(position).getId() + "");
                                    // Finds every link row tying this collection to a story,
                                    // matched by the collection's id.
                                    ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""}, null, null, null);
                                    LogUtil.e(arrayList.size() + "");
                                    if((null!=arrayList)&&arrayList.size()>0) {
                                        for (int i = 0; i < arrayList.size(); i++) {
                                            TableStoriesList mtTableStoriesListTemp = (TableStoriesList) arrayList.get(i);
                                            ContentValues contentValues = new ContentValues();
                                            // Each linked story row is marked with this download
                                            // state rather than deleted, matched through the
                                            // link's story nid.
                                            contentValues.put("story_downloaded_state", "DOWNLOAD_DELETE");
                                            LogUtil.e("delete nid :" + mtTableStoriesListTemp.getStoryNid());
                                            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_nid = ?", new String[]{"" + mtTableStoriesListTemp.getStoryNid()});

                                        }

                                        // The links are removed only after every linked story has
                                        // been marked, and only when at least one link existed.
                                        dbManager.deleteData(TableStoriesList.tableName, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""});
                                        // Sent through the activity context, not the local
                                        // broadcast manager, so receivers registered with
                                        // LocalBroadcastManager do not get it.
                                        getActivity().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                                    }

                                    // The collection row goes in both branches; the local
                                    // broadcast then makes CreateStoriesRecevier reload and redraw
                                    // the list.
                                    dbManager.deleteData(TableStories.tableName, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""});
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.e("b");
                                    // This listener removes only the collection row, leaving its
                                    // link rows and story rows unchanged.
                                    dbManager.deleteData(TableStories.tableName, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""});
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
                                }
                            }).create().show();

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();




                }
            });

            if(mTableStories.get(position).getTag()!=null&&!mTableStories.get(position).getTag().equals("")){
                String tagTemp = mTableStories.get(position).getTag();
                LogUtil.e("type："+tagTemp);
                StringBuffer tagSB = new StringBuffer();
                while (tagTemp.indexOf(":")!= -1) {
                    // The vertical bar is searched only before the colon, so a segment without one
                    // is taken whole; "Calm:3|Night:" gives "Calm Night ".
                    tagSB.append(tagTemp.substring(tagTemp.substring(0, tagTemp.indexOf(":")).indexOf("|") + 1, tagTemp.indexOf(":")));
                    tagTemp = tagTemp.substring(tagTemp.indexOf(":") + 1, tagTemp.length());
                    tagSB.append(" ");
                }
                // As with the type, a value with no colon is shown unchanged.
                if(TextUtils.isEmpty(tagSB.toString())){
                    tagSB.append(tagTemp);
                }
                tag = tagSB.toString();
                LogUtil.e("type:"+type);
            }

            // Needs a network connection; after confirmation it gathers the collection's stories
            // and publishes the collection through the presenter.
            viewHolder.storyDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetRequestTool.isNetworkAvailable(getActivity())) {
                        CustomToast.showToast(getActivity(), R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                    } else {
                        MyAlertDialog myAlertDialog = new MyAlertDialog(getActivity(), getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text);
                        myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Stories are gathered in link-row order; a link whose story nid
                                // matches no story row is skipped, so the list can be shorter than
                                // the link count.
                                ArrayList<StoryInformation> storyInformations = new ArrayList<StoryInformation>();
                                ArrayList<Object> arrayListList = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""}, null, null, null);
                                LogUtil.e("arrayListList.size:" + arrayListList.size());
                                for (int k = 0; k < arrayListList.size(); k++) {
                                    TableStoriesList tableStoriesList = (TableStoriesList) arrayListList.get(k);

                                    @SuppressWarnings("unchecked")
                                    ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{tableStoriesList.getStoryNid() + ""}, null, null, null);
                                    if (arrayListTemp.size() != 0) {
                                        LogUtil.e("arrayListTemp.size:" + arrayListTemp.size());
                                        StoryInformation storyInformationDB = (StoryInformation) arrayListTemp.get(0);
                                        storyInformations.add(storyInformationDB);
                                    }

                                }
                                // Only the collection and the gathered story list are passed; the
                                // presenter does the publishing from there.
                                new CreateStoriesPresenter(getActivity()).publish(mTableStories.get(position), storyInformations, false);
                            }
                        }).create().show();


                    }
                }
            });

            viewHolder.storyTag.setText(tag);
            viewHolder.storyType.setText(type);
            viewHolder.storyFavoriteDate.setText(type);

            // Stories type 1 rows get one state label and greyed play and download buttons; every
            // other value gets the other label and active buttons.
            if (mTableStories.get(position).getStoriesType() == 1) {
                viewHolder.storyDownloadState.setText("网络");
                // setClickable(false) is called after the download listener above is attached,
                // because setOnClickListener makes a view clickable; it also disables a play
                // listener left on a recycled view.
                viewHolder.storyPlay.setClickable(false);
                viewHolder.storyDownload.setClickable(false);
                viewHolder.storyPlay.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
                viewHolder.storyDownload.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
                LogUtil.e("不能点击");
            } else {
                LogUtil.e("能点击");
                // Set back to true explicitly, since a recycled view may have been disabled by an
                // earlier type 1 binding.
                viewHolder.storyDownload.setClickable(true);

                viewHolder.storyDownloadState.setText("本地");
                viewHolder.storyPlay.setClickable(true);
                viewHolder.storyPlay.setTextColor(getResources().getColor(R.color.black));
                viewHolder.storyDownload.setTextColor(getResources().getColor(R.color.black));

                // Opens the collection editor with the collection passed as the "myStories" extra.
                viewHolder.storyPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CreateStoriesActivity.class);
                        intent.putExtra("myStories", mTableStories.get(position));
                        getActivity().startActivity(intent);
                    }
                });
            }


            viewHolder.storyContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    storiesDetail(position);
                }
            });
            /**
             * 播放按钮
             */
            viewHolder.storyBtnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Link rows come back by story_order descending; with none, a toast is shown
                    // and nothing plays.
                    ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""}, null, null, "story_order desc");

                    if (arrayList.size() > 0) {
                        LogUtil.e(arrayList.size() + "");
                        String base_storiesName = "";
                        for (int i = 0; i < arrayList.size(); i++) {
                            TableStoriesList temp = (TableStoriesList) arrayList.get(i);
                            int Nid = temp.getStoryNid();
                            String Rid = temp.getStoryRid();
                            String storyName = temp.getStoryName();
                            String storiesName = temp.getStoriesName();
                            base_storiesName = storiesName;

                            int order = temp.getOrder();
                            LogUtil.e("nid:" + Nid);
                            LogUtil.e("rid:" + Rid);
                            LogUtil.e("storyName:" + storyName);
                            LogUtil.e("storiesName:" + storiesName);
                            LogUtil.e("order:" + order);

                            // Copies the collection name and order into each linked story row, so
                            // the story table alone can then be queried by collection name.
                            ContentValues cv = new ContentValues();
                            cv.put("story_list_name", storiesName);
                            cv.put("story_list_order", order);
                            dbManager.update(DBHelper.DB_STORY_TABLE, cv, "story_nid = ?", new String[]{Nid + ""});


                        }
                        // base_storiesName holds the name from the last link row read; the story
                        // in that collection with the latest story_play_time is chosen.
                        ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{base_storiesName}, null, null, "story_play_time desc");
                        if (arrayListTemp.size() > 0) {
                            StoryInformation temp = (StoryInformation) arrayListTemp.get(0);
                            // The chosen story is set as both the current story and the story list
                            // on the shared player, then pauseOrPlayer toggles playback.
                            MediaPlayerManager mediaPlayerManager = MyApplication.getInstance().getMediaPlayerManager();
                            LogUtil.e("播放：" + temp.getStoryName());
                            mediaPlayerManager.setStoryInformation(temp);
                            mediaPlayerManager.setStoryInformations(temp);
                            mediaPlayerManager.pauseOrPlayer();
                        } else {
                            LogUtil.e("异常");
                        }


                    } else {
                        // Reached only when the collection has no link rows; links whose story
                        // rows are missing reach the log branch above instead.
                        CustomToast.showToast(getActivity(), "异常");
                    }

                }
            });

            viewHolder.storyShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 1 collections are shared directly by copying their name, intro, nid,
                    // rid, tag and type into a StoryInformation sent to ShareActivity as
                    // "myStory".
                    if (mTableStories.get(position).getStoriesType() == 1) {
                        StoryInformation storyInformation = new StoryInformation();
                        storyInformation.setStoryName(mTableStories.get(position).getName());
                        storyInformation.setStoryIntrodution(mTableStories.get(position).getIntro());
                        storyInformation.setStoryNid(mTableStories.get(position).getNid());
                        storyInformation.setStoryRandomID(mTableStories.get(position).getRid());
                        storyInformation.setStoryTage(mTableStories.get(position).getTag());
                        storyInformation.setStoryType(mTableStories.get(position).getType());

                        Intent intent1 = new Intent(getActivity(), ShareActivity.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("myStory", storyInformation);
                        intent1.putExtras(bundle1);

                        startActivity(intent1);

                    } else {
                        // Other collections need the network and a confirmation; their stories are
                        // then gathered the same way as for publishing and passed to the
                        // presenter's share.
                        if (!NetRequestTool.isNetworkAvailable(getActivity())) {
                            CustomToast.showToast(getActivity(), R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                        } else {
                            MyAlertDialog myAlertDialog = new MyAlertDialog(getActivity(), getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text);
                            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    ArrayList<StoryInformation> storyInformations = new ArrayList<StoryInformation>();
                                    ArrayList<Object> arrayListList = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, "stories_id = ?", new String[]{mTableStories.get(position).getId() + ""}, null, null, null);
                                    LogUtil.e("arrayListList.size:" + arrayListList.size());
                                    for (int k = 0; k < arrayListList.size(); k++) {
                                        TableStoriesList tableStoriesList = (TableStoriesList) arrayListList.get(k);

                                        @SuppressWarnings("unchecked")
                                        ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{tableStoriesList.getStoryNid() + ""}, null, null, null);
                                        if (arrayListTemp.size() != 0) {
                                            LogUtil.e("arrayListTemp.size:" + arrayListTemp.size());
                                            StoryInformation storyInformationDB = (StoryInformation) arrayListTemp.get(0);
                                            storyInformations.add(storyInformationDB);
                                        }

                                    }
                                    new CreateStoriesPresenter(getActivity()).share(mTableStories.get(position), storyInformations);
                                }
                            }).create().show();


                        }

                    }
                }
            });


            // The selected row is drawn from the stored expanded flag, so a rebind keeps its
            // state. Every other row visited is drawn collapsed. When setSelectItem is -1 this
            // block is skipped and the row keeps whatever look its recycled view had.
            if (
                    setSelectItem != -1) {
                // Re-marks the selected index on every bind, because the selected row's own pass
                // clears its flag once drawn.
                istrue[
                        setSelectItem] = true;

                for (int i = 0; i < mTableStories.size();
                        i++) {
                    // The list can grow through the receiver after istrue was sized, so indexes
                    // past the array end are skipped.
                    if (i >= istrue.length) break;
                    if (istrue[
                            i]
                            ) {
                        if (setSelectItem
                                == position) {
                            if (!expanded) {
                                viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                                viewHolder.relativeLayout2.setVisibility(View.GONE);
                                istrue[i] = false;
                                viewHolder.mLinearLayout.setVisibility(View.GONE);
                            } else {
                                // The extra content below the selected row shows only when that
                                // row is the last one and past index 3; with ten rows, selecting
                                // row 9 shows it and selecting row 2 does not.
                                if (setSelectItem == mTableStories.size() - 1 && setSelectItem > 3) {
                                    viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.mLinearLayout.setVisibility(View.GONE);
                                }
                                viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                                viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
                                istrue[i] = false;
                            }
                        } else {
                            // A row other than the selected one is drawn collapsed with a white
                            // background.
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            viewHolder.mLinearLayout.setVisibility(View.GONE);
                        }
                    }
                }

            }


            String imageUrl = "";
            if (!TextUtils.isEmpty(mTableStories.get(position).getPic())) {
                imageUrl = mTableStories.get(position).getPic();
            }
            LogUtil.e("imageUrl:" + imageUrl);
            // Any path without "http" is wrapped as a file URI so the image loader reads it from
            // local storage.
            if (!imageUrl.contains("http")) {
                imageUrl = ImageDownloader.Scheme.FILE.wrap(imageUrl);
            }

            ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());

            return convertView;
        }

        /**
         * Type 0 collections open in the editor; every other type opens a web page for the
         * collection.
         */
        private void storiesDetail(int position) {
            if (arrayList1.get(position).getStoriesType() == 0) {
                Intent intent = new Intent(getActivity(), CreateStoriesActivity.class);
                intent.putExtra("myStories", mTableStories.get(position));
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), WebViewForAllActivity.class);
                intent.putExtra("title", "故事集");
                intent.putExtra("name", arrayList1.get(position).getName());
                // The URL joins the server base, the detail path, the nid and the rid; nid 12 with
                // rid "ab" gives the base followed by "stories-detail/12/ab".
                intent.putExtra("url", MyConstant.COMPANY_SERVER + "stories-detail/" + arrayList1.get(position).getNid() + "/" + arrayList1.get(position).getRid());
                startActivity(intent);
            }
        }

        /**
         * Tapping the same row toggles expansion, and tapping a different row always expands:
         * selecting 3 gives true, 3 again gives false, then 5 gives true.
         */
        public void setSelectItem(int setSelectItem) {
            expanded = !(setSelectItem == this.setSelectItem && expanded);
            this.setSelectItem = setSelectItem;
            // Reallocated on every selection at the current list size, which clears all flags.
            this.istrue =
                    new boolean[mTableStories.size()];
        }

        /**
         * Index of the selected row; -1 means none, and getView then skips the selection drawing.
         */
        private int setSelectItem = -1;

        /**
         * Whether the row at setSelectItem is drawn expanded; selecting the same row again flips it.
         */
        private boolean expanded;

        /**
         * Caches child view lookups for a row so recycled views skip findViewById.
         */
        private class ViewHolder {
            private TextView storyName;
            private TextView storyDownloadState;
            private TextView storyFavoriteDate;
            private TextView storyTag;
            private TextView storyType;
            private ImageView storyImage;
            private ImageView storyBtnPlay;
            private Button storyPlan;
            private Button storyShare;
            private Button storyContent;
            private Button storyDownload;
            private Button storyPlay;
            private RelativeLayout relativeLayout;
            /**
             * The panel shown only while its row is expanded.
             */
            private LinearLayout relativeLayout2;
            private ImageView storyTextRead;
            private LinearLayout mLinearLayout;
        }

    }

}
