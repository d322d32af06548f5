/*
 * Shows the results of a story search as a list that loads one page at a time. The SearchEntity
 * passed in the intent supplies title, intro, tag and type filters. getSearch sends them with the
 * current page and sort order, and its success callback parses the reply with getEntityForResult,
 * appends the rows to totalDataList and then binds or refreshes the adapter. Pulling up past the
 * end of the list asks for the next page until the last page the server reported is reached. The
 * request, the parser and the refresh listener all share the page and pages fields, and the parser
 * overwrites both from each reply.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.SearchFragmentListAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.SearchEntity;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索返回结果页
 */

public class SearchListViewActivity extends CompatStatusBarActivity {

    private PullToRefreshListView pullToRefreshListView;
    private SearchFragmentListAdapter searchFragmentListAdapter;
    private SearchEntity searchEntity = null;
    private MyApplication app;
    private ArrayList<SearchResultEntity> temporaryDataList;//临时保存数据源，解析完请求之后清空
    private ArrayList<SearchResultEntity> totalDataList;//存放全部数据源，提供给适配器
    /**
     * Zero-based page index sent with each request. getEntityForResult replaces it with the page
     * number in the reply, and the refresh listener advances it by one before asking for more.
     */
    private int page = 0;

    /**
     * Sent as sort_order and never changed in this class, so rows come in ascending order of
     * creation time.
     */
    private String sort = "ASC";//ASC DESC
    /**
     * Filled from the reply's view.pages and used by the refresh listener as the limit. Until the
     * first reply is parsed it stays 0, so a pull only ends the refresh because 0 < -1 is false.
     */
    private int pages;//总页数
    private int count;//数据总数
    private int limit;//每页数据数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_listview);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // API >= 19的系统，使用沉浸式状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            mToolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        // The filters for every request made by this screen come from the intent extra
        // "search_entity".
        searchEntity = (SearchEntity) getIntent().getSerializableExtra("search_entity");

        if (searchEntity==null){
            LogUtil.e("程序异常");
        }



        initView();

        app = (MyApplication) getApplication();

        // The first page is requested right away, with page still 0.
        getSearch(searchEntity, "story-list-for-search-basic");

        totalDataList = new ArrayList<>();


