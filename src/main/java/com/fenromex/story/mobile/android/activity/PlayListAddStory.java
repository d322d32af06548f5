/*
 * Lets the user choose stories to tag with the list name passed in the "storyName" extra. onCreate
 * queries stories that are favourites, downloaded or recommended, keeps those not already in that
 * list, and gives their names plus a matching all-false selection array to MyAlertAdapter.
 * Confirming writes the list name onto each selected story, matched by URL. It returns result 0
 * with the list name, or 1 if nothing was picked; cancel and back also return 1. The adapter's
 * arrays must stay in arrayList order, because selections are mapped back by index.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.MyAlertAdapter;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表-添加已存在故事
 */
public class PlayListAddStory extends CompatStatusBarActivity {
	private MyAlertAdapter mMyAlertAdapter;
	private RelativeLayout sureBtn, cancelBtn;
	private ListView mListView;
	private TextView mTextView;
	private boolean nothingSelected = true;
	private String storyName;
	private DBManager dbManager;
	private ArrayList<StoryInformation> arrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_list_story_add);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		// From Android 4.4 (KITKAT) up, the toolbar and the status bar both take the command
		// colour from resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int statusColor = ContextCompat.getColor(this, R.color.commandColorActvity);
			// 设置ToolBar背景颜色
			toolbar.setBackgroundColor(statusColor);
			setImmersiveStatusBar(true, statusColor);
			toolbar.setVisibility(View.VISIBLE);
			// 设置状态栏显示
			setBarVisiable(View.VISIBLE);
		} else {// Android系统4.4以下不显示状态栏和ToolBar
			toolbar.setVisibility(View.GONE);
			setBarVisiable(View.GONE);
		}

		init();
		mTextView.setText(R.string.add_story_to_list_title);
		storyName = getIntent().getStringExtra("storyName");
		LogUtil.e(storyName);
		dbManager = new DBManager(this, DBHelper.getDBName(this));
		arrayList = new ArrayList<>();
		// A row matches if any one condition holds. The three arguments bind in order to the
		// favourite, downloaded and recommended columns, and each returned item is cast to
		// StoryInformation below.
		List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null,
				"story_favorite_state = ? or story_downloaded_state = ? or story_recommended_state = ? ",
				new String[] { "TRUE", "DOWNLOAD_DOWNLADED", "TRUE" }, null, null, null);
		LogUtil.e("数据库查询");
		LogUtil.e("list:" + list.size());

		for (int i = 0; i < list.size(); i++) {
			StoryInformation storyInformation = (StoryInformation) list.get(i);
			LogUtil.e("playList-name:" + storyInformation.getStoryName());
			LogUtil.e("getStoryPlayerList :" + storyInformation.getStoryPlayerList());
			// 代表什么播放列表都没有添加
			if (storyInformation.getStoryPlayerList() == null) {
				arrayList.add(storyInformation);
			}
			// 代表属于其他播放列表
			else if (!storyInformation.getStoryPlayerList().equals(storyName)) {
				arrayList.add(storyInformation);
			}
		}

		String[] storyNameArray = new String[arrayList.size()];
		// Java fills a new boolean array with false, so every row starts unselected.
		boolean[] selections = new boolean[arrayList.size()];

		for (int i = 0; i < arrayList.size(); i++) {
			storyNameArray[i] = arrayList.get(i).getStoryName();
		}

		mMyAlertAdapter = new MyAlertAdapter(PlayListAddStory.this, storyNameArray, selections);

		mListView.setAdapter(mMyAlertAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMyAlertAdapter.setItemSelect(position);
			}
		});
	}

	private void init() {
		sureBtn = (RelativeLayout) findViewById(R.id.y);
		cancelBtn = (RelativeLayout) findViewById(R.id.x);
		mListView = (ListView) findViewById(R.id.dialog_listview);
		mTextView = (TextView) findViewById(R.id.dialog_tv_title);

		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index i in these arrays refers to the same story as arrayList.get(i), because
				// both were built from arrayList in the same order.
				boolean[] isSelects = mMyAlertAdapter.getIsSelects();
				String[] storyNames = mMyAlertAdapter.getStoryNames();
				ContentValues contentValues = new ContentValues();
				for (int i = 0; i < isSelects.length; i++) {
					if (isSelects[i]) {
						LogUtil.e("str:" + storyNames[i]);
						LogUtil.e("arrayList.get(i).getStoryUrl():" + arrayList.get(i).getStoryUrl());
						nothingSelected = false;
						// The same ContentValues is reused. Each put overwrites its single key
						// with the same value, so every update writes only story_list_name.
						contentValues.put("story_list_name", storyName);
						dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
								new String[] { arrayList.get(i).getStoryUrl() });
					}
				}
				// Callers tell the outcomes apart only by the literal codes: 1 when nothing was
				// chosen or on cancel or back, and 0 with the list name when at least one story
				// was updated.
				if (nothingSelected) {
					LogUtil.e("!!!!!!!!!!!");
					setResult(1);
					finish();
				} else {
					setResult(0, new Intent().putExtra("storyName", storyName));
					finish();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(1);
				finish();

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Result 1 is set before finishing, so the back key reports the same outcome as cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		nothingSelected = true;
		super.onDestroy();
	}

}
