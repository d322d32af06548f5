/*
 * Screen for creating or editing a story collection, which holds a title, an intro, a cover
 * picture, tag and category strings and an ordered list of stories. onCreate wires the views
 * through init(). When an existing collection arrives in the myStories extra, it fills the fields
 * and loads the linked stories from the local database into mTableStories, the same list the inner
 * adapter shows. Tags and categories are picked in separate activities and come back through
 * onActivityResult, which rewrites tagSB and typeSB in the form |name:code|name:code|. Saving,
 * publishing and sharing all pass through save(), which checks the fields and hands the gathered
 * entity to CreateStoriesPresenter.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.presenter.CreateStoriesPresenter;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * @Description 创建故事
 */

public class CreateStoriesActivity extends CompatStatusBarActivity {
    private RelativeLayout managerBtn;//添加故事的btn
    private EditText titleET;//标题的edittext
    private EditText introET;//故事的介绍
    private RelativeLayout tagBtn;//添加标签的btn
    private RelativeLayout picBtn;//添加图片的btn
    private Button sharedBtn;//分享的btn
    private Button publishBtn;//发布的btn
    private Button deleteBtn;//删除的btn
    private TextView saveBtn;//保存的btn
    private ListView mListView;//listView
    private ImageView goBackBtn;
    private RelativeLayout typeBTN;//添加分类的按钮
    private String[] mItems;//type的名称
    private int[] tagCodes;//tag的code
    private String[] nItems;//tag的名称
    private int[] typeCodes;//type的code
    private DBManager dbManager;//数据库管理类
    private TextView promptAddStoryTV;//添加故事提示
    private ArrayList<StoryInformation> mTableStories;//故事的集合
    private MyAdapter myAdapter;//适配
    /**
     * Selected tags as one string of name:code pairs, each closed by '|' and led by a single '|',
     * e.g. "|A:3|B:7|". tagHandler parses it and getTableStories stores it on the entity.
     */
    private StringBuffer tagSB = new StringBuffer();//获取到的标签
    /**
     * Tag name to tag code (as text), used by tagDialogSure to look up codes. It is filled only
     * while empty, so the first name/code arrays loaded stay in force.
     */
    private HashMap<String, String> hashMap = new HashMap<>();//名称—对应值得HashMap
    ArrayList<Integer> MultiChoiceID = new ArrayList<Integer>();
    /**
     * Category name to category code (as text), filled once in getStoryType the same way as
     * hashMap and read by typeDialogSure.
     */
    private HashMap<String, String> hashMap2 = new HashMap<>();//名称—对应值得HashMap
    /**
     * Selected categories in the same |name:code| form as tagSB, rebuilt by typeDialogSure.
     */
    private StringBuffer typeSB = new StringBuffer();//获取到的类别数
    /**
     * One flag per entry of mItems, true when that category is selected; rebuilt from typeSB
     * before the picker opens and replaced by the picker's returned array.
     */
    private boolean[] isChooseType;//type的boolean类型的集合
    private boolean[] isChoose;//Tag的boolean类型的集合
    /**
     * Local path of the chosen cover image; stays null until a picker result sets it, and is
     * copied onto the entity by getTableStories.
     */
    private String picUri = null;
    private CreateStoriesPresenter mCreateStoriesPresenter;
    private SelectLocaPic mSelectLocaPic;
    private MyApplication mMyApplication;
    private MyProgressDialog myProgressDialog;
    /**
     * True while the collection has never been saved. onCreate clears it when editing an existing
     * collection, and save() clears it after its first success. deleteStories uses it to choose
     * between just closing and deleting the stored row, and the presenter receives it on each
     * save.
     */
    private boolean isFirst = true;//是否是第一次创建
    /**
     * The single entity this screen edits. getTableStories overwrites its fields from the views,
     * and it is replaced by whatever the presenter's save returns.
     */
    TableStories tableStories = new TableStories();

