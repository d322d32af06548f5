/*
 * Wraps a bound MediaPlayerService so screens can drive playback without touching the binder
 * directly. startAndBindService binds with auto-create. Once the connection callback stores the
 * service reference, each forwarding method passes its call through; before that, or after the
 * connection is lost, they do nothing or return -1 or null. playWithView chooses between playing
 * at once and asking through a dialog, using isMoreThan and makeView. The context-taking player
 * checks the download state before handing off, then sends the list broadcast and refreshes the
 * notification. Each bind should be paired with unbindService when the owning screen is destroyed.
 */
package com.fenromex.story.mobile.android.service;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 专门管理服务绑定和service相关操作的类
 */
public class MediaPlayerManager {
	/** 获取播放状态 */
	public static final int STATE_NULL = 0;
	/**
	 * The STATE_ values are what the service reports through getPlayerState; this class itself
	 * returns -1, not STATE_NULL, while no service is connected.
	 */
	public static final int STATE_BUFFER = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_PLAYER = 3;
	public static final int STATE_PREPARE = 4;
	public static final int STATE_OVER = 5;
	public static final int STATE_STOP = 6;
	/** 播放模式 */
	public static final int MODE_CIRCLELIST = 50;
	public static final int MODE_CIRCLEONE = 51;
	public static final int MODE_SEQUENCE = 52;

	/** 获取播放来源 */
	public static final int PLAYERFLAG_WEB = 0;
	public static final int PLAYERFLAG_FOLDER = 4;
	public static final int PLAYERFLAG_DOWNLOAD = 9;
	/** 获取播放操作 flag */
	public static final int FLAG_INIT = 2;
	public static final int FLAG_NEXT = 600;
	public static final int FLAG_PAUSE = 500;
	public static final int FLAG_START = 400;
	public static final int FLAG_PREPARE = 1;
	public static final int FLAG_BUFFERING = 4;
	public static final int FLAG_CHANGED = 0;
	public static final int FLAG_LIKED = 700;
	public static final int FLAG_FAVORITE = 707;
	public static final int INITPLAYER = 100;
	public static final int FLAG_LIST = 3;
	public static final int FLAG_RESET = 5;
	public static final int ACTION_MUSIC_START_URL = 6;
	// 当前服务音乐flag
	public static final int SERVICE_RESET_PLAYLIST = 0;
	public static final int SERVICE_MUSIC_PAUSE = 1;
	public static final int SERVICE_MUSIC_PLAYERORPAUSE = 2;
	public static final int SERVICE_MUSIC_PREV = 3;
	public static final int SERVICE_MUSIC_NEXT = 4;
	public static final int SERVICE_MUSIC_INIT = 6;
	public static final int SERVICE_MUSIC_STOP = 5;
	/** 广播 action */
	public static final String BROADCASTRECEVIER_ACTON = "com.fenromex.story.mobile.music.brocast";
	public static final String SERVICE_ACTION = "com.fenromex.story.mobile.android.meidaplayer";

	// 用于上下文
	private ContextWrapper mContextWrapper;

	// 用于保存服务对象便于进行控制
	private MediaPlayerService mMediaPlayerService;

	// 是否已绑定服务
	private boolean mIsBound;

	/**
	 * Optional callback told when the service reference is set or cleared; it is read inside the
	 * connection callbacks, so setting it after binding still applies to later connection events.
	 */
	private ServiceConnectionListener mConnectionListener;

	public void setConnectionListener(ServiceConnectionListener listener) {
		mConnectionListener = listener;
	}

	/**
	 * Forwards only when connected, otherwise the call is dropped, the same pattern every
	 * forwarding method below follows.
	 */
	public void initPlayerMain_SongInfo() {
		if (mMediaPlayerService != null) {
			mMediaPlayerService.initPlayerMain_SongInfo();
		}
	}

	public interface ServiceConnectionListener {
		void onServiceConnected();
		void onServiceDisconnected();
	}