        // Only a pull past the bottom of the list triggers onRefresh, which loads the next page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The index only moves while below the last page index, and once the last page is
                // loaded nothing more is requested.
                if (page < pages - 1) {
                    page = page + 1;
                    getSearch(searchEntity, "story-list-for-search-basic");
                } else {
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });


    }

    private void initView() {
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.ptrl_search_activity);
    }

    /**
     * Sends the entity's four filters, the fixed creation-time sort field, the current sort order
     * and page as request parameters to the action named by aciton. The page sent is whatever page
     * holds at call time, so callers set it first. The reply is handled in the callback below,
     * which stops the pull-to-refresh spinner on both success and failure.
     */
    public void getSearch(SearchEntity searchEntity, String aciton) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("title", searchEntity.getTitle());
        hashMap.put("field_storyintro_value", searchEntity.getIntro());
        hashMap.put("field_storytag", searchEntity.getTag());
        hashMap.put("field_storytype", searchEntity.getType());
        hashMap.put("sort_by", "created");
        hashMap.put("sort_order", sort);
        hashMap.put("page", "" + page);


        RequestManager.getInstance(this).requestAsyn(aciton, 5, hashMap, new RequestManager.ReqCallBack<String>() {

            //请求成功回调
            @Override
            public void onReqSuccess(String result) {
                // The spinner is stopped before parsing, so it also ends when the reply yields no
                // rows.
                pullToRefreshListView.onRefreshComplete();

                // Parsing also updates page and pages from the reply's view block, and the refresh
                // listener reads them on the next pull.
                temporaryDataList = getEntityForResult(result);
                if (temporaryDataList.size() != 0 && temporaryDataList != null) {
                    totalDataList.addAll(temporaryDataList);
                    temporaryDataList.clear();
                    // The adapter over the whole accumulated list is created on the first non-empty
                    // page and refreshed on later ones.
                    if (searchFragmentListAdapter == null) {
                        searchFragmentListAdapter = new SearchFragmentListAdapter(SearchListViewActivity.this, totalDataList, app);
                        pullToRefreshListView.setAdapter(searchFragmentListAdapter);
                    } else {
                        searchFragmentListAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Any reply with no rows, a later page included, shows this prompt. Its
                    // message is formatted with the intro filter.
                    MyAlertDialog myAlertDialog = new MyAlertDialog(SearchListViewActivity.this,
                            getString(R.string.my_alert_dialog_prompt),
                            String.format(getString(R.string.search_list_view_activity_result), searchEntity.getIntro()));

                    myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }

            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e("有误");
                pullToRefreshListView.onRefreshComplete();
                CustomToast.showToast(SearchListViewActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            }
        });

    }

    /**
     * Turns a reply shaped as {view:{pages,count,limit,page}, nodes:[{node:{...}}]} into result
     * entities, and as a side effect stores the paging values in the fields. Each key is read with
     * a getter that throws when the key is missing, and the single catch at the end then stops
     * parsing. Rows built before the failing node are still returned and the rest are dropped,
     * while a bad view block yields an empty list.
     */
    private ArrayList<SearchResultEntity> getEntityForResult(String result) {
        ArrayList<SearchResultEntity> arrayList = new ArrayList<>();
        try {
            JSONObject firstJson = new JSONObject(result);
            JSONObject jsonObject = firstJson.getJSONObject("view");
            pages = jsonObject.getInt("pages");
            count = jsonObject.getInt("count");
            limit = jsonObject.getInt("limit");
            // The server's page number replaces the local index, so the next pull continues from
            // the page actually returned.
            page = jsonObject.getInt("page");
            JSONArray ja = firstJson.getJSONArray("nodes");
            if (ja.length() != 0) {
                for (int i = 0; i < ja.length(); i++) {
                    SearchResultEntity searchResultEntity = new SearchResultEntity();
                    JSONObject secJson = ja.getJSONObject(i);
                    JSONObject thrJson = secJson.getJSONObject("node");
                    searchResultEntity.setTitle(thrJson.getString("title"));
                    searchResultEntity.setType(thrJson.getString("field_storytype"));
                    searchResultEntity.setTag(thrJson.getString("field_storytag"));
                    searchResultEntity.setIntro(thrJson.getString("field_storyintro"));
                    searchResultEntity.setTime(thrJson.getString("field_storytime"));
                    searchResultEntity.setListened(thrJson.getString("field_storylistened"));
                    searchResultEntity.setLiked(thrJson.getString("field_storyliked"));
                    searchResultEntity.setFileType(thrJson.getString("type"));

                    // The address is split into segments from right to left, so datas holds them
                    // in reverse order. For example, "w/x/y/z" gives datas = [z, y, x, w]:
                    // ProductRandomID z, ProductID y, NodeRandomID x, NodeID w. With fewer
                    // segments the higher slots stay null and their setters are skipped. With four
                    // or more '/' only the last four segments are kept, and with no '/' at all the
                    // whole address fills the first slot.
                    String data = thrJson.getString("field_data_adress");
                    String[] datas = new String[4];
                    if (data != null && !data.equals("")) {
                        int j = 0;
                        // 从后往前按 "/" 拆分地址
                        for (String temp = data; temp.lastIndexOf("/") != -1 && j < datas.length; ) {
                            String a = "";
                            // A trailing '/' produces an empty segment: "a/" gives datas = ["",
                            // "a", null, null].
                            if (temp.lastIndexOf("/") != temp.length()) {
                                a = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
                            }
                            // Cutting off the last segment and its '/' lets the next pass read the
                            // segment before it.
                            temp = temp.substring(0, temp.lastIndexOf("/"));
                            LogUtil.e(temp);

                            datas[j] = a;
                            j++;
                        }
                        int first = data.indexOf("/");
                        String head = first == -1 ? data : data.substring(0, first);
                        LogUtil.e(head);
                        // The loop leaves the text before the first '/' in temp; it becomes the
                        // last slot filled when a slot is left.
                        if (j < datas.length) {
                            datas[j] = head;
                        }
                        for (String a : datas) {
                            LogUtil.e(a);
                        }
                    }

                    if (datas[2] != null) {
                        searchResultEntity.setNodeRandomID(datas[2]);
                    }
                    if (datas[3] != null) {
                        searchResultEntity.setNodeID(datas[3]);
                    }
                    if (datas[1] != null) {
                        searchResultEntity.setProductID(datas[1]);
                    }
                    if (datas[0] != null) {
                        searchResultEntity.setProductRandomID(datas[0]);
                    }


                    searchResultEntity.setTotalCount(thrJson.getString("totalcount"));
                    searchResultEntity.setCreated(thrJson.getString("created"));
                    // The picture must be an object with a src key. Its value is URL-decoded as
                    // UTF-8, and pic stays empty only if that charset is rejected.
                    JSONObject forJson = thrJson.getJSONObject("field_storypicture");
                    String pic = "";
                    try {
                        pic = URLDecoder.decode(forJson.getString("src"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    searchResultEntity.setPicSrc(pic);

                    // The story link is built from the server base and the node's nid, not from
                    // the address parsed above.
                    searchResultEntity.setStoryUrl(MyConstant.COMPANY_SERVER + "ss/node_data/" + thrJson.getString("nid"));
                    LogUtil.e(MyConstant.COMPANY_SERVER + "ss/node_data/" + thrJson.getString("nid"));
                    LogUtil.e("nid---------------------" + thrJson.getString("nid"));
                    arrayList.add(searchResultEntity);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns an empty list, never null, when nodes is empty or parsing failed before the
        // first node.
        return arrayList;
    }

}