    /**
     * 进入页面调用的方法 初始化数据等操作
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_stories);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On KitKat and later the toolbar gets the accent colour and the status bar is tinted to
        // match; on older releases the toolbar and bar are hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int toolbarColor = ContextCompat.getColor(this,R.color.colorAccent);
            toolbar.setBackgroundColor(toolbarColor);
            setImmersiveStatusBar(false,toolbarColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        mMyApplication = MyApplication.getInstance();
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        // Takes the cached tag and category arrays from the application object; when these are
        // null, getStoryTag and getStoryType fetch them over the network.
        initTagAndType();
        mSelectLocaPic = new SelectLocaPic();
        mCreateStoriesPresenter = new CreateStoriesPresenter(this);
        // init() must run before the edit branch below, because it creates mTableStories and the
        // adapter that the loaded stories are added to.
        init();
        Intent intent = getIntent();
        // An existing collection passed in the myStories extra switches the screen into edit mode.
        if (intent.getSerializableExtra("myStories") != null) {
            isFirst = false;
            tableStories = (TableStories) intent.getSerializableExtra("myStories");
            titleET.setText(tableStories.getName());
            introET.setText(tableStories.getIntro());
            picUri = tableStories.getPic();
            // The stored tag and category strings are appended to buffers that are still empty, so
            // they become the current selection as they stand.
            tagSB.append(tableStories.getTag());
            typeSB.append(tableStories.getType());
            // This query reads every link row only to log it; the rows actually used come from the
            // filtered query further down.
            ArrayList<Object> allLinkRows = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, null, null, null, null, null);
            LogUtil.e("tableStories id:" + tableStories.getId());
            for (int i = 0; i < allLinkRows.size(); i++) {
                TableStoriesList tableStoriesList = (TableStoriesList) allLinkRows.get(i);
                LogUtil.e("tableStoriesList id:" + tableStoriesList.getStoriesId());
                LogUtil.e("id:" + tableStoriesList.getStoryNid());
            }
            // Link rows tie a collection (stories_id) to story numbers (story_nid). For each one
            // the story table is searched by story_nid and the first matching StoryInformation is
            // appended, so link rows with no stored story are skipped.
            ArrayList<Object> arrayListList = (ArrayList<Object>) dbManager.query(TableStoriesList.tableName, null, "stories_id = ?", new String[]{tableStories.getId() + ""}, null, null, null);
            LogUtil.e("arrayListList.size:" + arrayListList.size());
            for (int i = 0; i < arrayListList.size(); i++) {
                TableStoriesList tableStoriesList = (TableStoriesList) arrayListList.get(i);
                ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{tableStoriesList.getStoryNid() + ""}, null, null, null);
                if (arrayListTemp.size() != 0) {
                    LogUtil.e("arrayListTemp.size:" + arrayListTemp.size());
                    StoryInformation storyInformation = (StoryInformation) arrayListTemp.get(0);
                    mTableStories.add(storyInformation);
                }
            }
            notifyAdapter();
        }
    }


    // 更新适配的方法
    private void notifyAdapter() {
        myAdapter.notifyDataSetChanged();
        if (mTableStories.size() > 0) {
            promptAddStoryTV.setVisibility(View.GONE);
        } else {
            promptAddStoryTV.setVisibility(View.VISIBLE);
        }
    }


    // dialog 开始
    private void dialogShow() {
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();

    }

    // dialog 结束加载
    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }


    //获取故事的标签
    private void getStoryTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MultiChoiceID.clear();
        int maxCount = 10;
        builder.setTitle("故事标签(最多选择" + maxCount + "项)");
        if (nItems == null || tagCodes == null) {
            //本地没有标签数据时从网络获取
            new NetUtils().getTag(this, new NetUtils.UtilCallBack() {
                @Override
                public void isSuccess(String[] nItems, int[] tagCodes) {
                    dialogDismiss();
                    CreateStoriesActivity.this.nItems = nItems;
                    CreateStoriesActivity.this.tagCodes = tagCodes;
                    if (CreateStoriesActivity.this.hashMap.size() == 0) {
                        for (int i = 0; i < CreateStoriesActivity.this.nItems.length; i++) {
                            CreateStoriesActivity.this.hashMap.put(CreateStoriesActivity.this.nItems[i], CreateStoriesActivity.this.tagCodes[i] + "");
                        }
                    }
                    tagHandler(builder, true);
                }

                @Override
                public void isFailure() {
                    dialogDismiss();
                }
            });
        } else {
            dialogDismiss();
            if (hashMap.size() == 0) {
                for (int i = 0; i < this.nItems.length; i++) {
                    this.hashMap.put(nItems[i], tagCodes[i] + "");
                }
            }
            tagHandler(builder, false);
        }
    }

    /**
     * 初始化故事的名称和code
     */
    private void initTagAndType() {
        mItems = mMyApplication.getTypeItems();
        typeCodes = mMyApplication.getTypeCodes();
        nItems = mMyApplication.getTagItems();
        tagCodes = mMyApplication.getTagCodes();
    }

