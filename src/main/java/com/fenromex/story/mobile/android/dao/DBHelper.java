/*
 * Creates and versions the per-user SQLite database that holds stories, user stories, download
 * threads, search keywords, user information and the tables defined by the Table* classes.
 * getDBName turns the logged-in uid into a file name, and getInstance keeps one helper per
 * database name. SQLiteOpenHelper calls onCreate for a new file, or onUpgrade when the stored
 * version is below DB_VERSION. onCreate builds the base schema and then replays every upgrade step
 * from version 1, so a fresh install and an upgraded one end with the same tables.
 */
package com.fenromex.story.mobile.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

/**
 * 数据库帮助类
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old stored version. A
     * matching step must also be added to the switch in onUpgrade, which has no case for an old
     * version of 5.
     */
    private static int DB_VERSION = 5;//数据库版本号
    public static String DB_THREAD_TABLE = "thread_info";//下载线程信息表
    public static String DB_STORY_TABLE = "storyInformation";//故事表
    public static String DB_USE_WRITE_STORY_TABLE = "myStory";//用户创作故事表
    public static String DB_SEARCH_KEY_WORD = "searchkeyword";//搜索关键字表
    public static String DB_USER_BABY_INFORMATION = "userInfo";//存储用户基本信息的表;

    /**
     * The shared helper handed out by getInstance; it is replaced whenever a different database
     * name is asked for.
     */
    private static DBHelper dBhelp = null;
    private static Context context2;

    /**
     * 故事下载信息表
     */
    private static String THREAD_CREATE = "create table " + DB_THREAD_TABLE
            + "(_id integer primary key autoincrement,thread_id integer,url text,start integer,end integer,finished integer,state varchar(20))";

    /**
     * Indexes story_url in the story table, where the column is also declared UNIQUE.
     */
    private static String CREATE_INDEX_FOR_STORY = "create Index story_url_index ON "
            + DB_STORY_TABLE
            + "(story_url)";

    /**
     * Name of the autoincrement primary key in the story, myStory, searchkeyword and userInfo
     * tables; DBBackUpManager reads rows through this same constant.
     */
    public static String ID = "ID";

    public static final String MY_STORY_NAME = "my_story_name";
    public static final String MY_STORY_REASON = "my_story_reason";
    public static final String MY_STORY_FILE_NAME = "my_story_file_name";
    public static final String USER_SPROFILE_NID = "user_sprofile_nid";
    public static final String USER_SPROFILE_RID = "user_sprofile_rid";
    public static final String USER_SPROFILE_STATE = "user_sprofile_state";
    //用户孩子基本信息的变化
    public static String ADD_COLUMN_SPROFILE_NID_USER_INFOR = "alter table " + DB_USER_BABY_INFORMATION + " add " + USER_SPROFILE_NID + " integer";
    /**
     * These three ALTER statements run only in updateVersion4. A database already at version 4 or
     * later has these columns, and SQLite rejects adding a duplicate column name.
     */
    public static String ADD_COLUMN_SPROFILE_RID_USER_INFOR = "alter table " + DB_USER_BABY_INFORMATION + " add " + USER_SPROFILE_RID + " varchar(60)";
    public static String ADD_COLUMN_SPROFILE_STATE_USER_INFOR = "alter table " + DB_USER_BABY_INFORMATION + " add " + USER_SPROFILE_STATE + " integer";


    /**
     * Columns declared long get NUMERIC affinity under SQLite's type rules, so whole numbers in
     * them are stored as integers and read back with getLong.
     */
    String tableCreate = "create table " + DB_STORY_TABLE + " (" + ID + " integer primary key AUTOINCREMENT, " +
            "story_name varchar(60) not null, " +
            " story_id varchar(8), story_url varchar(255) UNIQUE, story_picture_url varchar(255) , story_recording_url varchar(255) ," +
            "story_introduction varchar(155) , story_type varchar(255) ,story_tag varchar(255) , story_length integer , story_added_reason varchar(8) , " +
            "story_recommended_reason varchar(150) , story_recommended_time long ," +
            "story_plan_scenarios varchar(20) ,story_plan_time  long ,story_play_time  long ,story_played_time integer , " +
            "story_state varchar(8) not null, story_local_picture varchar(255) , story_local_recording varchar(255) ," +
            "story_download_time long , story_downloaded_time long ," +
            "story_file_size long ,story_downloaded_size long," +
            "story_list_name varchar(30),story_list_order integer,story_time long,story_favorite_state varchar(8),story_recommended_state varchar(8),story_downloaded_state varchar(8),story_favorite_time long,story_liked_state varchar(8),story_nid integer,story_product_id varchar(60),story_random_nid varchar(60),story_source_story_nid varchar(60),story_source_story_random_id varchar(60),story_sentence_file varchar(60)" +
            ")";
    /**
     * user自己写的故事表
     */
    String tableUserWrite = "create table " + DB_USE_WRITE_STORY_TABLE + " (" + ID + " integer primary key AUTOINCREMENT, " +
            "my_story_author varchar(60) not null," + MY_STORY_FILE_NAME + " varchar(60) ," +
            "my_story_type varchar(255),my_story_tag varchar(255),my_story_text varchar(4000), my_story_intro varchar(255),my_story_picture varchar(255),my_story_recording varchar(255),my_story_state varchar(20)," +
            "my_story_create_time long,my_story_change_time long,my_story_publish_time long,my_story_url varchar(255),my_story_text_url varchar(255)," +
            "my_story_file_id varchar(60),my_story_content_id varchar(60),my_story_nid integer,my_story_text_nid integer,my_story_text_content_id varchar(60),my_story_product_id integer,my_story_source_nid integer,my_story_source_random_id varchar(60),my_type varchar(10),my_story_name varchar(60),my_story_reason varchar(60)" +
            ")";

    /**
     * Keywords carry no UNIQUE constraint, so equal keywords can be stored as separate rows.
     */
    String searchKeyWord = "create table " + DB_SEARCH_KEY_WORD + "(" + ID + " integer primary key AUTOINCREMENT, " +
            "search_time long, search_keyword varchar(50), " +
            "search_type integer, search_count integer)";

    String userBabyInfromation = "create table " + DB_USER_BABY_INFORMATION + "(" + ID + " integer primary key AUTOINCREMENT, " +
            "user_child1_sex varchar(4), user_child1_birth long, user_child1_school_year integer, user_device varchar(255))";

    public DBHelper(Context context, String dbName) {
        // Passing DB_VERSION lets SQLiteOpenHelper compare it with the version stored in the file
        // and choose onCreate or onUpgrade when the database is first opened.
        super(context, dbName, null, DB_VERSION);
        context2 = context;
    }

    /**
     * The first call creates the helper, and so does a call for another database name (another
     * uid logged in); otherwise the helper is returned unchanged and the context is ignored.
     */
    public static DBHelper getInstance(Context context, String dbName) {
        // The outer check skips locking once a helper for this name exists. The inner check
        // repeats it under the class lock so that two threads asking for the same new name build
        // only one helper.
        if (dBhelp == null || !dBhelp.getDatabaseName().equals(dbName)) {
            synchronized (DBHelper.class) {
                if (dBhelp == null || !dBhelp.getDatabaseName().equals(dbName)) {
                    if (dBhelp != null) {
                        // The old helper is closed before it is replaced, so database handles
                        // obtained from it must not be used after a user switch. For example,
                        // holding 42.db and asking for 7.db closes the 42.db helper and builds a
                        // new one.
                        dBhelp.close();
                    }
                    // Storing the application context keeps the helper from holding on to an
                    // Activity.
                    dBhelp = new DBHelper(context.getApplicationContext(), dbName);
                    context2 = context.getApplicationContext();
                }
            }
        }
        return dBhelp;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtil.e("数据库创建");
        sqLiteDatabase.execSQL(tableCreate);
        sqLiteDatabase.execSQL(CREATE_INDEX_FOR_STORY);
        sqLiteDatabase.execSQL(tableUserWrite);
        sqLiteDatabase.execSQL(THREAD_CREATE);
        sqLiteDatabase.execSQL(searchKeyWord);
        sqLiteDatabase.execSQL(userBabyInfromation);
        sqLiteDatabase.execSQL(TableAccesss.sqlCreateTable);
        sqLiteDatabase.execSQL(TableUserBackUp.sqlCreateTable);
        sqLiteDatabase.execSQL(TableSystemConfig.sqlCreateTable);
        sqLiteDatabase.execSQL(TablePushInformation.sqlCreateTable);
        // Replaying the upgrades from version 1 gives a new database the version 2 to 5 tables and
        // columns that the create statements above lack. The base statements must therefore stay
        // at the version 1 schema, or the ALTER steps would hit existing columns.
        onUpgrade(sqLiteDatabase, 1, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        LogUtil.e("数据库onUpgrade");
        LogUtil.e("数据库oldVersion" + oldVersion);
        LogUtil.e("数据库bewVersion" + newVersion);
        //数据库版本更新的更新情况
        switch (oldVersion) {
            case 1:
                //从版本1更新
                updateVersion2(sqLiteDatabase);//更新到版本2
                updateVersion3(sqLiteDatabase);//更新到版本3
                updateVersion4(sqLiteDatabase);//更新到版本4
                updateVersion5(sqLiteDatabase);//更新到版本5
                break;
            case 2:
                updateVersion3(sqLiteDatabase);//更新到版本3
                updateVersion4(sqLiteDatabase);//更新到版本4
                updateVersion5(sqLiteDatabase);//更新到版本5
                break;
            case 3:
                updateVersion4(sqLiteDatabase);//更新到版本4
                updateVersion5(sqLiteDatabase);//更新到版本5
                break;
            case 4:
                updateVersion5(sqLiteDatabase);//更新到版本5
                break;
        }

    }

    /**
     * 该升级版本会增加一个表及索引，并为访问表增加字段
     */
    private void updateVersion2(SQLiteDatabase sqLiteDatabase) {
        LogUtil.e("数据库更新到版本2");
        sqLiteDatabase.execSQL(TableUserKeys.sqlCreateTable);
        sqLiteDatabase.execSQL(TableUserKeys.createIndex);
        sqLiteDatabase.execSQL(TableAccesss.ADD_COLUMN_STORY_TASK_LISTEN);
    }

    /**
     * 该升级版本会增加几个表
     */
    private void updateVersion3(SQLiteDatabase sqLiteDatabase) {
        LogUtil.e("数据库更新到版本3");
        sqLiteDatabase.execSQL(TableStories.sqlCreateTable);
        sqLiteDatabase.execSQL(TableStoriesList.sqlCreateTable);
    }

    /**
     * 该升级版本会增加几个表;为用户孩子档案更新字段
     */
    private void updateVersion4(SQLiteDatabase sqLiteDatabase) {
        LogUtil.e("数据库更新到版本4");
        sqLiteDatabase.execSQL(TableTask.sqlCreateTable);
        sqLiteDatabase.execSQL(TableTaskDetail.sqlCreateTable);
        // These statements need the userInfo table built in onCreate, and they add one column each
        // because SQLite's ALTER TABLE ADD takes a single column per statement.
        sqLiteDatabase.execSQL(ADD_COLUMN_SPROFILE_NID_USER_INFOR);
        sqLiteDatabase.execSQL(ADD_COLUMN_SPROFILE_RID_USER_INFOR);
        sqLiteDatabase.execSQL(ADD_COLUMN_SPROFILE_STATE_USER_INFOR);
    }

    /**
     * 该升级版本会增加一个表
     */
    private void updateVersion5(SQLiteDatabase sqLiteDatabase) {
        LogUtil.e("数据库更新到版本5");
        sqLiteDatabase.execSQL(TableMatch.sqlCreateTable);
    }

    /**
     * 根据用户id获取数据库名称
     */
    public static String getDBName(Context context) {
        // Also overwrites the shared context2 field as a side effect, even when the context is
        // null.
        context2 = context == null ? null : context.getApplicationContext();
        if (context2 == null) {
            // Without a context no uid can be read, so the name falls back to -1.db.
            return "-1" + ".db";
        }
        // The uid is read from the stored login information, so each account gets its own database
        // file; for example, a uid of 1024 gives 1024.db.
        String user = SharedPreferenceUtils.getSPInformation(context2, "uesrIsLogin", "uid");
        if (user.equals("-1")) {
            // A value of -1 is read a second time and, if it is still -1, logged as an error; the
            // method then still returns -1.db rather than failing.
            user = SharedPreferenceUtils.getSPInformation(context2, "uesrIsLogin", "uid");
            if (user.equals("-1")) {
                LogUtil.e("数据库创建异常！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
            }
        }
        return user + ".db";
    }
}
