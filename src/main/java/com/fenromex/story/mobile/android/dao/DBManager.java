/*
 * Maps the app's entity objects to and from rows of a local SQLite database, one table at a time.
 * Each public method asks the shared helper for a writable database, stores it in the db field,
 * and runs one operation. The caller names the table, and the insert and query methods pick a
 * branch by comparing that name with table-name constants. Inserts run inside one transaction, and
 * queries build a fresh list of the matching entity type. Updates and deletes pass their arguments
 * straight through. closeDB closes whichever database handle the most recent call stored.
 */
package com.fenromex.story.mobile.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.entity.MatchEntity;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.TaskEntity;
import com.fenromex.story.mobile.android.entity.TaskJson;
import com.fenromex.story.mobile.android.entity.ThreadInfo;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-call state apart from the last database handle. Callers are expected to know which
 * entity class goes with which table name, because the generic Object parameters and the raw List
 * return type do not check it.
 */
public class DBManager {
	/**
	 * Obtained once in the constructor and used by every method to reach the database, so all
	 * calls on one manager go through the same helper.
	 */
	private DBHelper helper;
	/**
	 * Overwritten by every public method with the handle returned from getWritableDatabase, and
	 * read by closeDB; it stays null until the first insert, query, update or delete.
	 */
	private SQLiteDatabase db;

	public DBManager(Context context, String dataBaseName) {
		// The helper comes from DBHelper.getInstance rather than a constructor, so the database
		// name is passed through to that factory each time a manager is built.
		helper = DBHelper.getInstance(context, dataBaseName);
	}