    /**
     * Turns tagSB into selection flags and a list of tag names, then starts
     * WriteTagAndTypeActivity with request code 548, whose result is handled in onActivityResult.
     */
    private void tagHandler(AlertDialog.Builder builder, boolean isNetwork) {
        // One flag per known tag name; a flag is set when a code parsed from tagSB equals that
        // tag's code.
        isChoose = new boolean[nItems.length];
        if (tagSB != null || !"".equals(tagSB.toString())) {
            String tagString = tagSB.toString();
            // Walks backwards through the string. On "|A:3|B:7|" the text between the last ':' and
            // the last '|' gives "7", cutting at that ':' leaves "|A:3|B", the next round gives
            // "3", and "|A" ends the loop. A code that is not an integer makes Integer.valueOf
            // throw NumberFormatException.
            while (tagString.indexOf(":") != -1) {
                String tagCode = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.lastIndexOf("|"));
                int numberTag = Integer.valueOf(tagCode);
                tagString = tagString.substring(0, tagString.lastIndexOf(":"));
                for (int i = 0; i < isChoose.length; i++) {
                    if (numberTag == tagCodes[i]) {
                        isChoose[i] = true;
                    }
                }
            }
        }
        ArrayList arrayList = new ArrayList();
        if (tagSB != null && !"".equals(tagSB.toString())) {
            String tagString = tagSB.toString();
            while (tagString.indexOf(":") != -1) {
                // Walks forward through "|A:3|B:7|", taking the text between the first '|' before
                // the first ':' and that ':' each round (from the start when no '|' comes first).
                // This collects "A", then "B", and stops once no ':' is left.
                String tagName = tagString.substring(tagString.substring(0, tagString.indexOf(":")).indexOf("|") + 1, tagString.indexOf(":"));
                arrayList.add(tagName);
                tagString = tagString.substring(tagString.indexOf(":") + 1, tagString.length());
            }
        }

        // Only the tag names parsed above are passed to the editor, under the extra "array"; the
        // codes are not sent.
        Intent intent = new Intent(CreateStoriesActivity.this, WriteTagAndTypeActivity.class);
        intent.putExtra("array", arrayList);


