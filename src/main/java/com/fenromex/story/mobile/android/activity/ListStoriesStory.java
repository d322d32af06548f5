/*
 * Shows a list of stories handed in by the caller and lets the user change which stories it holds,
 * then hands the edited list back. The "storyinformation" extra fills mStoryInformations, and the
 * adapter renders that same list object. Tapping the add view queries the local database for
 * stories not marked deleted and opens TagOrTypeActivity with names and preselection flags.
 * onActivityResult rebuilds the list from the returned flags. Back, by key or button, returns the
 * list through goBack. The click handler must run before the result arrives, because
 * onActivityResult reads arrayList by index.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class ListStoriesStory extends CompatStatusBarActivity {
    /**
     * The same instance is given to MyAdapter, so clearing and refilling it in place is what
     * changes the rows on screen.
     */
    private ArrayList<StoryInformation> mStoryInformations;
    private DBManager dbManager;
    ListView mListView;
    TextView mAddButton;
    MyAdapter mMyAdapter;
    ImageView goBackBtn;
    /**
     * storyName and isSelect are sized from arrayList on each tap, so index i in all three refers
     * to the same database row.
     */
    String[] storyName;
    boolean[] isSelect;
    private TextView contentTv;
    /**
     * Snapshot of the query result from the last tap. onActivityResult maps the returned flags
     * back to stories through it.
     */
    private ArrayList<Object> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_stories_story);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On KitKat and later the toolbar gets the accent colour and an immersive status bar. On
        // older versions both the toolbar and the bar are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            mToolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        Intent intent = getIntent();
        mListView = (ListView) findViewById(R.id.listview);
        contentTv = (TextView) findViewById(R.id.tv_content);
        // The database manager is created only once per activity instance.
        if (dbManager == null) {
            dbManager = new DBManager(ListStoriesStory.this, DBHelper.getDBName(ListStoriesStory.this));
        }
        // The caller must supply this extra, because the list is dereferenced right below.
        mStoryInformations = (ArrayList<StoryInformation>) intent.getSerializableExtra("storyinformation");
        mMyAdapter = new MyAdapter(mStoryInformations);
        mListView.setAdapter(mMyAdapter);
        mAddButton = (TextView) findViewById(R.id.x);
        // The empty-state text is shown only when there are no stories, and notifyAdatper keeps
        // this in step later.
        if (mStoryInformations.size() == 0) {
            contentTv.setVisibility(View.VISIBLE);
        } else {
            contentTv.setVisibility(View.GONE);
        }
        goBackBtn = (ImageView) findViewById(R.id.y);
        goBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //数据库中未删除的数据
                arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state != ?",
                        new String[]{"DOWNLOAD_DELETE"}, null, null, null);
                // Sizing the arrays from the query result keeps them aligned with arrayList.
                storyName = new String[arrayList.size()];
                isSelect = new boolean[arrayList.size()];
                for (int i = 0; i < arrayList.size(); i++) {
                    storyName[i] = ((StoryInformation) arrayList.get(i)).getStoryName();
                }
                // A database row starts selected when its story URL equals the URL of any story
                // already in the list. For example, rows [A, B, C] against a list holding [C] give
                // isSelect = [false, false, true].
                for (int i = 0; i < arrayList.size(); i++) {
                    for (int j = 0; j < mStoryInformations.size(); j++) {
                        if (((StoryInformation) arrayList.get(i)).getStoryUrl().equals(mStoryInformations.get(j).getStoryUrl())) {
                            isSelect[i] = true;
                        }
                    }
                }
                // The chooser gets a title, the preselection flags, the names and a "max" limit.
                // That limit is read from ServicesConfig and must parse as a decimal integer, or
                // parseInt throws.
                Intent intent = new Intent(ListStoriesStory.this, TagOrTypeActivity.class);
                intent.putExtra("title", "请您选择故事");
                intent.putExtra("item_select", isSelect);
                intent.putExtra("storyName", storyName);
                intent.putExtra("max", Integer.parseInt(new ServicesConfig().changeServicesUrl(ListStoriesStory.this, ServicesConfig.STORIESMAX)));
                // The same request code is checked in onActivityResult.
                startActivityForResult(intent, 293);
            }
        });
    }

    /**
     * goBack sets the result and finishes first, and the key is then still passed on to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the current list, edited or not, under the same key it arrived with, always with
     * RESULT_OK.
     */
    private void goBack() {
        Intent isOkIntent = new Intent();
        LogUtil.e("mStoryInformations size : " + mStoryInformations.size());
        isOkIntent.putExtra("storyinformation", mStoryInformations);
        setResult(RESULT_OK, isOkIntent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("TAG->requestCode:" + requestCode);
        LogUtil.e("TAG->resultCode:" + resultCode);
        // Other request codes, or any result other than TagOrTypeActivity.OK, leave the list
        // untouched.
        if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {
            // 获取存储在数据中的数据
            boolean[] return_position = data.getBooleanArrayExtra("return_position");
            // The list is rebuilt in database query order, not its earlier order. For example,
            // flags [true, false, true] keep rows 0 and 2 of arrayList. The returned array must
            // not be longer than arrayList.
            isSelect = return_position;
            mStoryInformations.clear();
            for (int j = 0; j < isSelect.length; j++) {
                if (isSelect[j]) {
                    mStoryInformations.add((StoryInformation) arrayList.get(j));
                }

            }
            notifyAdatper();
        }

    }

    /**
     * Toggles the empty-state text, then tells the list view to redraw from the mutated list.
     */
    private void notifyAdatper() {
        if (mStoryInformations.size() == 0) {
            contentTv.setVisibility(View.VISIBLE);
        } else {
            contentTv.setVisibility(View.GONE);
        }
        mMyAdapter.notifyDataSetChanged();
    }

    /**
     * Holds a reference to the activity's list, not a copy, so getCount and getView always see its
     * current contents.
     */
    private class MyAdapter extends BaseAdapter {
        ArrayList<StoryInformation> mStoryInformations;

        MyAdapter(ArrayList<StoryInformation> sis) {
            this.mStoryInformations = sis;
        }

        @Override
        public int getCount() {
            return mStoryInformations.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StoryInformation storyInformation = mStoryInformations.get(position);
            ViewHolder viewHolder;
            // A row view is inflated only when there is none to recycle, and its child lookups are
            // cached in the tag. Because recycled rows keep the old state, each branch below sets
            // visibility, text, enabled state and colour explicitly.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ListStoriesStory.this).inflate(R.layout.item_fragment_planfavorite_list, null);
                viewHolder.storyName = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_storyName);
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
            // The text-read icon appears only when the story has a non-empty source nid.
            if (storyInformation.getSourceStoryNid() == null || storyInformation.getSourceStoryNid().equals("")) {
                viewHolder.storyTextRead.setVisibility(View.GONE);
            }else {
                viewHolder.storyTextRead.setVisibility(View.VISIBLE);
            }
            LogUtil.e("productId:"+storyInformation.getStoryProductID());
            // An empty or null product id takes the download labels, and any other id takes the
            // purchase labels. The "".equals test comes first because it cannot throw on null.
            if ("".equals(storyInformation.getStoryProductID()) || storyInformation.getStoryProductID() == null) {
                if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
                    viewHolder.storyDownloadState.setText("已下载");
                    viewHolder.storyDownload.setEnabled(false);
                    viewHolder.storyDownload.setText("下载");
                    viewHolder.storyDownload.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
                } else {
                    viewHolder.storyDownload.setText("下载");
                    viewHolder.storyDownloadState.setText("未下载");
                    viewHolder.storyDownload.setEnabled(true);
                    viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
                }
            } else {
                // For stories with a product id, both downloaded and downloading states count as
                // bought, and the button is disabled.
                if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState()) || "DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())) {
                    viewHolder.storyDownloadState.setText("已购买");
                    viewHolder.storyDownload.setText("购买");
                    viewHolder.storyDownload.setEnabled(false);
                    viewHolder.storyDownload.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
                } else {
                    viewHolder.storyDownload.setText("购买");
                    viewHolder.storyDownloadState.setText("未购买");
                    viewHolder.storyDownload.setEnabled(true);
                    viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
                }
            }
            viewHolder.storyName.setText(storyInformation.getStoryName());
            viewHolder.storyFavoriteDate.setText(Common.parseTime(storyInformation.getStoryFavoriteTime()));
            // TextUtils.isEmpty covers null and empty, so a missing type or tag falls back to the
            // string resources.
            if (!TextUtils.isEmpty(storyInformation.getStoryType())) {
                viewHolder.storyType.setText(storyInformation.getStoryType());
            } else {
                viewHolder.storyType.setText(R.string.no_type);
            }
            if (!TextUtils.isEmpty(storyInformation.getStoryTage())) {
                viewHolder.storyTag.setText(storyInformation.getStoryTage());
            } else {
                viewHolder.storyTag.setText(R.string.no_tag);
            }
            // The play icon is hidden on every row.
            viewHolder.storyBtnPlay.setVisibility(View.GONE);
            String imageUrl = storyInformation.getStoryPictureUrl();
            LogUtil.e("locpic:" + storyInformation.getStoryLocalPicture());
            LogUtil.e("urlpic:" + storyInformation.getStoryPictureUrl());
            if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
                imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
            }
            ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());
            return convertView;
        }

        /**
         * Cached child views of one row, kept in the row view's tag.
         */
        class ViewHolder {
            private TextView storyName;
            private TextView storyDownloadState;
            private TextView storyTag;
            private TextView storyType;
            private ImageView storyImage;
            private ImageView storyBtnPlay;
            private Button storyPlan;
            private Button storyShare;
            private Button storyDownload;
            private Button storyPlay;
            private Button storyContent;
            private ImageView storyTextRead;
            private RelativeLayout relativeLayout;
            private LinearLayout relativeLayout2;
            private TextView storyFavoriteDate;
            private LinearLayout mLinearLayout;
        }
    }


}
