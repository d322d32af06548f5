/*
 * Shows a play list in a RecyclerView that handles touch gestures, backed by a MediaPlayerManager
 * this activity creates for itself. onCreate opens the database and binds the player service, then
 * builds the views and the adapter; onDestroy unbinds. When the service connection is reported,
 * the listener asks the manager to initialise its main song info. Tapping a row marks it as the
 * adapter's selected item.
 */
package com.fenromex.story.mobile.android.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.PlayListListAdapter;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.MyItemTouchCallback;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import java.util.ArrayList;

/**
 * 播放列表类
 */
public class PlayListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 弹出列表控件
	 */
	private ImageView popPlayListSelectlist;
	private ImageView popPlayListManager;
	private ImageView popPlayListAdd;
	private ImageView popPlayListBack;
	private ImageView popPlayListPlay;
	private RecyclerView recyclerView;
	private TextView popPlayListPlayerListName;
	private ArrayList<Object> popPlayListStoryInformations;

	private MediaPlayerManager mediaPlayerManager;
	private PlayListListAdapter playListListAdapter;
	private ImageView addListBtn;

	private DBManager dbManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwindow_list_playerlist);

		// Both managers are created before init, because the adapter constructor receives them.
		dbManager = new DBManager(this, DBHelper.getDBName(this));
		mediaPlayerManager = new MediaPlayerManager(this);
		// The listener is set before binding, so it is already in place when the connection is
		// reported.
		mediaPlayerManager.setConnectionListener(mConnectionListener);
		mediaPlayerManager.startAndBindService();

		init();
		initListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances startAndBindService from onCreate.
		mediaPlayerManager.unbindService();
	}

	/**
	 * 实例化播放页面的监听
	 */
	private MediaPlayerManager.ServiceConnectionListener mConnectionListener = new MediaPlayerManager.ServiceConnectionListener() {
		// A lost service connection is ignored; nothing here is reset.
		@Override
		public void onServiceDisconnected() {

		}

		@Override
		public void onServiceConnected() {
			// Called from the connection callback, so the manager's service connection has been
			// reported before the song info is initialised.
			mediaPlayerManager.initPlayerMain_SongInfo();
		}
	};

	/**
	 * Must run after init, which looks up every view these listeners attach to; called earlier,
	 * each field would still be null.
	 */
	private void initListener() {
		popPlayListSelectlist.setOnClickListener(this);
		popPlayListManager.setOnClickListener(this);
		popPlayListAdd.setOnClickListener(this);
		popPlayListBack.setOnClickListener(this);
		popPlayListPlay.setOnClickListener(this);
		addListBtn.setOnClickListener(this);
	}

	private void init() {
		popPlayListSelectlist = (ImageView) findViewById(R.id.popwindow_playerlist_btn_clear);
		popPlayListManager = (ImageView) findViewById(R.id.popwindow_playerlist_listmanager);
		popPlayListAdd = (ImageView) findViewById(R.id.popwindow_playerlist_add);
		popPlayListBack = (ImageView) findViewById(R.id.popwindow_playerlist_back);
		popPlayListPlay = (ImageView) findViewById(R.id.popwindow_playerlist_play);
		addListBtn = (ImageView) findViewById(R.id.popwindow_playerlist_btn_selectlist);
		recyclerView = (RecyclerView) findViewById(R.id.popwindow_playerlist_recyclerView);
		popPlayListPlayerListName = (TextView) findViewById(R.id.popwindow_list_playerlist_listname);

		popPlayListStoryInformations = new ArrayList<>();

		// The adapter starts on an empty list, and nothing in this class adds stories to it.
		ArrayList<StoryInformation> storyInformations = new ArrayList<>();

		playListListAdapter = new PlayListListAdapter(storyInformations,
				dbManager, mediaPlayerManager);

		recyclerView.setAdapter(playListListAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		playListListAdapter
				.setOnItemClickListener(new PlayListListAdapter.OnRecyclerViewItemClickListener() {
					// Records the tapped position, then notifyDataSetChanged rebinds every row, so
					// the old selection is redrawn along with the new one.
					@Override
					public void onItemClick(View view, int position) {
						playListListAdapter.setSelectItem(position);
						playListListAdapter.notifyDataSetChanged();
					}
				});

		// ItemTouchHelper sends drag and swipe gestures on the list to MyItemTouchCallback, which
		// wraps the same adapter.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
				new MyItemTouchCallback(playListListAdapter));
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

}