	/**
	 * One connection object is shared by bind and unbind, since Android matches unbindService to
	 * the same ServiceConnection instance that was passed to bindService.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the connection is lost, not on unbindService; clearing the
			// reference turns the forwarding methods into no-ops until the service connects again.
			mMediaPlayerService = null;
			if (mConnectionListener != null) {
				mConnectionListener.onServiceDisconnected();
			}
		}

		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service) {
			LogUtil.e("mMediaPlayerService  onServiceConnected");
			// The cast holds only for a local MediaPlayerBinder in the same process; the reference
			// is stored before the listener runs so the listener can already use the forwarding
			// methods.
			mMediaPlayerService = ((MediaPlayerService.MediaPlayerBinder) service)
			.getService();
			if (mConnectionListener != null) {
				mConnectionListener.onServiceConnected();
			}
		}
	};

	/**
	 * 构造函数,方便进行Context操作
	 * 
	 * @param cw
	 */
	public MediaPlayerManager(ContextWrapper cw) {
		super();
		this.mContextWrapper = cw;
	}

	/**
	 * 绑定Media服务 记得在activity销毁的时候 进行
	 * {@link #unbindService()}
	 * 
	 */
	public void startAndBindService() {
		// 绑定服务
		boolean isBound = mContextWrapper.bindService(new Intent(
			mContextWrapper, MediaPlayerService.class), mServiceConnection,
		Context.BIND_AUTO_CREATE);
		// ORing keeps the flag true once any bind has succeeded, so a later failed bind does not
		// stop unbindService from releasing the earlier binding; true followed by false stays
		// true.
		mIsBound = mIsBound || isBound;
		LogUtil.e("mMediaPlayerService 绑定服务:" + isBound);
	}
	
	 
	
	public void stop() {
		if (mMediaPlayerService != null) {
			LogUtil.e("stop");
			mMediaPlayerService.stop();
		}
	}
	public void stopDownSound() {
		if (mMediaPlayerService != null) {
			LogUtil.e("stop");
			mMediaPlayerService.stopDownSound();
		}
	}
	/**
	 * 取消绑定Media服务
	 * 
	 * 
	 */
	public void unbindService() {
		// Unbinding happens whenever a binding was made, whether or not the service is connected.
		if (mIsBound) {
			// Clearing the flag before unbinding makes a repeated call a no-op instead of a second
			// unbind.
			mIsBound = false;
			mContextWrapper.unbindService(mServiceConnection);
		}
	}

	/**
	 * 设置播放模式
	 * 
	 */
	public void setPlayerMode(int playerMode) {
		if (mMediaPlayerService != null) {
			mMediaPlayerService.setPlayerMode(playerMode);
		}
	}