	/** 添加数据 **/
	public void insertStoryInformation(String tableName, Object object) {
		// Chooses what to write by comparing tableName with each table constant, then casts object
		// to the entity type of that branch and copies its getters into a row. If no constant
		// matches, nothing is written, but the empty transaction is still committed.
		db = helper.getWritableDatabase();
		try {
			// Everything up to setTransactionSuccessful runs in this transaction. An exception
			// thrown by any branch skips the success mark, so the finally block rolls the
			// transaction back and the exception reaches the caller.
			db.beginTransaction();
			// 添加故事
			if (DBHelper.DB_STORY_TABLE.equals(tableName)) {
				// The cast throws ClassCastException when the caller passes an object that does
				// not match the table name. That exception causes the rollback described above.
				StoryInformation storyInformation = (StoryInformation) object;
				// The statement uses VALUES with no column list, so the values are bound by
				// position and must follow the table's column order exactly. The leading null
				// fills the first column, and the array holds 37 values that fill the placeholders
				// in order. With "insert or ignore", a row that would break a uniqueness or
				// primary-key constraint is dropped silently and no exception is thrown.
				db.execSQL(
						"insert or ignore INTO "
								+ DBHelper.DB_STORY_TABLE
								+ " VALUES(null, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { storyInformation.getStoryName(),
								storyInformation.getStoryId(),
								storyInformation.getStoryUrl(),
								storyInformation.getStoryPictureUrl(),
								storyInformation.getStoryRecordingUrl(),
								storyInformation.getStoryIntrodution(),
								storyInformation.getStoryType(),
								storyInformation.getStoryTage(),
								storyInformation.getStoryLenth(),
								storyInformation.getStoryAddedReason(),
								storyInformation.getStoryRecommendedReason(),
								storyInformation.getStoryRecommendedTime(),
								storyInformation.getStoryPlanScenarios(),
								storyInformation.getStoryPlanTime(),
								storyInformation.getStoryPlayTime(),
								storyInformation.getStoryPlayedTime(),
								storyInformation.getStoryState(),
								storyInformation.getStoryLocalPicture(),
								storyInformation.getStoryLocalRecording(),
								storyInformation.getStoryDownloadTime(),
								storyInformation.getStoryDownloadedTime(),
								storyInformation.getStoryFileSize(),
								storyInformation.getStoryDownloadedSize(),
								storyInformation.getStoryPlayerList(),
								storyInformation.getStoryListOrder(),
								storyInformation.getStoryDurationTime(),
								storyInformation.getStoryFavoriteState(),
								storyInformation.getStoryRecommendedState(),
								storyInformation.getStoryDownloadState(),
								storyInformation.getStoryFavoriteTime(),
								storyInformation.getStoryLikedState(),
								storyInformation.getStoryNid(),
								storyInformation.getStoryProductID(),
								storyInformation.getStoryRandomID(),
								storyInformation.getSourceStoryNid(),
								storyInformation.getSourceStoryRandomId(),
								storyInformation.getSentenceFile() });
			} else if (TableAccesss.tableName.equals(tableName)) {
				// This is the only else-if attached to the story branch. Every later branch is a
				// separate if statement, so each remaining table name is tested even after a
				// match.
				TableAccesss access = (TableAccesss) object;
				ContentValues values = new ContentValues();
				values.put(TableAccesss.DATA, access.getData());
				values.put(TableAccesss.DOWNLOAD_COUNT,
						access.getDownloadCount());
				values.put(TableAccesss.SEARCH_COUNT, access.getSearchCount());
				values.put(TableAccesss.ACCESS_COUNT, access.getAccessCount());
				values.put(TableAccesss.LISTEN_COUNT, access.getListenCount());
				// The upload count column is filled from getUnloadCount, and query writes it back
				// through setUnloadCount, so the two method names stay paired.
				values.put(TableAccesss.UPLOAD_COUNT, access.getUnloadCount());
				values.put(TableAccesss.MAXSIZEUPLOAD,
						access.getMaxSizeUpload());
				values.put(TableAccesss.BANCK_UP, access.getBackUp());
				values.put(TableAccesss.LOGIN, access.getLogin());
				// The column name is a literal rather than a TableAccesss constant, so it must
				// stay identical to the "tasklisten" lookup in query.
				values.put("tasklisten", access.getTaskListen());
				// SQLiteDatabase.insert returns -1 on a constraint or SQL error rather than
				// throwing. The result is ignored here, so a failed row still lets the transaction
				// commit.
				db.insert(tableName, null, values);
			}
			// 添加录制故事
			if (DBHelper.DB_USE_WRITE_STORY_TABLE.equals(tableName)) {
				// Stores a user-recorded story. Several property names differ from their column
				// names: getTestUrl fills my_story_text_url, getRandomID fills
				// my_story_content_id, and getServerType fills my_type.
				UserOwnStory ownStory = (UserOwnStory) object;
				ContentValues values = new ContentValues();
				values.put("my_story_author", ownStory.getAuthor());
				values.put("my_story_file_name", ownStory.getFileName());
				values.put("my_story_text", ownStory.getText());
				values.put("my_story_intro", ownStory.getIntro());
				values.put("my_story_create_time", ownStory.getCreateTime());
				values.put("my_story_tag", ownStory.getTag());
				values.put("my_story_type", ownStory.getType());
				values.put("my_story_picture", ownStory.getPicture());
				values.put("my_story_recording", ownStory.getRecording());
				values.put("my_story_state", ownStory.getState());
				values.put("my_story_url", ownStory.getUrl());
				values.put("my_story_publish_time", ownStory.getPublishTime());
				values.put("my_story_text_url", ownStory.getTestUrl());
				values.put("my_story_change_time", ownStory.getChangeTime());
				values.put("my_story_file_id", ownStory.getFileId());
				values.put("my_story_content_id", ownStory.getRandomID());
				values.put("my_story_nid", ownStory.getNid());
				values.put("my_story_text_nid", ownStory.getTextNid());
				values.put("my_story_text_content_id",
						ownStory.getTextContentID());
				values.put("my_story_product_id", ownStory.getStoryProductID());
				values.put("my_story_source_nid", ownStory.getStorySourceID());
				values.put("my_story_source_random_id",
						ownStory.getStorySourceRandomID());
				values.put("my_type", ownStory.getServerType());
				values.put("my_story_name", ownStory.getStoryName());
				values.put("my_story_reason", ownStory.getReason());
				// replace inserts the row, and when it conflicts with an existing unique or
				// primary key it deletes the old row first. Calling this twice with the same key
				// leaves one row rather than failing. The result is the new row id, or -1 on
				// error.
				long result = db.replace(tableName, null, values);
				// The row id or -1 is only logged at error level; no caller sees it.
				LogUtil.e("插入数据库结果------" + result);
			}
			// 添加搜索关键词
			if (DBHelper.DB_SEARCH_KEY_WORD.equals(tableName)) {
				// Adds one search-history row. Each call adds a new row, so the same keyword can
				// appear in several rows unless the table schema rejects duplicates, and in that
				// case insert returns -1 without throwing.
				SearchKeyWord searchKeyWord = (SearchKeyWord) object;
				ContentValues values = new ContentValues();
				values.put("search_time", searchKeyWord.getSearchTime());
				values.put("search_keyword", searchKeyWord.getSearchKeyWord());
				values.put("search_type", searchKeyWord.getSearchType());
				values.put("search_count", searchKeyWord.getSearchCount());
				db.insert(tableName, null, values);
			}
			// 添加宝贝信息
			if (DBHelper.DB_USER_BABY_INFORMATION.equals(tableName)) {
				// Writes the child profile from getSex, getBrith and getSchoolYear into the
				// user_child1 columns, along with the device and sprofile fields. The id column is
				// left for the database to fill, and query reads it back from DBHelper.ID.
				BabyInformation baby = (BabyInformation) object;
				ContentValues values = new ContentValues();
				values.put("user_child1_sex", baby.getSex());
				values.put("user_child1_birth", baby.getBrith());
				values.put("user_child1_school_year", baby.getSchoolYear());
				values.put("user_device", baby.getDevice());
				values.put("user_sprofile_nid", baby.getSprofileNid());
				values.put("user_sprofile_rid", baby.getSprofileRid());
				values.put("user_sprofile_state", baby.getSprofileState());
				db.insert(tableName, null, values);
			}
			// 备份表添加数据
			if (TableUserBackUp.tableName.equals(tableName)) {
				// Records a backup entry: its nid, its URL, and the time of the last backup.
				TableUserBackUp userBackUp = (TableUserBackUp) object;
				ContentValues values = new ContentValues();
				values.put(TableUserBackUp.USER_BACKUP_NID,
						userBackUp.getNid());
				values.put(TableUserBackUp.USER_BACKUP_URL,
						userBackUp.getUrl());
				values.put(TableUserBackUp.USER_LAST_BACKUP,
						userBackUp.getLastBackUp());
				db.insert(tableName, null, values);
			}
			// 系统配置表
			if (TableSystemConfig.tableName.equals(tableName)) {
				// Only the Sysconfig column is written. The ID column that query reads back is
				// filled by the database or its defaults.
				TableSystemConfig config = (TableSystemConfig) object;
				ContentValues values = new ContentValues();
				values.put("Sysconfig", config.getSysConfig());
				db.insert(tableName, null, values);
			}
			// 提醒表
			if (TablePushInformation.tableName.equals(tableName)) {
				// Stores one notice. NOTICE_DATA and NOTICE_TITLE are written after the text and
				// state, and query reads the same six constants back by name, so the order of the
				// puts does not matter.
				TablePushInformation information = (TablePushInformation) object;
				ContentValues values = new ContentValues();
				values.put(TablePushInformation.NOTICE_TIME,
						information.getNoticeTime());
				values.put(TablePushInformation.NOTICE_TYPE,
						information.getNoticeType());
				values.put(TablePushInformation.NOTICE_TEXT,
						information.getNoticeText());
				values.put(TablePushInformation.NOTICE_STATE,
						information.getNoticeState());
				values.put(TablePushInformation.NOTICE_DATA,
						information.getNoticeData());
				values.put(TablePushInformation.NOTICE_TITLE,
						information.getNoticeTitle());
				db.insert(tableName, null, values);
			}
			if (TableUserKeys.TABLENAME.equals(tableName)) {
				// Stores a key record for an owner: key name, version, created and expired times,
				// public and private key text, and state. The same constants are read back in
				// query.
				TableUserKeys entity = (TableUserKeys) object;
				ContentValues values = new ContentValues();
				values.put(TableUserKeys.OWNER, entity.getOwner());
				values.put(TableUserKeys.KEYNAME, entity.getKeyName());
				values.put(TableUserKeys.VERSION, entity.getVersion());
				values.put(TableUserKeys.CREATED, entity.getCreated());
				values.put(TableUserKeys.EXPIRED, entity.getExpired());
				values.put(TableUserKeys.PUBLICKEY, entity.getPublicKey());
				values.put(TableUserKeys.PRIVATEKEY, entity.getPrivateKey());
				values.put(TableUserKeys.STATE, entity.getState());
				db.insert(tableName, null, values);
			}
			if (TableStories.tableName.equals(tableName)) {
				// stories_id is not written here but query reads it into setId, so that value has
				// to come from the table definition.
				TableStories entity = (TableStories) object;
				ContentValues values = new ContentValues();
				values.put("stories_name", entity.getName());
				values.put("stories_type", entity.getStoriesType());
				values.put("stories_intro", entity.getIntro());
				values.put("stories_nid", entity.getNid());
				values.put("stories_rid", entity.getRid());
				values.put("stories_storytype", entity.getType());
				values.put("stories_storytag", entity.getTag());
				values.put("stories_pic", entity.getPic());
				db.insert(tableName, null, values);
			}
			if (TableStoriesList.tableName.equals(tableName)) {
				// Each row links one story (story_nid, story_rid, story_name) to a collection
				// identified by stories_id and stories_name. story_order holds its position in
				// that collection.
				TableStoriesList entity = (TableStoriesList) object;
				ContentValues values = new ContentValues();
				values.put("stories_id", entity.getStoriesId());
				values.put("stories_name", entity.getStoriesName());
				values.put("story_order", entity.getOrder());
				values.put("story_nid", entity.getStoryNid());
				values.put("story_rid", entity.getStoryRid());
				values.put("story_name", entity.getStoryName());
				db.insert(tableName, null, values);
			}
			if (TableTask.tableName.equals(tableName)) {
				// Stores per-child task counters and ranks keyed by child, nid and date. All
				// values are copied from TaskEntity getters one to one.
				TaskEntity entity = (TaskEntity) object;
				ContentValues values = new ContentValues();
				values.put(TableTask.CHILD, entity.getChild());
				values.put(TableTask.NID, entity.getNid());
				values.put(TableTask.DATE, entity.getDate());
				values.put(TableTask.COUNT_TOTAL, entity.getCountTotal());
				values.put(TableTask.COUNT_NONSTOP, entity.getCountNonstop());
				values.put(TableTask.COUNT_MAX, entity.getCountMax());
				values.put(TableTask.RANK_TOTAL, entity.getRankTotal());
				values.put(TableTask.RANK_NONSTOP, entity.getRankNonstop());
				values.put(TableTask.RANK_MAX, entity.getRankMax());
				values.put(TableTask.TOTAL_NUMBER, entity.getTotalNumber());
				values.put(TableTask.STATUS, entity.getStatus());
				db.insert(tableName, null, values);
			}
			if (TableTaskDetail.tableName.equals(tableName)) {
				// The ACTIVE column is filled from getAction, and query restores it with
				// setAction.
				TaskJson taskJson = (TaskJson) object;
				ContentValues values = new ContentValues();
				values.put(TableTaskDetail.NID, taskJson.getNid());
				values.put(TableTaskDetail.TASK_NAME, taskJson.getName());
				values.put(TableTaskDetail.TASK_INTRO, taskJson.getIntro());
				values.put(TableTaskDetail.ACTIVE, taskJson.getAction());
				values.put(TableTaskDetail.PIC, taskJson.getPic());
				values.put(TableTaskDetail.TYPE, taskJson.getType());
				db.insert(tableName, null, values);
			}

			if (TableMatch.TABLENAME.equals(tableName)) {
				// Writes 13 match fields. The ID, MATCH_DETAIL and RID columns that query reads
				// are not set in this branch.
				MatchEntity taskJson = (MatchEntity) object;
				ContentValues values = new ContentValues();
				values.put(TableMatch.MATCH_NAME, taskJson.getName());
				values.put(TableMatch.MATCH_INTRO, taskJson.getIntro());
				values.put(TableMatch.MATCH_PIC, taskJson.getMatchPic());
				values.put(TableMatch.MATCH_HOST, taskJson.getHost());
				values.put(TableMatch.UID, taskJson.getUid());
				values.put(TableMatch.STATE, taskJson.getState());
				values.put(TableMatch.MATCH_STORYTYPE, taskJson.getStoryType());
				values.put(TableMatch.MATCH_STORYTAG, taskJson.getStoryTag());
				values.put(TableMatch.NID, taskJson.getNid());
				values.put(TableMatch.MATCH_CODE, taskJson.getCode());
				values.put(TableMatch.MATCH_CLOSING, taskJson.getClosing());
				values.put(TableMatch.MATCH_TYPE, taskJson.getType());
				values.put(TableMatch.MATCH_JOIN, taskJson.getJoin());
				db.insert(tableName, null, values);
			}
			// Marks the transaction for commit. This is reached only when the selected branch
			// finished without throwing.
			db.setTransactionSuccessful();
		} finally {
			// Commits when the success mark was set and otherwise rolls back. Because it sits in
			// finally, the transaction is closed on every path out of the try.
			db.endTransaction();
		}
	}

	/** 查询数据 **/
	public List query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Returns a raw List whose element type depends on the table: for example, the story table
		// gives StoryInformation objects and the thread table gives ThreadInfo objects. The other
		// arguments are passed unchanged to SQLiteDatabase.query, so selection placeholders are
		// bound from selectionArgs.
		db = helper.getWritableDatabase();
		// Stays null when table matches no branch, so callers get null for an unknown table and a
		// possibly empty list for a known one.
		List<Object> objects = null;
		// 查询故事数据
		if (DBHelper.DB_STORY_TABLE.equals(table)) {
			objects = new ArrayList<Object>();
			// Every branch reads its columns with getColumnIndex, which returns -1 for a column
			// not in the result. So columns must be null (all columns) or must list every column
			// that branch reads.
			Cursor cursor = db.query(DBHelper.DB_STORY_TABLE, columns,
					selection, selectionArgs, groupBy, having, orderBy);
			// When no rows match, the loop body never runs and an empty list is returned. Some
			// columns map to differently named properties: story_list_order goes to
			// setStoryPosition, story_list_name to setStoryPlayerList, story_time to
			// setStoryDurationTime, story_downloaded_state to setStoryDownloadState, and
			// story_random_nid to setStoryRandomID.
			while (cursor.moveToNext()) {
				// 获取一个故事信息
				StoryInformation storyInformation = new StoryInformation();
				// 开始读取数据库信息
				// 故事名称
				storyInformation.setStoryName(cursor.getString(cursor
						.getColumnIndex("story_name")));
				// ID号
				storyInformation.setStoryId(cursor.getString(cursor
						.getColumnIndex("story_id")));
				// SQL ID号
				storyInformation.setStorySQLId(cursor.getInt(cursor
						.getColumnIndex(DBHelper.ID)));
				// 故事url
				storyInformation.setStoryUrl(cursor.getString(cursor
						.getColumnIndex("story_url")));
				// 故事图片
				storyInformation.setStoryPictureUrl(cursor.getString(cursor
						.getColumnIndex("story_picture_url")));
				// 故事录音
				storyInformation.setStoryRecordingUrl(cursor.getString(cursor
						.getColumnIndex("story_recording_url")));
				// 故事简介
				storyInformation.setStoryIntrodution(cursor.getString(cursor
						.getColumnIndex("story_introduction")));
				// 故事类型
				storyInformation.setStoryType(cursor.getString(cursor
						.getColumnIndex("story_type")));
				// 故事标签
				storyInformation.setStoryTage(cursor.getString(cursor
						.getColumnIndex("story_tag")));
				// 故事长度
				storyInformation.setStoryLenth(cursor.getInt(cursor
						.getColumnIndex("story_length")));
				// 故事添加原因
				storyInformation.setStoryAddedReason(cursor.getString(cursor
						.getColumnIndex("story_added_reason")));
				// 故事推荐原因
				storyInformation
						.setStoryRecommendedReason(cursor.getString(cursor
								.getColumnIndex("story_recommended_reason")));
				// 故事推荐时间
				storyInformation.setStoryRecommendedTime(cursor.getLong(cursor
						.getColumnIndex("story_recommended_time")));
				// 故事计划场景
				storyInformation.setStoryPlanScenarios(cursor.getString(cursor
						.getColumnIndex("story_plan_scenarios")));
				// 故事计划时间
				storyInformation.setStoryPlanTime(cursor.getLong(cursor
						.getColumnIndex("story_plan_time")));
				// 故事播放日期
				storyInformation.setStoryPlayTime(cursor.getLong(cursor
						.getColumnIndex("story_play_time")));
				// 故事已播放时间
				storyInformation.setStoryPlayedTime(cursor.getInt(cursor
						.getColumnIndex("story_played_time")));
				// 故事状态
				storyInformation.setStoryState(cursor.getString(cursor
						.getColumnIndex("story_state")));
				// 故事本地图片
				storyInformation.setStoryLocalPicture(cursor.getString(cursor
						.getColumnIndex("story_local_picture")));
				// 故事本地录音
				storyInformation.setStoryLocalRecording(cursor.getString(cursor
						.getColumnIndex("story_local_recording")));
				// 故事下载时间
				storyInformation.setStoryDownloadTime(cursor.getLong(cursor
						.getColumnIndex("story_download_time")));
				// 故事下载完成时间
				storyInformation.setStoryDownloadedTime(cursor.getLong(cursor
						.getColumnIndex("story_downloaded_time")));
				// 故事文件总大小
				storyInformation.setStoryFileSize(cursor.getLong(cursor
						.getColumnIndex("story_file_size")));
				// 故事已下载大小
				storyInformation.setStoryDownloadedSize(cursor.getLong(cursor
						.getColumnIndex("story_downloaded_size")));
				// 故事播放列表
				storyInformation.setStoryPlayerList(cursor.getString(cursor
						.getColumnIndex("story_list_name")));
				// 故事列表顺序
				storyInformation.setStoryPosition(cursor.getInt(cursor
						.getColumnIndex("story_list_order")));
				// 故事时长
				storyInformation.setStoryDurationTime(cursor.getLong(cursor
						.getColumnIndex("story_time")));
				// 故事收藏状态
				storyInformation.setStoryFavoriteState(cursor.getString(cursor
						.getColumnIndex("story_favorite_state")));
				// 故事推荐状态
				storyInformation.setStoryRecommendedState(cursor
						.getString(cursor
								.getColumnIndex("story_recommended_state")));
				// 故事下载状态
				storyInformation.setStoryDownloadState(cursor.getString(cursor
						.getColumnIndex("story_downloaded_state")));
				// 故事收藏日期
				storyInformation.setStoryFavoriteTime(cursor.getLong(cursor
						.getColumnIndex("story_favorite_time")));
				// 故事点赞状态
				storyInformation.setStoryLikedState(cursor.getString(cursor
						.getColumnIndex("story_liked_state")));
				// 故事NID号
				storyInformation.setStoryNid(cursor.getInt(cursor
						.getColumnIndex("story_nid")));
				// 故事产品ID号
				storyInformation.setStoryProductID(cursor.getString(cursor
						.getColumnIndex((("story_product_id")))));
				// 故事随机节点ID号
				storyInformation.setStoryRandomID(cursor.getString(cursor
						.getColumnIndex((("story_random_nid")))));
				// 源故事NID号
				storyInformation.setSourceStoryNid(cursor.getString(cursor
						.getColumnIndex((("story_source_story_nid")))));
				// 源故事随机节点ID号
				storyInformation
						.setSourceStoryRandomId(cursor.getString(cursor
								.getColumnIndex((("story_source_story_random_id")))));
				// 故事句子文件
				storyInformation.setSentenceFile(cursor.getString(cursor
						.getColumnIndex((("story_sentence_file")))));
				// Rows are added in cursor order, so an orderBy argument such as
				// "story_list_order" decides the list order.
				objects.add(storyInformation);
			}
			// The cursor is closed only after the loop has consumed every row.
			cursor.close();
		}
		// 查询访问统计数据
		else if (TableAccesss.tableName.equals(table)) {
			// Rebuilds TableAccesss objects. Each one carries a date value and the download,
			// search, listen, access, upload, maximum-upload, backup, login and tasklisten
			// counters.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableAccesss access = new TableAccesss();
				access.setData(cursor.getLong(cursor
						.getColumnIndex(TableAccesss.DATA)));
				access.setDownloadCount(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.DOWNLOAD_COUNT)));
				access.setSearchCount(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.SEARCH_COUNT)));
				access.setListenCount(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.LISTEN_COUNT)));
				access.setAccessCount(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.ACCESS_COUNT)));
				access.setUnloadCount(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.UPLOAD_COUNT)));
				access.setMaxSizeUpload(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.MAXSIZEUPLOAD)));
				access.setBackUp(cursor.getInt((cursor
						.getColumnIndex(TableAccesss.BANCK_UP))));
				access.setLogin(cursor.getInt(cursor
						.getColumnIndex(TableAccesss.LOGIN)));
				access.setTaskListen(cursor.getInt(cursor
						.getColumnIndex("tasklisten")));
				objects.add(access);
			}
			cursor.close();
		} else if (DBHelper.DB_THREAD_TABLE.equals(table)) {
			// The thread table is readable here but has no branch in insertStoryInformation, so
			// its rows are written through other code. Each row gives a ThreadInfo with a URL,
			// start and end values, a finished amount and a state.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(DBHelper.DB_THREAD_TABLE, columns,
					selection, selectionArgs, groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				ThreadInfo threadInfo = new ThreadInfo();
				threadInfo.setId(cursor.getInt(cursor
						.getColumnIndex("thread_id")));
				threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				threadInfo.setStart(cursor.getInt(cursor.getColumnIndex("start")));
				threadInfo.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
				threadInfo.setFinished(cursor.getInt(cursor
						.getColumnIndex("finished")));
				threadInfo.setState(cursor.getString(cursor
						.getColumnIndex("state")));
				objects.add(threadInfo);
			}
			cursor.close();
		} else if (DBHelper.DB_USE_WRITE_STORY_TABLE.equals(table)) {
			// Reads back every column that insertStoryInformation writes for a recorded story,
			// plus the row id from DBHelper.ID. Columns stored by name pairs, such as
			// my_story_text_url and setTestUrl, are restored with the same pairing.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				// 获取一个录制故事数据
				UserOwnStory ownStory = new UserOwnStory();
				// ID号
				ownStory.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
				// 录制作者
				ownStory.setAuthor(cursor.getString(cursor
						.getColumnIndex("my_story_author")));
				// 录制文件命名
				ownStory.setFileName(cursor.getString(cursor
						.getColumnIndex("my_story_file_name")));
				// 录制文字
				ownStory.setText(cursor.getString(cursor
						.getColumnIndex("my_story_text")));
				// 录制简介
				ownStory.setIntro(cursor.getString(cursor
						.getColumnIndex("my_story_intro")));
				// 录制创建时间
				ownStory.setCreateTime(cursor.getLong(cursor
						.getColumnIndex("my_story_create_time")));
				// 录制标签
				ownStory.setTag(cursor.getString(cursor
						.getColumnIndex("my_story_tag")));
				// 录制类型
				ownStory.setType(cursor.getString(cursor
						.getColumnIndex("my_story_type")));
				// 录制图片
				ownStory.setPicture(cursor.getString(cursor
						.getColumnIndex("my_story_picture")));
				// 录制声音
				ownStory.setRecording(cursor.getString(cursor
						.getColumnIndex("my_story_recording")));
				// 录制状态
				ownStory.setState(cursor.getString(cursor
						.getColumnIndex("my_story_state")));
				// 录制发布时间
				ownStory.setPublishTime(cursor.getLong(cursor
						.getColumnIndex("my_story_publish_time")));
				// 录制url
				ownStory.setUrl(cursor.getString(cursor
						.getColumnIndex("my_story_url")));
				// 文字资源地址
				ownStory.setTestUrl(cursor.getString(cursor
						.getColumnIndex("my_story_text_url")));
				// 文件更新时间
				ownStory.setChangeTime(cursor.getLong(cursor
						.getColumnIndex("my_story_change_time")));
				// 文件ID
				ownStory.setFileId(cursor.getString(cursor
						.getColumnIndex("my_story_file_id")));
				// 随机节点ID
				ownStory.setRandomID(cursor.getString(cursor
						.getColumnIndex("my_story_content_id")));
				// 在服务器NID
				ownStory.setNid(cursor.getInt(cursor
						.getColumnIndex("my_story_nid")));
				// 文字在服务器的NID
				ownStory.setTextNid(cursor.getInt(cursor
						.getColumnIndex("my_story_text_nid")));
				// 文字在服务器的ID
				ownStory.setTextContentID(cursor.getString(cursor
						.getColumnIndex("my_story_text_content_id")));
				// 录制故事的产品ID
				ownStory.setStoryProductID(cursor.getInt(cursor
						.getColumnIndex("my_story_product_id")));
				// 录制故事的源故事ID
				ownStory.setStorySourceID(cursor.getInt(cursor
						.getColumnIndex("my_story_source_nid")));
				// 录制故事的源故事随机ID
				ownStory.setStorySourceRandomID(cursor.getString(cursor
						.getColumnIndex("my_story_source_random_id")));
				// 服务器故事类型
				ownStory.setServerType(cursor.getString(cursor
						.getColumnIndex("my_type")));
				// 录制故事名称
				ownStory.setStoryName(cursor.getString(cursor
						.getColumnIndex("my_story_name")));
				// 录制原因
				ownStory.setReason(cursor.getString(cursor
						.getColumnIndex("my_story_reason")));
				objects.add(ownStory);
			}
			cursor.close();
		} else if (DBHelper.DB_SEARCH_KEY_WORD.equals(table)) {
			// Returns SearchKeyWord objects that include the row id. That id can be used as a
			// where argument in update or deleteData to change or remove one history entry.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				// 获取一个搜索关键词
				SearchKeyWord searchKeyWord = new SearchKeyWord();
				// ID
				searchKeyWord.setId(cursor.getInt(cursor
						.getColumnIndex(DBHelper.ID)));
				// 关键词搜索数量
				searchKeyWord.setSearchCount(cursor.getInt(cursor
						.getColumnIndex("search_count")));
				// 关键词名称
				searchKeyWord.setSearchKeyWord(cursor.getString(cursor
						.getColumnIndex("search_keyword")));
				// 关键词搜索时间
				searchKeyWord.setSearchTime(cursor.getLong(cursor
						.getColumnIndex("search_time")));
				// 关键词搜索类型
				searchKeyWord.setSearchType(cursor.getInt(cursor
						.getColumnIndex("search_type")));
				objects.add(searchKeyWord);
			}
			cursor.close();
		} else if (DBHelper.DB_USER_BABY_INFORMATION.equals(table)) {
			// Restores the child profile. Birth is read as a long and school year and sprofile
			// state as ints, matching the types the getters supplied on insert.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				// 获取一个宝贝信息
				BabyInformation baby = new BabyInformation();
				// ID
				baby.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
				// 宝贝性别
				baby.setSex(cursor.getString(cursor
						.getColumnIndex("user_child1_sex")));
				// 宝贝生日
				baby.setBrith(cursor.getLong(cursor
						.getColumnIndex("user_child1_birth")));
				// 宝贝就读年级
				baby.setSchoolYear(cursor.getInt(cursor
						.getColumnIndex("user_child1_school_year")));
				// 设备型号
				baby.setDevice(cursor.getString(cursor
						.getColumnIndex("user_device")));
				// 角色NID
				baby.setSprofileNid(cursor.getInt(cursor
						.getColumnIndex("user_sprofile_nid")));
				// RID
				baby.setSprofileRid(cursor.getString(cursor
						.getColumnIndex("user_sprofile_rid")));
				// 状态
				baby.setSprofileState(cursor.getInt(cursor
						.getColumnIndex("user_sprofile_state")));
				objects.add(baby);
			}
			cursor.close();
		}
		// 查询备份数据
		else if (TableUserBackUp.tableName.equals(table)) {
			// Each row gives a TableUserBackUp object with nid, URL and last-backup time; no row
			// id is read.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableUserBackUp userBackUp = new TableUserBackUp();
				userBackUp.setNid(cursor.getInt(cursor
						.getColumnIndex(TableUserBackUp.USER_BACKUP_NID)));
				userBackUp.setUrl(cursor.getString(cursor
						.getColumnIndex(TableUserBackUp.USER_BACKUP_URL)));
				userBackUp.setLastBackUp(cursor.getLong(cursor
						.getColumnIndex(TableUserBackUp.USER_LAST_BACKUP)));
				objects.add(userBackUp);
			}
			cursor.close();
		} else if (TableSystemConfig.tableName.equals(table)) {
			// The id is read from the literal column "ID" as a string, and the configuration text
			// from "Sysconfig".
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableSystemConfig config = new TableSystemConfig();
				config.setId(cursor.getString(cursor.getColumnIndex("ID")));
				config.setSysConfig(cursor.getString(cursor
						.getColumnIndex("Sysconfig")));
				objects.add(config);
			}
			cursor.close();
		} else if (TablePushInformation.tableName.equals(table)) {
			// The notice id is also read from a literal "ID" column as a string. The six notice
			// fields are read by the same constants the insert branch uses.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TablePushInformation information = new TablePushInformation();
				information.setId(cursor.getString(cursor.getColumnIndex("ID")));
				information.setNoticeTime(cursor.getLong(cursor
						.getColumnIndex(TablePushInformation.NOTICE_TIME)));
				information.setNoticeType(cursor.getString(cursor
						.getColumnIndex(TablePushInformation.NOTICE_TYPE)));
				information.setNoticeText(cursor.getString(cursor
						.getColumnIndex(TablePushInformation.NOTICE_TEXT)));
				information.setNoticeState(cursor.getString(cursor
						.getColumnIndex(TablePushInformation.NOTICE_STATE)));
				information.setNoticeTitle(cursor.getString(cursor
						.getColumnIndex(TablePushInformation.NOTICE_TITLE)));
				information.setNoticeData(cursor.getString(cursor
						.getColumnIndex(TablePushInformation.NOTICE_DATA)));
				objects.add(information);
			}
			cursor.close();
		} else if (TableUserKeys.TABLENAME.equals(table)) {
			// Owner is read as an int and the created and expired times as longs, so stored values
			// must fit those cursor getters.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableUserKeys entity = new TableUserKeys();
				entity.setOwner(cursor.getInt(cursor
						.getColumnIndex(TableUserKeys.OWNER)));
				entity.setKeyName(cursor.getString(cursor
						.getColumnIndex(TableUserKeys.KEYNAME)));
				entity.setVersion(cursor.getString(cursor
						.getColumnIndex(TableUserKeys.VERSION)));
				entity.setCreated(cursor.getLong(cursor
						.getColumnIndex(TableUserKeys.CREATED)));
				entity.setExpired(cursor.getLong(cursor
						.getColumnIndex(TableUserKeys.EXPIRED)));
				entity.setPublicKey(cursor.getString(cursor
						.getColumnIndex(TableUserKeys.PUBLICKEY)));
				entity.setPrivateKey(cursor.getString(cursor
						.getColumnIndex(TableUserKeys.PRIVATEKEY)));
				entity.setState(cursor.getString(cursor
						.getColumnIndex(TableUserKeys.STATE)));
				objects.add(entity);
			}
			cursor.close();
		} else if (TableStories.tableName.equals(table)) {
			// Reads stories_id as the collection id even though the insert branch does not set it.
			// Type and tag come from the stories_storytype and stories_storytag columns.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableStories entity = new TableStories();
				entity.setId(cursor.getInt(cursor
						.getColumnIndex("stories_id")));
				entity.setName(cursor.getString(cursor
						.getColumnIndex("stories_name")));
				entity.setStoriesType(cursor.getInt(cursor
						.getColumnIndex("stories_type")));
				entity.setIntro(cursor.getString(cursor
						.getColumnIndex("stories_intro")));
				entity.setNid(cursor.getInt(cursor
						.getColumnIndex("stories_nid")));
				entity.setRid(cursor.getString(cursor
						.getColumnIndex("stories_rid")));
				entity.setType(cursor.getString(cursor
						.getColumnIndex("stories_storytype")));
				entity.setTag(cursor.getString(cursor
						.getColumnIndex("stories_storytag")));
				entity.setPic(cursor.getString(cursor
						.getColumnIndex("stories_pic")));
				objects.add(entity);
			}
			cursor.close();
		} else if (TableStoriesList.tableName.equals(table)) {
			// Each row is one membership entry. For example, a collection with three stories
			// yields three TableStoriesList objects sharing stories_id, and ordering by
			// "story_order" lists them in sequence.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TableStoriesList entity = new TableStoriesList();
				entity.setStoriesId(cursor.getInt(cursor
						.getColumnIndex("stories_id")));
				entity.setStoriesName(cursor.getString(cursor
						.getColumnIndex("stories_name")));
				entity.setOrder(cursor.getInt(cursor
						.getColumnIndex("story_order")));
				entity.setStoryNid(cursor.getInt(cursor
						.getColumnIndex("story_nid")));
				entity.setStoryRid(cursor.getString(cursor
						.getColumnIndex("story_rid")));
				entity.setStoryName(cursor.getString(cursor
						.getColumnIndex("story_name")));
				objects.add(entity);
			}
			cursor.close();
		} else if (TableTask.tableName.equals(table)) {
			// Restores every TaskEntity field written on insert. The date is read as a long and
			// all counters and ranks as ints.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TaskEntity entity = new TaskEntity();
				entity.setChild(cursor.getInt(cursor
						.getColumnIndex(TableTask.CHILD)));
				entity.setNid(cursor.getInt(cursor.getColumnIndex(TableTask.NID)));
				entity.setDate(cursor.getLong(cursor
						.getColumnIndex(TableTask.DATE)));
				entity.setCountTotal(cursor.getInt(cursor
						.getColumnIndex(TableTask.COUNT_TOTAL)));
				entity.setCountNonstop(cursor.getInt(cursor
						.getColumnIndex(TableTask.COUNT_NONSTOP)));
				entity.setCountMax(cursor.getInt(cursor
						.getColumnIndex(TableTask.COUNT_MAX)));
				entity.setRankTotal(cursor.getInt(cursor
						.getColumnIndex(TableTask.RANK_TOTAL)));
				entity.setRankNonstop(cursor.getInt(cursor
						.getColumnIndex(TableTask.RANK_NONSTOP)));
				entity.setRankMax(cursor.getInt(cursor
						.getColumnIndex(TableTask.RANK_MAX)));
				entity.setTotalNumber(cursor.getInt(cursor
						.getColumnIndex(TableTask.TOTAL_NUMBER)));
				entity.setStatus(cursor.getInt(cursor
						.getColumnIndex(TableTask.STATUS)));
				objects.add(entity);
			}
			cursor.close();
		} else if (TableTaskDetail.tableName.equals(table)) {
			// Reads task name, intro, type, nid, picture and the ACTIVE flag into TaskJson. Unlike
			// other branches, no row id is read.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				TaskJson entity = new TaskJson();
				entity.setName(cursor.getString(cursor
						.getColumnIndex(TableTaskDetail.TASK_NAME)));
				entity.setIntro(cursor.getString(cursor
						.getColumnIndex(TableTaskDetail.TASK_INTRO)));
				entity.setType(cursor.getInt(cursor
						.getColumnIndex(TableTaskDetail.TYPE)));
				entity.setNid(cursor.getInt(cursor
						.getColumnIndex(TableTaskDetail.NID)));
				entity.setPic(cursor.getString(cursor
						.getColumnIndex(TableTaskDetail.PIC)));
				entity.setAction(cursor.getInt(cursor
						.getColumnIndex(TableTaskDetail.ACTIVE)));
				objects.add(entity);
			}
			cursor.close();
		} else if (TableMatch.TABLENAME.equals(table)) {
			// Besides the fields written on insert, this branch reads TableMatch.ID, MATCH_DETAIL
			// and RID, so those columns must exist in the result set.
			objects = new ArrayList<Object>();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				MatchEntity entity = new MatchEntity();
				entity.setId(cursor.getInt(cursor
						.getColumnIndex(TableMatch.ID)));
				entity.setName(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_NAME)));
				entity.setDetail(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_DETAIL)));
				entity.setStoryType(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_STORYTYPE)));
				entity.setStoryTag(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_STORYTAG)));
				entity.setHost(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_HOST)));
				entity.setType(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_TYPE)));
				entity.setIntro(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_INTRO)));
				entity.setMatchPic(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_PIC)));
				entity.setClosing(cursor.getLong(cursor
						.getColumnIndex(TableMatch.MATCH_CLOSING)));
				entity.setJoin(cursor.getString(cursor
						.getColumnIndex(TableMatch.MATCH_JOIN)));
				entity.setNid(cursor.getInt(cursor.getColumnIndex(TableMatch.NID)));
				entity.setRid(cursor.getString(cursor.getColumnIndex(TableMatch.RID)));
				entity.setState(cursor.getString(cursor.getColumnIndex(TableMatch.STATE)));
				entity.setUid(cursor.getInt(cursor.getColumnIndex(TableMatch.UID)));
				entity.setCode(cursor.getString(cursor.getColumnIndex(TableMatch.MATCH_CODE)));
				objects.add(entity);
			}
			cursor.close();
		}

		// Each call returns a new list. The entities are built fresh from the cursor, so changing
		// them does not touch the database until update is called.
		return objects;
	}

	/** 更新数据 **/
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		// Unlike insertStoryInformation, update runs without an explicit transaction.
		db = helper.getWritableDatabase();
		// Returns the number of rows changed. For example, a where clause that matches two rows
		// gives 2, and one that matches nothing gives 0.
		return db.update(table, values, whereClause, whereArgs);
	}

	/** 删除数据 **/
	public boolean deleteData(String table, String whereClause,
			String[] whereArgs) {
		// Converts the deleted-row count to a boolean: removing one or more rows gives true, and a
		// where clause that matches nothing gives false. The exact count is not returned.
		boolean value = false;
		db = helper.getWritableDatabase();
		value = db.delete(table, whereClause, whereArgs) > 0;
		return value;
	}

	/**
	 * Closes only the handle stored by the most recent call. If no method has run yet, db is null
	 * and nothing happens. Every other method fetches the database again from helper before use.
	 */
	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}
}