        startActivityForResult(intent, 548);

    }

    /**
     * 初始化数据
     */
    private void init() {
        managerBtn = (RelativeLayout) findViewById(R.id.btn_create_fragment_manager);
        managerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddActivity();
            }
        });

        promptAddStoryTV = (TextView) findViewById(R.id.prompt_add_story);
        titleET = (EditText) findViewById(R.id.et_create_fragment_story_title);
        introET = (EditText) findViewById(R.id.et_create_fragment_story_content);
        tagBtn = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyTag);
        // Tags need the network; without it only a toast is shown and no progress dialog appears.
        tagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetRequestTool.isNetworkAvailable(CreateStoriesActivity.this)) {
                    CustomToast.showToast(CreateStoriesActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                } else {
                    dialogShow();
                    getStoryTag();
                }
            }
        });
        typeBTN = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyType);
        typeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check for categories happens inside getStoryType, which dismisses
                // the dialog again when offline.
                dialogShow();
                getStoryType();
            }
        });
        picBtn = (RelativeLayout) findViewById(R.id.btn_create_fragment_pic);
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPic();
            }
        });
        sharedBtn = (Button) findViewById(R.id.btn_create_fragment_share);
        sharedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        publishBtn = (Button) findViewById(R.id.btn_create_fragment_publish);
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishStories();
            }
        });
        deleteBtn = (Button) findViewById(R.id.btn_create_fragment_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteStories();
            }
        });

        saveBtn = (TextView) findViewById(R.id.btn_create_fragment_save);
        // The save button runs the same publish flow as the publish button, including the offline
        // save-and-close path.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishStories();
            }
        });
        goBackBtn = (ImageView) findViewById(R.id.fragment_biaozhun);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        mListView = (ListView) findViewById(R.id.listview);
        mTableStories = new ArrayList<>();
        myAdapter = new MyAdapter(mTableStories);
        LogUtil.e("size:" + mTableStories.size());
        if (mTableStories.size() > 0) {
            promptAddStoryTV.setVisibility(View.GONE);
        } else {
            promptAddStoryTV.setVisibility(View.VISIBLE);
        }
        mListView.setAdapter(myAdapter);
        //如果点击了listview则进入另一个activity
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startAddActivity();
            }
        });
    }

    /**
     * 分享
     */
    private void share() {

        if (titleET.getText().toString().equals("")) {//如果标题没写
            CustomToast.showToast(CreateStoriesActivity.this, R.string.write_story_activity_input_content);
        } else if (introET.getText().toString().equals("")) {//如果介绍没写
            CustomToast.showToast(CreateStoriesActivity.this, "请您填写故事集介绍");
        } else {
            if (!NetRequestTool.isNetworkAvailable(CreateStoriesActivity.this)) {
                CustomToast.showToast(CreateStoriesActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            } else {
                //确认后保存并分享
                new MyAlertDialog(CreateStoriesActivity.this, getString(R.string.my_alert_dialog_prompt),
                        R.string.write_story_activity_share_text).setAlertDialog(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TableStories tempTable = save();
                                // save() returns null when the fields fail its checks; the
                                // previous entity is then kept and still shared.
                                if (tempTable != null)
                                    tableStories = tempTable;
                                mCreateStoriesPresenter.share(tableStories, mTableStories);
                            }
                        }).create().show();

            }
        }
    }

    /**
     * 发布故事
     */
    private void publishStories() {
        if (!NetRequestTool.isNetworkAvailable(CreateStoriesActivity.this)) {
            save();
            finish();
            return;
        }
        if (titleET.getText().toString().equals("")) {//如果标题没写
            CustomToast.showToast(CreateStoriesActivity.this, R.string.write_story_activity_input_content);
        } else if (introET.getText().toString().equals("")) {//如果介绍没写
            CustomToast.showToast(CreateStoriesActivity.this, R.string.write_story_activity_input_content);
        } else {
            // In this dialog the first button confirms: it saves and publishes through the
            // presenter. The other button saves locally and closes the screen.
            new MyAlertDialog(CreateStoriesActivity.this, getString(R.string.my_alert_dialog_prompt),
                    "是否发布故事到网络").setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TableStories tempTable = save();
                    if (tempTable != null)
                        tableStories = tempTable;
                    mCreateStoriesPresenter.publish(tableStories, mTableStories, true);
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                    finish();
                }
            }).show();
        }
    }

    /**
     * 删除故事
     */
    private void deleteStories() {
        if (isFirst) {
            //提示是否要删除
            new MyAlertDialog(CreateStoriesActivity.this, getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text).
                    setAlertDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    },new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            new MyAlertDialog(CreateStoriesActivity.this, getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text).
                    setAlertDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dbManager.deleteData(TableStories.tableName, "stories_id = ?", new String[]{"" + tableStories.getId()});
                            LocalBroadcastManager.getInstance(CreateStoriesActivity.this).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
                            finish();
                            dialog.dismiss();
                        }
                    },new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * 保存
     */
    private TableStories save() {
        TableStories tempTable = null;
        if ("".equals(titleET.getText().toString())) {
            //如果标题为空则提示
            CustomToast.showToast(CreateStoriesActivity.this, R.string.player_acitivity_story_name_not_null);

        } else if (introET.getText().toString().equals("")) {
            CustomToast.showToast(CreateStoriesActivity.this, R.string.write_story_activity_input_content);
        } else {
            LogUtil.e("size:" + mTableStories.size() + ":" + isFirst);
            tableStories = mCreateStoriesPresenter.save(isFirst, getTableStories(), mTableStories);
            tempTable = tableStories;
            isFirst = false;
            CustomToast.showToast(CreateStoriesActivity.this, "保存成功");
        }
        return tempTable;
    }

    /**
     * 得到实体故事
     */
    private TableStories getTableStories() {
        tableStories.setName(titleET.getText().toString());
        tableStories.setIntro(introET.getText().toString());
        tableStories.setPic(picUri);
        tableStories.setTag(tagSB.toString());
        tableStories.setType(typeSB.toString());
        tableStories.setStoriesType(0);
        return tableStories;
    }

    /**
     * 分类
     */
    public void getStoryType() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            dialogDismiss();
            CustomToast.showToast(CreateStoriesActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            MultiChoiceID.clear();
            int maxCount = 4;
            builder.setTitle("故事类型(最多选择" + maxCount + "项)");
            if (mItems == null || typeCodes == null) {
                NetUtils netUtils = new NetUtils();
                netUtils.getType(this, new NetUtils.UtilCallBack() {
                    @Override
                    public void isSuccess(String[] mItems, int[] typeCodes) {
                        dialogDismiss();
                        CreateStoriesActivity.this.mItems = mItems;
                        CreateStoriesActivity.this.typeCodes = typeCodes;
                        if (hashMap2.size() == 0) {
                            for (int i = 0; i < CreateStoriesActivity.this.mItems.length; i++) {
                                hashMap2.put(CreateStoriesActivity.this.mItems[i], CreateStoriesActivity.this.typeCodes[i] + "");
                            }
                        }
                        typeHandler(builder, true);
                    }

                    @Override
                    public void isFailure() {
                        dialogDismiss();
                    }
                });
            } else {
                dialogDismiss();
                if (hashMap2.size() == 0) {
                    for (int i = 0; i < mItems.length; i++) {
                        hashMap2.put(mItems[i], typeCodes[i] + "");
                    }
                }
                typeHandler(builder, false);
            }
        }
    }

    /**
     * Marks the categories already present in typeSB using the same backward parse as tagHandler.
     * It then starts TagOrTypeActivity with the names, the current flags and a limit of 4 under
     * request code 293.
     */
    private void typeHandler(AlertDialog.Builder builder, boolean isNetwork) {
        isChooseType = new boolean[mItems.length];
        if (typeSB != null || !"".equals(typeSB.toString())) {
            String typeString = typeSB.toString();
            while (typeString.indexOf(":") != -1) {
                String typeCode = typeString.substring(typeString.lastIndexOf(":") + 1, typeString.lastIndexOf("|"));
                int numberType = Integer.valueOf(typeCode);
                typeString = typeString.substring(0, typeString.lastIndexOf(":"));
                for (int i = 0; i < isChooseType.length; i++) {
                    if (numberType == typeCodes[i]) {
                        isChooseType[i] = true;
                    }
                }
            }
        }
        int maxCount = 4;
        Intent intent = new Intent(CreateStoriesActivity.this, TagOrTypeActivity.class);
        intent.putExtra("storyName", mItems);
        intent.putExtra("item_select", isChooseType);
        intent.putExtra("title", "请选择故事分类");
        intent.putExtra("max", maxCount);
        startActivityForResult(intent, 293);
    }

    /**
     * 创建故事选择图片
     */
    private void selectPic() {
        mSelectLocaPic.obtainPic(CreateStoriesActivity.this);
    }

    /**
     * Type提交按钮
     */

    private void typeDialogSure() {
        typeSB.setLength(0);
        if (isChooseType.length != 0)
            typeSB.append("|");
        for (int i = 0; i < isChooseType.length; i++)
            if (isChooseType[i]) {
                typeSB.append(mItems[i] + ":" + hashMap2.get(mItems[i])).append("|");
            }
        LogUtil.e("--------------------" + typeSB.toString());
    }

    /**
     * Tag提交按钮
     */
    private void tagDialogSure() {
        tagSB.setLength(0);
        if (isChoose.length != 0)
            tagSB.append("|");
        for (int i = 0; i < isChoose.length; i++)
            if (isChoose[i]) {
                tagSB.append(nItems[i] + ":" + hashMap.get(nItems[i])).append("|");
            }

    }

    /**
     * 返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    /**
     * Opens the story-list editor with the current stories under request code 1513; its result
     * replaces the list in onActivityResult.
     */
    private void startAddActivity() {
        Intent intent;
        intent = new Intent(CreateStoriesActivity.this, ListStoriesStory.class);
        intent.putExtra("storyinformation", mTableStories);
        startActivityForResult(intent, 1513);
    }

    /**
     * 场景的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1513 && resultCode == RESULT_OK) {
            ArrayList<StoryInformation> As = (ArrayList<StoryInformation>) data.getSerializableExtra("storyinformation");
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // holds this same list object.
            mTableStories.clear();
            for (int i = 0; i < As.size(); i++) {
                mTableStories.add(As.get(i));
            }
            LogUtil.e("mTableStories:" + mTableStories.size());
            notifyAdapter();
        } else if (resultCode == RESULT_OK && requestCode == 0) {
            picUri = mSelectLocaPic.setObtainPicResult(data);
        } else if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {
            boolean[] temp = data.getBooleanArrayExtra("return_position");
            isChooseType = temp;
            // typeDialogSure clears typeSB and rebuilds it from the whole array on every call, so
            // the final string depends only on the returned flags.
            for (int i = 0; i < isChooseType.length; i++) {
                typeDialogSure();
            }
        } else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK) {
            boolean[] temp = data.getBooleanArrayExtra("return_position");
            isChoose = temp;
            for (int i = 0; i < isChoose.length; i++) {
                tagDialogSure();
            }
        }else if (requestCode == 4660) {//选取图片的回调
            LogUtil.e("接受到选取的");
            // On MIUI the path comes from SelectLocaPic's saved path whatever the result code;
            // elsewhere a cancelled pick leaves picUri unchanged.
            if (OsUtil.isMIUI()) {//MIUI上直接取保存的路径
                picUri = mSelectLocaPic.getPath();
                LogUtil.e("mSelectLocaPic.getPath():"+mSelectLocaPic.getPath());
            } else if (resultCode != RESULT_CANCELED) {
                picUri = mSelectLocaPic.getImageToView(data);
            }
            LogUtil.e("filePath:" + picUri);
            File file;
            if (picUri != null && !picUri.equals("")) {
                file = new File(picUri);
                if (file.exists()) {
                    LogUtil.e("file.length():" + file.length());
                    // The configured limit is in megabytes and falls back to 1 when it is not an
                    // integer. A limit of "2" allows 2 × 1024 × 1024 = 2,097,152 bytes. A larger
                    // file only triggers a toast, and picUri keeps the path.
                    String maxPictureConfig = new ServicesConfig().changeServicesUrl(this,ServicesConfig.MAXPICTURE);
                    int maxPicture = 1;
                    try{
                        maxPicture = Integer.parseInt(maxPictureConfig);
                    }catch (Exception e){
                        e.printStackTrace();
                        maxPicture = 1;
                    }finally {
                        if (file.length() > 1024 * 1024 * maxPicture){
                            //提示所上传的文件过大
                            CustomToast.showToast(CreateStoriesActivity.this, "文件过大，不能上传");
                        }
                    }

                }
            }

        } else if (requestCode == 548 && resultCode == RESULT_OK) {
            // Builds tagSB from the tag editor's result: the names in "array" get the code -1,
            // followed by every entry of the returned map as name:code.
            Bundle bundle = data.getExtras();
            SerializableMap tmpmap = (SerializableMap) bundle.get("hashMap");
            ArrayList<String> arrayList = bundle.getStringArrayList("array");
            if (arrayList == null)
                arrayList = new ArrayList<>();
            HashMap<String, String> hashMap = tmpmap.getMap();
            LogUtil.e("------------");
            LogUtil.e(hashMap.size() + "" + "------------");
            // After setLength(0) the buffer is always empty, so the leading '|' is always written.
            tagSB.setLength(0);
            if(tagSB.toString().equals(""))
                tagSB.append("|");
            for (int i = 0; i < arrayList.size(); i++) {
                LogUtil.e(arrayList.get(i) + "");
                tagSB.append(arrayList.get(i) + ":-1|");
            }
            // The entries follow the HashMap's iteration order. For array ["P"] and map {Q→4} the
            // result is "|P:-1|Q:4|".
            Set<String> set = hashMap.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                tagSB.append(key + ":");
                tagSB.append(hashMap.get(key) + "|");
                LogUtil.e(key + "");
                LogUtil.e(hashMap.get(key) + "");
            }
            LogUtil.e(tagSB.toString());
        }
    }

    // 自定义适配器
    private class MyAdapter extends BaseAdapter {
        private ArrayList<StoryInformation> mTableStories;

        MyAdapter(ArrayList<StoryInformation> mTableStories) {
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
            // Every row reports id 0; no code here reads row ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // Row views are reused through a ViewHolder stored in the view's tag, so findViewById
            // runs only when a new row is inflated.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(CreateStoriesActivity.this).inflate(R.layout.storyname_and_time, null);
                mViewHolder.mTextView = (TextView) convertView.findViewById(R.id.name);
                mViewHolder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
                mViewHolder.mTimeTv = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            StoryInformation storyInformation = mTableStories.get(position);
            mViewHolder.mTextView.setText(storyInformation.getStoryName());
            mViewHolder.mTimeTv.setVisibility(View.VISIBLE);
            LogUtil.e("storyInformation.getStoryDurationTime():" + storyInformation.getStoryDurationTime());
            // A stored duration of 0 means none is known. The length is then read from the local
            // recording, and the time is left blank when there is no path or the file is missing.
            if (storyInformation.getStoryDurationTime() == 0) {
                if (storyInformation.getStoryLocalRecording() == null || storyInformation.getStoryLocalRecording().equals("")) {
                    mViewHolder.mTimeTv.setText("");
                } else {
                    File file = new File(storyInformation.getStoryLocalRecording());
                    if (!file.exists()) {
                        mViewHolder.mTimeTv.setText("");
                    } else {
                        // A MediaPlayer is prepared synchronously for each row bound this way, and
                        // it is released on both the success and the IOException paths.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(storyInformation.getStoryLocalRecording());
                            mediaPlayer.prepare();
                            mViewHolder.mTimeTv.setText(Common.formatSecondTime(mediaPlayer.getDuration()));
                            mediaPlayer.release();
                        } catch (IOException e) {
                            mediaPlayer.release();
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                mViewHolder.mTimeTv.setText(Common.formatSecondTime((int) storyInformation.getStoryDurationTime()));
            }
            return convertView;
        }

        class ViewHolder {
            TextView mTextView;
            RelativeLayout mRelativeLayout;
            TextView mTimeTv;
        }
    }
}
