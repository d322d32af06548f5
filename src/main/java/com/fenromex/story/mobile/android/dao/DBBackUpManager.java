/*
 * Turns rows of the app's SQLite tables into entity objects, one object per row, so a caller can
 * read a whole table back as a list. The caller builds a DBBackUpManager around an open
 * SQLiteDatabase and calls query with a table name plus the usual SQLiteDatabase.query arguments.
 * The name picks one of eight branches. Each branch runs the query, copies named columns into the
 * setters of a matching entity type, closes the cursor and returns the list. Table names and some
 * column names come from DBHelper and the Table* classes, so a schema change there must be
 * mirrored in the column reads here.
 */
package com.fenromex.story.mobile.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.ThreadInfo;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state beyond the database handle, so one instance can serve any number of query calls
 * on the same database; it neither opens nor closes the database itself.
 */
public class DBBackUpManager {
    /**
     * Supplied by the caller and used for every query, so it must already be open when query runs.
     */
    private SQLiteDatabase db;

    public DBBackUpManager(SQLiteDatabase sqLiteDatabase) {
        db = sqLiteDatabase;
    }

    /**
     * Returns a List<Object> whose elements all have the entity type of the chosen table, so
     * callers cast each element themselves. The arguments after tableName go straight to
     * SQLiteDatabase.query, with selections binding the ? placeholders in selection. The columes
     * projection must be null or contain every column that branch reads, because
     * Cursor.getColumnIndex gives -1 for a missing column. A table with no matching rows gives an
     * empty list, while a name matching no branch gives null.
     */
    public List<Object> query(String tableName, String[] columes, String selection, String[] selections, String groupBy, String having, String orderBy) {

        if (DBHelper.DB_STORY_TABLE.equals(tableName)) {
            List<Object> list = new ArrayList<>();
            // Every branch walks its cursor with moveToNext, which starts before the first row, so
            // a fresh cursor needs no moveToFirst call; an empty result skips the loop entirely.
            Cursor cursor = db.query(DBHelper.DB_STORY_TABLE, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                StoryInformation storyInformation = new StoryInformation();
                storyInformation.setStoryName(cursor.getString(cursor.getColumnIndex("story_name")));
                storyInformation.setStoryId(cursor.getString(cursor.getColumnIndex("story_id")));
                // The primary key column name comes from DBHelper.ID, the same constant the create
                // statements use, while the other columns are spelled out as literals that must
                // match the story table's create statement.
                storyInformation.setStorySQLId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
                storyInformation.setStoryUrl(cursor.getString(cursor.getColumnIndex("story_url")));
                storyInformation.setStoryPictureUrl(cursor.getString(cursor.getColumnIndex("story_picture_url")));
                storyInformation.setStoryRecordingUrl(cursor.getString(cursor.getColumnIndex("story_recording_url")));
                storyInformation.setStoryIntrodution(cursor.getString(cursor.getColumnIndex("story_introduction")));
                storyInformation.setStoryType(cursor.getString(cursor.getColumnIndex("story_type")));
                storyInformation.setStoryTage(cursor.getString(cursor.getColumnIndex("story_tag")));
                storyInformation.setStoryLenth(cursor.getInt(cursor.getColumnIndex("story_length")));
                storyInformation.setStoryAddedReason(cursor.getString(cursor.getColumnIndex("story_added_reason")));
                storyInformation.setStoryRecommendedReason(cursor.getString(cursor.getColumnIndex("story_recommended_reason")));
                // Every column declared long in DBHelper's schema, such as this one, is read with
                // getLong, while integer columns such as story_length use getInt.
                storyInformation.setStoryRecommendedTime(cursor.getLong(cursor.getColumnIndex("story_recommended_time")));
                storyInformation.setStoryPlanScenarios(cursor.getString(cursor.getColumnIndex("story_plan_scenarios")));
                storyInformation.setStoryPlanTime(cursor.getLong(cursor.getColumnIndex("story_plan_time")));
                storyInformation.setStoryPlayTime(cursor.getLong(cursor.getColumnIndex("story_play_time")));
                storyInformation.setStoryPlayedTime(cursor.getInt(cursor.getColumnIndex("story_played_time")));
                storyInformation.setStoryState(cursor.getString(cursor.getColumnIndex("story_state")));
                storyInformation.setStoryLocalPicture(cursor.getString(cursor.getColumnIndex("story_local_picture")));
                storyInformation.setStoryLocalRecording(cursor.getString(cursor.getColumnIndex("story_local_recording")));
                storyInformation.setStoryDownloadTime(cursor.getLong(cursor.getColumnIndex("story_download_time")));
                storyInformation.setStoryDownloadedTime(cursor.getLong(cursor.getColumnIndex("story_downloaded_time")));
                storyInformation.setStoryFileSize(cursor.getLong(cursor.getColumnIndex("story_file_size")));
                storyInformation.setStoryDownloadedSize(cursor.getLong(cursor.getColumnIndex("story_downloaded_size")));
                // Some setter names differ from their columns: story_list_name fills the player
                // list, story_list_order fills the position and story_time fills the duration, so
                // follow the column name when tracing a field back to the schema.
                storyInformation.setStoryPlayerList(cursor.getString(cursor.getColumnIndex("story_list_name")));
                storyInformation.setStoryPosition(cursor.getInt(cursor.getColumnIndex("story_list_order")));
                storyInformation.setStoryDurationTime(cursor.getLong(cursor.getColumnIndex("story_time")));
                storyInformation.setStoryFavoriteState(cursor.getString(cursor.getColumnIndex("story_favorite_state")));
                storyInformation.setStoryRecommendedState(cursor.getString(cursor.getColumnIndex("story_recommended_state")));
                storyInformation.setStoryDownloadState(cursor.getString(cursor.getColumnIndex("story_downloaded_state")));
                storyInformation.setStoryFavoriteTime(cursor.getLong(cursor.getColumnIndex("story_favorite_time")));
                storyInformation.setStoryLikedState(cursor.getString(cursor.getColumnIndex("story_liked_state")));
                storyInformation.setStoryNid(cursor.getInt(cursor.getColumnIndex("story_nid")));
                storyInformation.setStoryProductID(cursor.getString(cursor.getColumnIndex("story_product_id")));
                storyInformation.setStoryRandomID(cursor.getString(cursor.getColumnIndex("story_random_nid")));
                storyInformation.setSourceStoryNid(cursor.getString(cursor.getColumnIndex("story_source_story_nid")));
                storyInformation.setSourceStoryRandomId(cursor.getString(cursor.getColumnIndex("story_source_story_random_id")));

                // Logs each story's name as it is added, once per row.
                LogUtil.e("插入名字：" + storyInformation.getStoryName());
                list.add(storyInformation);
            }
            // Each branch closes its cursor only after the loop has read every row, then returns
            // the list.
            cursor.close();
            return list;
        } else if (TableAccesss.tableName.equals(tableName)) {
            List<Object> list = new ArrayList<>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                TableAccesss tableAccesss = new TableAccesss();
                tableAccesss.setData(cursor.getLong(cursor.getColumnIndex(TableAccesss.DATA)));
                tableAccesss.setDownloadCount(cursor.getInt(cursor.getColumnIndex(TableAccesss.DOWNLOAD_COUNT)));
                tableAccesss.setSearchCount(cursor.getInt(cursor.getColumnIndex(TableAccesss.SEARCH_COUNT)));
                tableAccesss.setListenCount(cursor.getInt(cursor.getColumnIndex(TableAccesss.LISTEN_COUNT)));
                tableAccesss.setAccessCount(cursor.getInt(cursor.getColumnIndex(TableAccesss.ACCESS_COUNT)));
                // The UPLOAD_COUNT column feeds setUnloadCount and BANCK_UP feeds setBackUp; the
                // pairing follows these constants, not matching names.
                tableAccesss.setUnloadCount(cursor.getInt(cursor.getColumnIndex(TableAccesss.UPLOAD_COUNT)));
                tableAccesss.setMaxSizeUpload(cursor.getInt(cursor.getColumnIndex(TableAccesss.MAXSIZEUPLOAD)));
                tableAccesss.setBackUp(cursor.getInt(cursor.getColumnIndex(TableAccesss.BANCK_UP)));
                tableAccesss.setLogin(cursor.getInt(cursor.getColumnIndex(TableAccesss.LOGIN)));
                list.add(tableAccesss);
            }
            cursor.close();
            return list;
        } else if (DBHelper.DB_THREAD_TABLE.equals(tableName)) {
            List<Object> list = new ArrayList<>();
            Cursor cursor = db.query(DBHelper.DB_THREAD_TABLE, columes, selection, selections, groupBy, having, orderBy);
            ThreadInfo threadInfo;
            while (cursor.moveToNext()) {
                threadInfo = new ThreadInfo();
                // The id comes from the thread_id column, not the table's _id autoincrement key,
                // so two rows with the same thread_id give ThreadInfo objects with the same id.
                threadInfo.setId(cursor.getInt(cursor.getColumnIndex("thread_id")));
                threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                threadInfo.setStart(cursor.getInt(cursor.getColumnIndex("start")));
                threadInfo.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
                threadInfo.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
                threadInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
                list.add(threadInfo);
            }
            cursor.close();
            return list;
        } else if (DBHelper.DB_USE_WRITE_STORY_TABLE.equals(tableName)) {
            List<Object> list = new ArrayList<>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                UserOwnStory userOwnStory = new UserOwnStory();
                userOwnStory.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
                userOwnStory.setAuthor(cursor.getString(cursor.getColumnIndex("my_story_author")));
                userOwnStory.setFileName(cursor.getString(cursor.getColumnIndex("my_story_file_name")));
                userOwnStory.setText(cursor.getString(cursor.getColumnIndex("my_story_text")));
                userOwnStory.setIntro(cursor.getString(cursor.getColumnIndex("my_story_intro")));
                userOwnStory.setCreateTime(cursor.getLong(cursor.getColumnIndex("my_story_create_time")));
                userOwnStory.setTag(cursor.getString(cursor.getColumnIndex("my_story_tag")));
                userOwnStory.setType(cursor.getString(cursor.getColumnIndex("my_story_type")));
                userOwnStory.setPicture(cursor.getString(cursor.getColumnIndex("my_story_picture")));
                userOwnStory.setRecording(cursor.getString(cursor.getColumnIndex("my_story_recording")));
                userOwnStory.setState(cursor.getString(cursor.getColumnIndex("my_story_state")));
                userOwnStory.setPublishTime(cursor.getLong(cursor.getColumnIndex("my_story_publish_time")));
                userOwnStory.setUrl(cursor.getString(cursor.getColumnIndex("my_story_url")));
                // my_story_text_url feeds setTestUrl and my_story_content_id feeds setRandomID;
                // these setter names do not follow their columns.
                userOwnStory.setTestUrl(cursor.getString(cursor.getColumnIndex("my_story_text_url")));
                userOwnStory.setChangeTime(cursor.getLong(cursor.getColumnIndex("my_story_change_time")));
                userOwnStory.setFileId(cursor.getString(cursor.getColumnIndex("my_story_file_id")));
                userOwnStory.setRandomID(cursor.getString(cursor.getColumnIndex("my_story_content_id")));
                userOwnStory.setNid(cursor.getInt(cursor.getColumnIndex("my_story_nid")));
                userOwnStory.setTextNid(cursor.getInt(cursor.getColumnIndex("my_story_text_nid")));
                userOwnStory.setTextContentID(cursor.getString(cursor.getColumnIndex("my_story_text_content_id")));
                // my_story_product_id and my_story_source_nid are read as int here, matching their
                // integer declarations, whereas the story table keeps its product id as text.
                userOwnStory.setStoryProductID(cursor.getInt(cursor.getColumnIndex("my_story_product_id")));
                userOwnStory.setStorySourceID(cursor.getInt(cursor.getColumnIndex("my_story_source_nid")));
                userOwnStory.setStorySourceRandomID(cursor.getString(cursor.getColumnIndex("my_story_source_random_id")));
                userOwnStory.setServerType(cursor.getString(cursor.getColumnIndex("my_type")));
                list.add(userOwnStory);
            }
            cursor.close();
            return list;
        } else if (DBHelper.DB_SEARCH_KEY_WORD.equals(tableName)) {//搜索关键字表
            List<Object> list = new ArrayList<>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                SearchKeyWord searchKeyWord = new SearchKeyWord();
                searchKeyWord.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
                searchKeyWord.setSearchCount(cursor.getInt(cursor.getColumnIndex("search_count")));
                searchKeyWord.setSearchKeyWord(cursor.getString(cursor.getColumnIndex("search_keyword")));
                searchKeyWord.setSearchTime(cursor.getLong(cursor.getColumnIndex("search_time")));
                searchKeyWord.setSearchType(cursor.getInt(cursor.getColumnIndex("search_type")));
                list.add(searchKeyWord);
            }
            cursor.close();
            return list;
        } else if (DBHelper.DB_USER_BABY_INFORMATION.equals(tableName)) {
            List<Object> list = new ArrayList<Object>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                BabyInformation babyInformation = new BabyInformation();
                babyInformation.setId(cursor.getInt(cursor.getColumnIndex(DBHelper.ID)));
                babyInformation.setSex(cursor.getString(cursor.getColumnIndex("user_child1_sex")));
                babyInformation.setBrith(cursor.getLong(cursor.getColumnIndex("user_child1_birth")));
                babyInformation.setSchoolYear(cursor.getInt(cursor.getColumnIndex("user_child1_school_year")));
                babyInformation.setDevice(cursor.getString(cursor.getColumnIndex("user_device")));
                list.add(babyInformation);
            }
            cursor.close();
            return list;
        } else if (TableUserBackUp.tableName.equals(tableName)) {
            List<Object> list = new ArrayList<Object>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                TableUserBackUp tableUserBackUp=new TableUserBackUp();
                tableUserBackUp.setNid(cursor.getInt(cursor.getColumnIndex(TableUserBackUp.USER_BACKUP_NID)));
                tableUserBackUp.setUrl(cursor.getString(cursor.getColumnIndex(TableUserBackUp.USER_BACKUP_URL)));
                tableUserBackUp.setLastBackUp(cursor.getLong(cursor.getColumnIndex(TableUserBackUp.USER_LAST_BACKUP)));
                list.add(tableUserBackUp);
            }
            cursor.close();
            return list;
        } else if (TableSystemConfig.tableName.equals(tableName)) {
            List<Object> list = new ArrayList<Object>();
            Cursor cursor = db.query(tableName, columes, selection, selections, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                TableSystemConfig tableSystemConfig=new TableSystemConfig();
                // getString returns a stored integer in its text form, so this read works whatever
                // type the ID column holds.
                tableSystemConfig.setId(cursor.getString(cursor.getColumnIndex("ID")));
                tableSystemConfig.setSysConfig(cursor.getString(cursor.getColumnIndex("Sysconfig")));
                list.add(tableSystemConfig);
            }
            cursor.close();
            return list;
        }
        // Reached only when tableName matches none of the branches above, so callers must check
        // for null before using the list.
        return null;

    }
}