	/**
	 * Getters return -1, or null for objects, while unconnected, so callers must not treat -1 as a
	 * real id, flag, state, progress, mode or duration.
	 */
	public int getSongId() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getSongId();
		} else {
			return -1;
		}
	}

	public int getPlayerFlag() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getPlayerFlag();
		} else {
			return -1;
		}
	}

	public int getPlayerState() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getPlayerState();
		} else {
			return -1;
		}
	}

	/**
	 * 
	 * 设置进度条 .
	 * 
	 * @param msec
	 */
	public void seekTo(int msec) {
		if (mMediaPlayerService != null) {
			mMediaPlayerService.seekTo(msec);
		}
	}

	public String getTitle() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getTitle();
		} else {
			return null;
		}
	}

	public int getPlayerProgress() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getPlayerProgress();
		} else {
			return -1;
		}
	}

	public int getPlayerDuration() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getPlayerDuration();
		} else {
			return -1;
		}
	}

	public void nextPlayer() {
		if (mMediaPlayerService != null) {
			mMediaPlayerService.nextPlayer();
		}
	}

	public void previousPlayer() {
		if (mMediaPlayerService != null) {
			mMediaPlayerService.previousPlayer();
		}
	}

	public void pauseOrPlayer() {
		if (mMediaPlayerService != null) {
			// When the last playback ended or was stopped, the service is flagged through
			// setIsFirstNoClear before the toggle; the state is read fresh from the service on
			// each call.
			if(getPlayerState()==STATE_OVER||getPlayerState()==STATE_STOP){
				mMediaPlayerService.setIsFirstNoClear(true);
			}
			mMediaPlayerService.pauseOrPlayer();
		}
		// The notification refresh runs even without a service, in which case it receives -1 as
		// the state.
		MusicNotification musicNotification = MusicNotification
		.getInstance(mContextWrapper);
		musicNotification.setViewChange(getPlayerState());
	}

	/**
	 * 检查下载状态后调用服务播放，并发送列表广播、刷新通知栏
	 * 
	 * @param context
	 * @param id
	 * @param playerFlag
	 * @param time
	 * @param storyInformation
	 */
	public void player(Context context, int id, int playerFlag, int time,
		StoryInformation storyInformation) {
		LogUtil.e("player: " + mMediaPlayerService);
		LogUtil.e("player-----------flag: " + playerFlag);
		// Download checks apply only to stories with a non-empty source nid; each failed check
		// shows the same guide toast and returns without playing, while other stories go straight
		// to the service.
		if (storyInformation != null
			&& storyInformation.getSourceStoryNid() != null
			&& !storyInformation.getSourceStoryNid().equals("")) {
			LogUtil.e("" + storyInformation.getStoryDownloadState());
			if (storyInformation.getStoryDownloadState() == null) {
				CustomToast.showToast(context, R.string.search_guide_listen);
				return;
			}
			// The state must equal the literal "DOWNLOAD_DOWNLADED" exactly; any other value,
			// including a missing one, blocks playback.
			if (!storyInformation.getStoryDownloadState().equals(
				"DOWNLOAD_DOWNLADED")) {
				CustomToast.showToast(context, R.string.search_guide_listen);
				return;
			}
			// An empty local path passes; only a non-empty path whose file is absent on disk is
			// rejected.
			if (!TextUtils.isEmpty(storyInformation.getStoryLocalRecording())) {
				if (!new File(storyInformation.getStoryLocalRecording())
				.exists()) {
					CustomToast.showToast(context,
						R.string.search_guide_listen);
					return;
				}
			}
		}
		LogUtil.e("try listen" + System.currentTimeMillis());
		// When the service is not connected the validated request is dropped with no toast,
		// broadcast or notification update.
		if (mMediaPlayerService != null) {
			mMediaPlayerService.player(id, playerFlag, time, storyInformation);
			CustomToast.showToast(
				context,
				String.format(context.getString(R.string.media_player_manager_content_replay), storyInformation.getStoryName()));
			// Receivers of this action get flag FLAG_LIST (3); the notification then shows
			// whatever state the service reports right after the play call.
			context.sendBroadcast(new Intent(BROADCASTRECEVIER_ACTON)
				.putExtra("flag", FLAG_LIST));
			MusicNotification musicNotification = MusicNotification
			.getInstance(mContextWrapper);
			musicNotification.setViewChange(getPlayerState());

		}
	}

	/**
	 * Plain variant with no download checks, toast, broadcast or notification refresh, only the
	 * forward to the service.
	 */
	public void player(int id, int playerFlag, int time,
		StoryInformation storyInformation) {
		LogUtil.e("player: " + mMediaPlayerService);
		LogUtil.e("player-----------flag: " + playerFlag);
		if (mMediaPlayerService != null) {
			mMediaPlayerService.player(id, playerFlag, time, storyInformation);
		}
	}

	public int getPlayerMode() {
		if (mMediaPlayerService != null) {
			return mMediaPlayerService.getPlayerMode();
		} else {
			return -1;
		}
	}

	public StoryInformation getStoryInformation() {
		if (null != mMediaPlayerService) {
			return mMediaPlayerService.getStoryInformation();
		} else {
			LogUtil.e("mMediaPlayerService 为空");
			return null;
		}

	}

	public void setStoryInformation(StoryInformation storyInformation) {
		if (null != mMediaPlayerService) {
			LogUtil.e("mMediaPlayerService 不是空");
			mMediaPlayerService.setStoryInformation(storyInformation);
		}else{
			LogUtil.e("mMediaPlayerService 是空");
		}
	}

	public List<Object> getStoryInformations() {
		if (null != mMediaPlayerService) {
			return mMediaPlayerService.getStoryInformations();
		} else {
			return null;
		}
	}

	/**
	 * Both overloads ask the service to rebuild its play list, this one without an updated story
	 * and the next one with it.
	 */
	public void setStoryInformations() {
		if (null != mMediaPlayerService) {
			mMediaPlayerService.resetPlayerList();
		}
	}

	public void setStoryInformations(StoryInformation updateStoryInformation) {
		if (null != mMediaPlayerService) {
			mMediaPlayerService.resetPlayerList(updateStoryInformation);
		}
	}

	public void setFirstPlay(boolean bool) {
		if (null != mMediaPlayerService) {
			mMediaPlayerService.setIsFirst(bool);
		}
	}
	 
	/**
	 * 播放音频 显示对话框
	 * @param context
	 * @param currentDuration
	 * @param thisStoryInformation 
	 */
	public void playWithView(final Context context, final int currentDuration,
			 final StoryInformation thisStoryInformation) {
		LogUtil.e("播放状态："+getPlayerState());
		// While playing, the same URL gets the three-button dialog with isLast true, whose second
		// button does nothing; a different story past 95 percent gets the play/cancel dialog; any
		// other gets the three-button dialog resuming at currentDuration.
		if (getPlayerState() == STATE_PLAYER) {
			// The current story is fetched from the service, so this branch depends on the service
			// being connected while its state reads STATE_PLAYER.
			if(getStoryInformation().getStoryUrl().equals(thisStoryInformation.getStoryUrl())){
				LogUtil.e("同一故事");
				makeView(context, currentDuration, thisStoryInformation, true,true);
			}else {
				if(isMoreThan(thisStoryInformation)){
					makeView(context, currentDuration, thisStoryInformation,false,false);
				}else{
					LogUtil.e("询问是继续播放还是从头播放 或取消");
					makeView(context, currentDuration, thisStoryInformation,true,false);
				}
			}
			
		} else {
			// When not playing, a story never played starts at 0 at once, a story past 95 percent
			// also restarts at 0 without asking, and any other played story gets the three-button
			// dialog.
			if (thisStoryInformation.getStoryPlayedTime() == 0) {
				LogUtil.e("直接播放");
				player(context, thisStoryInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, thisStoryInformation);
			}else{
				if(isMoreThan(thisStoryInformation)){
					LogUtil.e("如果播放过 或 播放大于95% 直接从头播放");
					player(context, thisStoryInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, thisStoryInformation);
				}else{
					LogUtil.e("询问是继续播放还是从头播放 或取消");
					makeView(context, currentDuration, thisStoryInformation,true,false);
				}
			} 
		}

	}
	/**
	 * 判断是否超过 95%
	 * @param thisStoryInformation
	 * @return
	 */
	private boolean isMoreThan(StoryInformation thisStoryInformation) {
		// True means the story counts as finished. Played time 250 gives 50, so false; 197 gives
		// 97, so true; 300 gives remainder 0, read as 100, so true; played time 0 keeps progress
		// 0, so false when a duration is known.
		boolean bool = true;
		int progress = 0;
		// 播放记录不为0时，取记录值对100的余数作为百分比，余数为0视为100
		if(thisStoryInformation.getStoryPlayedTime()!=0){
			progress = thisStoryInformation.getStoryPlayedTime()%100;
			if(progress==0){
				progress=100;
			}
		}
		long allTime = thisStoryInformation.getStoryDurationTime();
		LogUtil.e("allTime:" + allTime);
		// A duration below 1 returns true before the percentage is looked at, so stories with no
		// known length are treated as past 95 percent and restart from 0.
		if (allTime < 1 ) {//总时间为0 不弹判断
			return bool;
		}
			// 与95%比较
		LogUtil.e("百分比：" + progress);
		// Exactly 95 still counts as not past the threshold.
		if (progress <= 95) {
			bool = false;
		} 
		return bool;
	}
	/**
	 * 创建对话框
	 * @param context
	 * @param currentDuration
	 * @param thisStoryInformation
	 * @param isThree 是否为三个按钮
	 * @param isLast 按钮0是否播放
	 */
	private void makeView(final Context context, final int currentDuration,
			final StoryInformation thisStoryInformation,boolean isThree,final boolean isLast) {
		LogUtil.e("thisStoryInformation.getSourceStoryNid:"+thisStoryInformation.getSourceStoryNid());
		// For stories with a source nid, the passed object's state is checked first, then the
		// database row whose story_url is the server base plus "ss/node_data/" plus the nid is
		// loaded and its own state and local file are checked; only the first matching row is
		// used.
		if (thisStoryInformation != null
				&& thisStoryInformation.getSourceStoryNid() != null
				&& !thisStoryInformation.getSourceStoryNid().equals("")) {
			if (thisStoryInformation.getStoryDownloadState() == null) {
				CustomToast.showToast(context, R.string.search_guide_listen);
				return;
			}
			if (!thisStoryInformation.getStoryDownloadState().equals(
				"DOWNLOAD_DOWNLADED")) {
				CustomToast.showToast(context, R.string.search_guide_listen);
				return;
			}
			// A new DBManager is built on every call, using the database name DBHelper gives for
			// this context.
			DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
			// 根据字段筛选要搜索的条件
			ArrayList<Object> arr = ((ArrayList<Object>) dbManager.query(
				DBHelper.DB_STORY_TABLE, null, "story_url = ?",
				new String[] { MyConstant.COMPANY_SERVER + "ss/node_data/"
					+thisStoryInformation.getSourceStoryNid() },
					null, null, null));
					LogUtil.e("arr size:" + arr.size());
					if (arr == null || arr.size() == 0) {
						CustomToast.showToast(context,
							R.string.search_guide_listen);
						return;
					}
					StoryInformation tempStoryInformation = (StoryInformation) arr.get(0);
					if (tempStoryInformation.getStoryDownloadState() == null) {
						CustomToast.showToast(context,
							R.string.search_guide_listen);
						return;
					}
					if (!tempStoryInformation.getStoryDownloadState().equals(
						"DOWNLOAD_DOWNLADED")) {
						CustomToast.showToast(context,
							R.string.search_guide_listen);
						return;
					}
					// Same rule as in player: an empty path passes, a set path must point to an
					// existing file.
					if (!TextUtils.isEmpty(tempStoryInformation
							.getStoryLocalRecording())) {
						if (!new File(tempStoryInformation.getStoryLocalRecording())
						.exists()) {
							CustomToast.showToast(context,
								R.string.search_guide_listen);
							return;
						}
					}
		}
		// The same formatted message, filled with the story name, is the body of both dialog
		// kinds.
		String contentStr=String.format(context.getResources().getString(R.string.media_player_manager_content_replay),
				thisStoryInformation.getStoryName());
		if(isThree){
			 
			new MyAlertDialog(
					context,
					context.getString(R.string.my_alert_dialog_prompt),contentStr )
					.setAlertDialog(
							context.getString(R.string.media_player_manager_btn_play),
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
	
									// The first button always starts from position 0.
									player(context, thisStoryInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 
											0, 
											thisStoryInformation);
								}
							},
							context.getString(R.string.media_player_manager_btn_replay),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									LogUtil.e("replay currentDuration:"
											+ currentDuration);
									// With isLast true this button runs no playback; otherwise it
									// starts at currentDuration, the position the caller passed
									// in.
									if(!isLast){
										player(context, thisStoryInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER,
												currentDuration,
												thisStoryInformation);
									}
									
								}
							}).create().show();
		}else{
			// Two-button form: play from 0 or cancel.
			new MyAlertDialog(
					context,
					context.getString(R.string.my_alert_dialog_prompt),
					contentStr)
					.setAlertDialog(
							context.getString(R.string.btn_play),
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
	
									// Both dialog kinds play through the context-taking player, so
									// its download checks run again and the toast and broadcast
									// follow a successful start.
									player(context, thisStoryInformation.getStorySQLId(),
											MediaPlayerManager.PLAYERFLAG_FOLDER, 0, thisStoryInformation);
								}
							},
							context.getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
	
								// Cancel runs no code of its own.
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
	
								}
							}).create().show();
		}
	}

}
