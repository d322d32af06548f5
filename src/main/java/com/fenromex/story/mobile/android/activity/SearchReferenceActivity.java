/*
 * Search screen that switches between a keyword panel and a WebView showing the server's result
 * page. The panel holds two three-column grids filled from a local keyword table. One grid shows
 * the most recently used keywords; the other shows the most frequently used ones, plus the
 * application's tag items in spare cells. Pressing search on the keyboard or the search button, or
 * tapping a grid cell, builds a query URL, loads it in the WebView, records the keyword in the
 * table and reloads both grids. Back first walks the WebView history, then returns to the panel,
 * and closes the screen only when the panel is already showing.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.fenromex.story.mobile.android.widget.MyWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 *
 */
public class SearchReferenceActivity extends CompatStatusBarActivity implements
        View.OnClickListener {

    /**
     * Holds only the latest dialog created by dialogShow, and dialogDismiss closes that one.
     */
    private MyProgressDialog myProgressDialog;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerView2;
    /**
     * Only one of the two sort buttons is visible at a time. Tapping it switches sort and shows
     * the other button.
     */
    private Button newSort, oldSort;

    /**
     * The first adapter shows recent keywords from arrayList. The second shows frequent keywords
     * from arrayList2, followed by tag items.
     */
    TagOrTypeRecyclerViewAdapter tagOrTypeRecyclerViewAdapter, tagOrTypeRecyclerViewAdapter2;

    private TextView gobackTV;

    /**
     * Last text read from the input by btnGoSearch.
     */
    private String end;

    private RelativeLayout search, remove;
    private DBManager dbManager = null;
    private RelativeLayout goBackRl;
    private RelativeLayout rlOne;

    /**
     * getSearch hides rlOne and shows this results panel holding the WebView, and the back
     * handling reverses that.
     */
    private RelativeLayout mRelativeLayout;
    private int isGetPage = -1;
    private int length = 0;
    private int page = 0;
    /**
     * Written into the search URL by getSearch, so a change takes effect only on the next search.
     */
    private String sort = "ASC";//ASC DESC

    private int pages;//总页数
    private int count;//数据总数
    private int limit;//每页数据数量
    /**
     * Query string of the last search, appended to the server path.
     */
    private String searchUrl;

    private MyWebView mMyWebView;
    private MyApplication mMyApplication;

    private EditText mEditText;
    /**
     * Backing lists handed to the adapters in init. They are cleared and refilled in place, so the
     * adapters keep the same references.
     */
    ArrayList<SearchKeyWord> arrayList = new ArrayList<>();
    ArrayList<SearchKeyWord> arrayList2 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_reference);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        mMyApplication = MyApplication.getInstance();
        // Both grids and searchDB read and write the keyword table through this manager.
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        init();

        // Without a network the WebView serves pages only from its cache.
        if (NetRequestTool.isNetworkAvailable(this)) {
            mMyWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mMyWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        mMyWebView.setCookie(this, new MyWebView.SetCookieBack() {
            @Override
            public void success() {

            }

            @Override
            public void failure() {

            }
        });
        mMyWebView.getSettings().setJavaScriptEnabled(true);

        mMyWebView.setWebViewClient(new MyWebViewClient(MyApplication.getInstance(), this,
                null, null));
        // Both grids are filled from the table once the views exist.
        hotSearch();
        localSearch();
    }

    private void init() {

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_1);
        tagOrTypeRecyclerViewAdapter = new TagOrTypeRecyclerViewAdapter(this, arrayList, true, null);
        mRecyclerView.setAdapter(tagOrTypeRecyclerViewAdapter);
        // Three columns. Auto-measure lets the grid size itself to its content inside the panel.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 3);
        mGridLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);


        mRecyclerView2 = (RecyclerView) findViewById(R.id.recyclerView_2);
        // Only this grid gets the application's tag items, shown in cells past the frequent
        // keywords.
        tagOrTypeRecyclerViewAdapter2 = new TagOrTypeRecyclerViewAdapter(this, arrayList2, true, mMyApplication.getTagItems());
        mRecyclerView2.setAdapter(tagOrTypeRecyclerViewAdapter2);
        GridLayoutManager mGridLayoutManager2 = new GridLayoutManager(this, 3);
        mGridLayoutManager2.setAutoMeasureEnabled(true);
        mRecyclerView2.setLayoutManager(mGridLayoutManager2);


        mEditText = (EditText) findViewById(R.id.fragment_search_input);
        // 软键盘点击搜索时发起搜索并收起键盘
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;

                // Returning true only for the search action marks it as handled; other actions
                // keep the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    btnGoSearch();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                    flag = true;
                }

                return flag;
            }
        });

        search = (RelativeLayout) findViewById(R.id.fragment_search_serach);
        search.setOnClickListener(this);

        remove = (RelativeLayout) findViewById(R.id.fragment_search_remove);
        remove.setOnClickListener(this);

        newSort = (Button) findViewById(R.id.fragment_search_newsort);
        newSort.setOnClickListener(this);

        oldSort = (Button) findViewById(R.id.fragment_search_oldsort);
        oldSort.setOnClickListener(this);

        mMyWebView = (MyWebView) findViewById(R.id.webview);

        rlOne = (RelativeLayout) findViewById(R.id.fragment_search_rlone);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_two);

        goBackRl = (RelativeLayout) findViewById(R.id.rl_bottom);
        goBackRl.setOnClickListener(this);

        gobackTV = (TextView) findViewById(R.id.activity_copyright_back);
        gobackTV.setOnClickListener(this);
    }


    /**
     * Rejects an empty query with a toast; only the exact empty string counts, so spaces pass.
     * Otherwise it resets page, shows the progress dialog, runs the search on the typed text and
     * reloads both grids so the keyword just recorded appears.
     */
    private void btnGoSearch() {

        end = mEditText.getText().toString();

        if ("".equals(end)) {
            CustomToast.showToast(this, getString(R.string.search_reference_activity_please_input_search));
            return;
        } else {
            page = 0;
            dialogShow();
            getSearch(null);
            localSearch();
            hotSearch();
        }
    }


    @Override
    public void onClick(View v) {

        // Each id is tested separately, and a view matches at most one branch.
        int id = v.getId();

        if (id == R.id.activity_copyright_back) {
            finish();
        }
        // The bottom bar first steps back through the WebView history. With none left it returns
        // to the keyword panel, reloading both grids and resetting the paging state.
        if (id == R.id.rl_bottom) {
            if (mMyWebView.canGoBack()) {
                mMyWebView.goBack();
            } else {
                mMyWebView.clearHistory();
                page = 0;
                localSearch();
                hotSearch();
                isGetPage = -1;

                rlOne.setVisibility(View.VISIBLE);
                mRelativeLayout.setVisibility(View.GONE);
            }

        }

        // The sort buttons toggle: choosing one hides it and shows the other, and the new order
        // applies from the next search.
        if (id == R.id.fragment_search_oldsort) {
            sort = "ASC";
            newSort.setVisibility(View.VISIBLE);
            oldSort.setVisibility(View.GONE);

        }

        if (id == R.id.fragment_search_newsort) {
            sort = "DESC";
            newSort.setVisibility(View.GONE);
            oldSort.setVisibility(View.VISIBLE);
        }

        if (id == R.id.fragment_search_serach) {
            btnGoSearch();
        }

        if (id == R.id.fragment_search_remove) {

            mEditText.setText("");
        }

    }


    private void dialogShow() {

        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请等待").show();


    }

    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    /**
     * With a null key the query comes from the input box; otherwise it is the tapped keyword. The
     * same encoded text is sent in the title, intro, body, type and tag fields together with the
     * current sort, so "a b" becomes "a%20b" in each. The results panel replaces the keyword panel
     * before the page loads, and the query is then counted in the keyword table.
     */
    public void getSearch(String key) {
        // Any progress dialog still referenced is closed before the page starts loading.
        dialogDismiss();
        String searchStr;
        if (key == null) {
            searchStr = mEditText.getText().toString();
        } else {
            searchStr = key;
        }

        String url = MyConstant.COMPANY_SERVER + "storytext-search";
        String encodedStr = Uri.encode(searchStr);
        searchUrl = "/?" + "title=" + encodedStr + "&field_storytext_intro_value=" + encodedStr
                + "&body_value=" + encodedStr + "&field_storytext_type=" + encodedStr
                + "&field_storytext_tag=" + encodedStr + "&sort_order=" + sort;

        rlOne.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);

        LogUtil.e(url + searchUrl);
        mMyWebView.loadUrl(url + searchUrl);

        searchDB(searchStr);
    }


    /**
     * As long as a keyword has a row, each later search adds one to its search_count and refreshes
     * search_time by row id. Otherwise a new row is inserted with count 1 and the current time.
     * For example, searching "cat" three times leaves one row with search_count 3. Empty keywords
     * are not stored.
     */
    private void searchDB(String keyWord) {
        if (!"".equals(keyWord)) {
            SearchKeyWord searchKeyWord = new SearchKeyWord();
            searchKeyWord.setSearchTime(System.currentTimeMillis());
            searchKeyWord.setSearchType(0);
            searchKeyWord.setSearchKeyWord(keyWord);
            searchKeyWord.setSearchCount(1);
            List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_keyword = ?", new String[]{searchKeyWord.getSearchKeyWord()}, null, null, null);
            if (objects.size() != 0) {
                SearchKeyWord searchKeyWord1 = (SearchKeyWord) objects.get(0);
                if (keyWord.equals(searchKeyWord1.getSearchKeyWord()) && searchKeyWord.getSearchType() == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("search_count", searchKeyWord1.getSearchCount() + 1);
                    contentValues.put("search_time", System.currentTimeMillis());
                    dbManager.update(DBHelper.DB_SEARCH_KEY_WORD, contentValues, DBHelper.ID + "=?", new String[]{searchKeyWord1.getId() + ""});
                    return;
                }
            }
            dbManager.insertStoryInformation(DBHelper.DB_SEARCH_KEY_WORD, searchKeyWord);
        }

    }

    private void hotSearch() {
        // Fills arrayList2, the frequent-keyword grid, with every keyword row whose search_count
        // is not 0, highest count first. The grid binds only its first nine cells.
        List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_count !=?", new String[]{"0"}, null, null, "search_count desc");
        arrayList2.clear();
        int lengthA = 0;
        if (lengthA < 9) {
            lengthA = objects.size();
        } else {
            lengthA = 9;
        }

        for (int i = 0; i < lengthA; i++) {
            SearchKeyWord searchKeyWord = (SearchKeyWord) objects.get(i);
            arrayList2.add(searchKeyWord);
        }
        tagOrTypeRecyclerViewAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mRelativeLayout.getVisibility() == View.VISIBLE) {
                if (mMyWebView.canGoBack()) {
                    mMyWebView.goBack();
                } else {
                    mMyWebView.clearHistory();
                    page = 0;
                    localSearch();
                    hotSearch();
                    isGetPage = -1;

                    rlOne.setVisibility(View.VISIBLE);
                    mRelativeLayout.setVisibility(View.GONE);
                }
                return true;

            } else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void localSearch() {
        // Fills arrayList, the recent-keyword grid, with keyword rows ordered by last search time,
        // newest first.
        List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_time != ?", new String[]{"0"}, null, null, "search_time desc");
        arrayList.clear();
        int lengthB = 0;
        if (lengthB < 9) {
            lengthB = objects.size();
        } else {
            lengthB = 9;
        }

        for (int i = 0; i < lengthB; i++) {
            SearchKeyWord searchKeyWord = (SearchKeyWord) objects.get(i);
            arrayList.add(searchKeyWord);
        }
        tagOrTypeRecyclerViewAdapter2.notifyDataSetChanged();
    }

    /**
     * Grid adapter over a keyword list with optional extra labels. It always reports nine cells,
     * so at most nine keywords are shown, and cells past a short list fall to the extra labels or
     * are hidden.
     */
    private class TagOrTypeRecyclerViewAdapter extends RecyclerView.Adapter<TagOrTypeRecyclerViewAdapter.MyViewHolder> {

        /**
         * Extra labels for cells beyond the keywords; null for the recent grid.
         */
        private String[] mItems2;
        private Context mContext;
        private ArrayList<SearchKeyWord> mDatas;
        private boolean isClickable = true;

        public TagOrTypeRecyclerViewAdapter(Context context, ArrayList<SearchKeyWord> data, boolean isClickable, String[] items2) {
            mContext = context;
            mDatas = data;
            this.isClickable = isClickable;
            this.mItems2 = items2;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_tagortype, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // Cells within the list show their keyword. Past the end they show mItems2 at the same
            // position when one exists, and without mItems2 they are hidden.
            if (position < mDatas.size()) {
                holder.textView.setText(mDatas.get(position).getSearchKeyWord());
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setClickable(true);
            } else {
                if (mItems2 != null) {
                    if (position < mItems2.length) {
                        holder.textView.setText(mItems2[position]);
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setClickable(true);
                    }
                } else {
                    holder.textView.setVisibility(View.GONE);
                    holder.textView.setClickable(false);
                }
            }

            // A tap searches the cell's keyword or label, resetting page and reloading both grids
            // just like a typed search.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    dialogShow();
                    if (position < mDatas.size()) {
                        getSearch(mDatas.get(position).getSearchKeyWord());
                    } else {
                        if (mItems2 != null && position < mItems2.length) {
                            getSearch(mItems2[position]);
                        }
                    }
                    localSearch();
                    hotSearch();

                }
            });
        }

        @Override
        public int getItemCount() {
            return 9;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public MyViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textview);
            }
        }

    }


}
