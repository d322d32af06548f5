/*
 * Runs the story search screen, covering both a one-box keyword search and an advanced form with
 * title, intro, type and tag. Each search posts paged parameters through RequestManager, and
 * getEntityForResult turns the JSON reply into SearchResultEntity rows. Those rows build up in
 * arrayList1, which backs the ListView adapter. Searched words are stored in a local keyword
 * table, and localSearch and hotSearch read that table back into the recent and hot keyword
 * buttons. The end[] query fields, page, pages and isGetPage are shared between the click, scroll
 * and response paths, and onCreateView must run init before btnInit because the keyword buttons
 * need dbManager.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.TagOrTypeActivity;
import com.fenromex.story.mobile.android.adapter.SearchFragmentListAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.SearchEntity;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Handles its own panel buttons through onClick, and handles the back key through onKey, which is
 * attached to rlFather in onResume.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * Built on the first non-empty response, over arrayList1. Back navigation sets it to null so
     * that the next successful search builds a new adapter and calls setAdapter again.
     */
    private SearchFragmentListAdapter adapter;
    private MyApplication app;
    @ViewInject(R.id.fragment_search_input)
    private EditText etInputSearch;

    @ViewInject(R.id.fragment_search_back)
    private RelativeLayout btnBack;

    @ViewInject(R.id.fragment_search_heightsearch)
    private RelativeLayout heightSearch;

    @ViewInject(R.id.fragment_search_title)
    private TextView tvTitle;

    @ViewInject(R.id.fragment_search_rlone)
    private RelativeLayout rlOne;

    @ViewInject(R.id.fragment_search_rltwo)
    private RelativeLayout rlTwo;

    @ViewInject(R.id.fragment_search_serach)
    private RelativeLayout search;

    @ViewInject(R.id.fragment_search_listview)
    private ListView listView;

    @ViewInject(R.id.fragment_search_newsort)
    private Button newSort;

    @ViewInject(R.id.fragment_search_oldsort)
    private Button oldSort;

    @ViewInject(R.id.fragment_search_remove)
    private RelativeLayout remove;

    /**
     * Opened in init and used by searchDB, localSearch and hotSearch, so it must exist before
     * btnInit runs.
     */
    private DBManager dbManager = null;
    /**
     * Zero-based page index sent as the "page" parameter. The scroll listener raises it by one per
     * load, and onReqFailed lowers it again. New searches reset it to 0.
     */
    private int page = 0;
    /**
     * Sent as sort_order with sort_by "created". The sort buttons only change this value, so the
     * new order applies from the next request on.
     */
    private String sort = "ASC";
    /**
     * Parse buffer: getEntityForResult appends to this list and returns it. After a successful
     * response its rows are moved into arrayList1 and it is cleared, so each parse starts empty.
     */
    private ArrayList<SearchResultEntity> arrayList = new ArrayList<SearchResultEntity>();
    /**
     * All rows loaded so far for the current query, across pages. This is the list the adapter
     * displays.
     */
    private ArrayList<SearchResultEntity> arrayList1 = new ArrayList<SearchResultEntity>();
    /**
     * Nine recent-keyword buttons, which localSearch fills with the newest stored keywords first.
     */
    Button[] btnLoacl = new Button[9];
    /**
     * Nine hot-keyword buttons, which hotSearch fills by search count. Each button's tag holds the
     * full keyword, because the label may be shortened.
     */
    Button[] btnHot = new Button[9];
    Button[] btnOther = new Button[9];
    /**
     * Scratch count shared by localSearch and hotSearch: the number of rows returned, capped at
     * nine.
     */
    private int length = 0;
    /**
     * Current query fields: [0] title or keyword, [1] intro, [2] type, [3] tag. A basic search
     * uses only [0] and repeats it in all four request fields. Paging rebuilds the request from
     * these values, and back navigation sets them to "".
     */
    private String[] end = new String[4];

    private RelativeLayout gobackAdvanceBtn;
    private RelativeLayout searchAdvanceBtn;
    private RelativeLayout resetAdvanceBtn;

    private EditText nameAdvanceSearchEd;
    private EditText introAdvanceSearchEd;
    private ImageView btnGetClassify;
    private ImageView btnGetTag;
    private TextView tvGetClassify;
    private TextView tvGetType;

    private TextView hintTvForName;
    private TextView hintTvForIntro;

    @ViewInject(R.id.rl_fragment_advanced_search_layout)
    private RelativeLayout advancedLayout;

    /**
     * Seven type-choice buttons and eleven tag-choice buttons in the advanced form. Their labels
     * come from the type and tag lists held by MyApplication.
     */
    private Button[] advanceBtnOne = new Button[7];
    private Button[] advanceBtnTwo = new Button[11];

    /**
     * Page number reported by the last response, or -1 before any response arrives. The scroll
     * listener only asks for more when this equals page. For example, with page 0 answered and
     * then a scroll to the bottom, page becomes 1; until a reply sets isGetPage to 1, further
     * scrolls only show the loading toast.
     */
    private int isGetPage = -1;

    /**
     * Weak reference to the inflated root, so onCreateView can hand back the same view while it is
     * still reachable.
     */
    private WeakReference<View> mRootView;

    /**
     * true for a basic search and false once the advanced form is opened or submitted. The scroll
     * listener uses it to choose which action loads the next page.
     */
    private boolean isBase = true;
    /**
     * Created in onCreateView. It receives the picker results from onActivityResult: what 100003
     * carries a type and 100004 carries a tag.
     */
    private MyHandler myHandler;
    private MyProgressDialog myProgressDialog;
    View view;


    private String[] mItems;
    @ViewInject(R.id.no_use_ll)
    private LinearLayout mLayout1;
    @ViewInject(R.id.no_use_ll_1_2)
    private LinearLayout mLayout2;
    @ViewInject(R.id.no_use_ll_2)
    private LinearLayout mLayout3;
    @ViewInject(R.id.no_use_ll_3)
    private LinearLayout mLayout4;
    @ViewInject(R.id.no_use_ll_4)
    private LinearLayout mLayout5;
    private TextView tvNoUse;
    /**
     * Fresh all-false array sent to TagOrTypeActivity as the starting selection.
     */
    private boolean[] isChooseType;
    private int[] typeCodes;
    private MyApplication mMyApplication;
    private String[] mItems2;
    private boolean[] isChooseType2;
    /**
     * count, pages and limit are read from the response's "view" object. count feeds the title
     * text, and pages bounds the scroll paging.
     */
    private int count;
    private int pages;
    private int limit;
    @ViewInject(R.id.rl_father)
    private RelativeLayout rlFather;
    @ViewInject(R.id.tv_no_use_tag)
    private TextView tvNoUse2;
    private int[] typeCodes2;
    private RelativeLayout rlETGone;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the weakly held view still exists, it is detached from its old parent and returned
        // without running any setup again. Otherwise the full build below runs once.
        if (mRootView != null && mRootView.get() != null) {
            // reuse the cached view, detaching it from its previous parent
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        } else {
            // Inflated with no parent. Injection must come before init and initListener, because
            // they use the injected fields. init must come before btnInit, because btnInit reads
            // the keyword table through dbManager.
            view = inflater.inflate(R.layout.fragment_search, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(SearchFragment.this, view);
            init();
            initAdvanceBtn();
            initListener();
            btnInit();
            tvNoUse = (TextView) view.findViewById(R.id.tv_no_use_type);
            // SOFT_INPUT_ADJUST_NOTHING keeps the keyboard from resizing or panning the window's
            // layout.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            myHandler = new MyHandler(this);
            //类型
            mItems = mMyApplication.getTypeItems();
            typeCodes = mMyApplication.getTypeCodes();
            //标签
            mItems2 = mMyApplication.getTagItems();
            typeCodes2 = mMyApplication.getTagCodes();
            // The label loop reads mItems[0..6], so the type list must hold at least seven names
            // whenever it is present.
            if (mItems != null && typeCodes != null) {
                mLayout1.setVisibility(View.VISIBLE);
                mLayout2.setVisibility(View.VISIBLE);
                for (int i = 0; i < advanceBtnOne.length; i++) {
                    advanceBtnOne[i].setText(mItems[i]);
                }
            }
            if (mItems2 != null && typeCodes2 != null) {
                mLayout3.setVisibility(View.VISIBLE);
                mLayout4.setVisibility(View.VISIBLE);
                mLayout5.setVisibility(View.VISIBLE);
                LogUtil.e("mItem2" + mItems2.length);
                if (mItems2 != null && mItems2.length > 0) {
                    int j;
                    // Labels min(tag count, 11) buttons. For example, four tags label buttons 0 to
                    // 3 and leave the rest as they are. Null or empty names are skipped.
                    if (mItems2.length < advanceBtnTwo.length) {
                        j = mItems2.length;
                    } else {
                        j = advanceBtnTwo.length;
                    }
                    for (int i = 0; i < j; i++) {
                        if (mItems2[i] != null && !mItems2[i].equals("")) {
                            advanceBtnTwo[i].setVisibility(View.VISIBLE);
                            advanceBtnTwo[i].setText(mItems2[i]);
                        }
                    }
                }

                // Gives hot-keyword buttons that are still blank after btnInit's hotSearch a tag
                // name instead. For example, with two stored keywords and five tags, buttons 2 to
                // 4 show tags 2 to 4.
                for (int i = 0; i < btnHot.length; i++) {
                    if ((btnHot[i].getText() == null || btnHot[i].getText().length() == 0) && i < mItems2.length && i > -1) {
                        btnHot[i].setText(mItems2[i]);
                        btnHot[i].setVisibility(View.VISIBLE);
                    }
                }

            }
        }

        return mRootView.get();
    }

    /**
     * Looks up the type and tag choice buttons. Mybtn copies a pressed type label into
     * tvGetClassify, and MyTagbtn copies a pressed tag label into tvGetType.
     */
    private void initAdvanceBtn() {

        advanceBtnOne[0] = (Button) view.findViewById(R.id.btn_advanceSearch_0);
        advanceBtnOne[1] = (Button) view.findViewById(R.id.btn_advanceSearch_1);
        advanceBtnOne[2] = (Button) view.findViewById(R.id.btn_advanceSearch_2);
        advanceBtnOne[3] = (Button) view.findViewById(R.id.btn_advanceSearch_3);
        advanceBtnOne[4] = (Button) view.findViewById(R.id.btn_advanceSearch_4);
        advanceBtnOne[5] = (Button) view.findViewById(R.id.btn_advanceSearch_5);
        advanceBtnOne[6] = (Button) view.findViewById(R.id.btn_advanceSearch_6);
        for (Button btn : advanceBtnOne) {
            btn.setOnClickListener(new Mybtn());
        }

        advanceBtnTwo[0] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_0);
        advanceBtnTwo[1] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_1);
        advanceBtnTwo[2] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_2);
        advanceBtnTwo[3] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_3);
        advanceBtnTwo[4] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_4);
        advanceBtnTwo[5] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_5);
        advanceBtnTwo[6] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_6);
        advanceBtnTwo[7] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_7);
        advanceBtnTwo[8] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_8);
        advanceBtnTwo[9] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_9);
        advanceBtnTwo[10] = (Button) view.findViewById(R.id.btn_advanceSearch_tag_10);
        for (Button btn : advanceBtnTwo) {
            btn.setOnClickListener(new MyTagbtn());
        }
    }

    /**
     * Looks up the 27 keyword buttons, gives each group one shared listener and hides all of them.
     * localSearch and hotSearch then show only the buttons that have stored keywords. Hiding first
     * matters, because those two methods only ever make buttons visible.
     */
    private void btnInit() {
        MyLocalClick myLocalClick = new MyLocalClick();
        MyHotClick myHotClick = new MyHotClick();
        MyOtherClick myOtherClick = new MyOtherClick();
        btnLoacl[0] = (Button) view.findViewById(R.id.fragment_search_local_btn1);
        btnLoacl[1] = (Button) view.findViewById(R.id.fragment_search_local_btn2);
        btnLoacl[2] = (Button) view.findViewById(R.id.fragment_search_local_btn3);
        btnLoacl[3] = (Button) view.findViewById(R.id.fragment_search_local_btn4);
        btnLoacl[4] = (Button) view.findViewById(R.id.fragment_search_local_btn5);
        btnLoacl[5] = (Button) view.findViewById(R.id.fragment_search_local_btn6);
        btnLoacl[6] = (Button) view.findViewById(R.id.fragment_search_local_btn7);
        btnLoacl[7] = (Button) view.findViewById(R.id.fragment_search_local_btn8);
        btnLoacl[8] = (Button) view.findViewById(R.id.fragment_search_local_btn9);

        btnHot[0] = (Button) view.findViewById(R.id.fragment_search_hot_btn1);
        btnHot[1] = (Button) view.findViewById(R.id.fragment_search_hot_btn2);
        btnHot[2] = (Button) view.findViewById(R.id.fragment_search_hot_btn3);
        btnHot[3] = (Button) view.findViewById(R.id.fragment_search_hot_btn4);
        btnHot[4] = (Button) view.findViewById(R.id.fragment_search_hot_btn5);
        btnHot[5] = (Button) view.findViewById(R.id.fragment_search_hot_btn6);
        btnHot[6] = (Button) view.findViewById(R.id.fragment_search_hot_btn7);
        btnHot[7] = (Button) view.findViewById(R.id.fragment_search_hot_btn8);
        btnHot[8] = (Button) view.findViewById(R.id.fragment_search_hot_btn9);


        btnOther[0] = (Button) view.findViewById(R.id.fragment_search_other_btn1);
        btnOther[1] = (Button) view.findViewById(R.id.fragment_search_other_btn2);
        btnOther[2] = (Button) view.findViewById(R.id.fragment_search_other_btn3);
        btnOther[3] = (Button) view.findViewById(R.id.fragment_search_other_btn4);
        btnOther[4] = (Button) view.findViewById(R.id.fragment_search_other_btn5);
        btnOther[5] = (Button) view.findViewById(R.id.fragment_search_other_btn6);
        btnOther[6] = (Button) view.findViewById(R.id.fragment_search_other_btn7);
        btnOther[7] = (Button) view.findViewById(R.id.fragment_search_other_btn8);
        btnOther[8] = (Button) view.findViewById(R.id.fragment_search_other_btn9);

        for (int i = 0; i < btnLoacl.length; i++) {
            btnLoacl[i].setOnClickListener(myLocalClick);
            btnLoacl[i].setVisibility(View.GONE);
        }

        for (int i = 0; i < btnHot.length; i++) {
            btnHot[i].setOnClickListener(myHotClick);
            btnHot[i].setVisibility(View.GONE);
        }

        for (int i = 0; i < btnOther.length; i++) {
            btnOther[i].setOnClickListener(myOtherClick);
            btnOther[i].setVisibility(View.GONE);
        }

        localSearch();
        hotSearch();
    }

    /**
     * app and mMyApplication hold the same singleton. The advanced-form controls found here report
     * clicks to this fragment's onClick.
     */
    private void init() {
        app = MyApplication.getInstance();
        mMyApplication = MyApplication.getInstance();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));
        gobackAdvanceBtn = (RelativeLayout) view.findViewById(R.id.btn_advanceSearch_advance_fragment_goback);
        gobackAdvanceBtn.setOnClickListener(SearchFragment.this);

        searchAdvanceBtn = (RelativeLayout) view.findViewById(R.id.btn_advanceSearch_advance_fragment);
        searchAdvanceBtn.setOnClickListener(SearchFragment.this);

        resetAdvanceBtn = (RelativeLayout) view.findViewById(R.id.btn_reset_advanceSearch_advance_fragment);
        resetAdvanceBtn.setOnClickListener(SearchFragment.this);

        nameAdvanceSearchEd = (EditText) view.findViewById(R.id.et_story_name_advace_fragment);
        introAdvanceSearchEd = (EditText) view.findViewById(R.id.et_story_intor_intro_advace_fragment);
        btnGetClassify = (ImageView) view.findViewById(R.id.btn_getStoryClassify_advanceSearch_fragment);
        btnGetTag = (ImageView) view.findViewById(R.id.btn_getStoryTag_advanceSearch_fragment);
        btnGetClassify.setOnClickListener(SearchFragment.this);
        btnGetTag.setOnClickListener(SearchFragment.this);
        tvGetClassify = (TextView) view.findViewById(R.id.tv_getStoryClassify_advanceSearch_fragment);
        tvGetType = (TextView) view.findViewById(R.id.tv_getStoryTag_advanceSearch_fragment);

        hintTvForName = (TextView) view.findViewById(R.id.tv_search_hint_name);
        hintTvForIntro = (TextView) view.findViewById(R.id.tv_search_hint_intro);
        // Shows the intro hint overlay only while the intro field is empty. The name watcher below
        // does the same for the name field.
        introAdvanceSearchEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (introAdvanceSearchEd.getText().toString().equals("")) {
                    hintTvForIntro.setVisibility(View.VISIBLE);
                } else {
                    hintTvForIntro.setVisibility(View.GONE);
                }
            }
        });
        nameAdvanceSearchEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameAdvanceSearchEd.getText().toString().equals("")) {
                    hintTvForName.setVisibility(View.VISIBLE);
                } else {
                    hintTvForName.setVisibility(View.GONE);

                }
            }
        });
        rlETGone = (RelativeLayout) view.findViewById(R.id.rl_ed_gone);
    }

    private void initListener() {

        // Marks the tapped row as selected in the adapter. No row can be tapped before the first
        // response, because the list has no adapter until then.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectItem(position);
                adapter.myNotifyDataSetChanged(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling stops with the last row visible. Example: pages =
                // 3 means pages 0 to 2; at page 2, a further scroll shows the last-story toast.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    LogUtil.e("onScrollStateChanged: " + page);
                    LogUtil.e("" + pages);
                    LogUtil.e("isGetPage:" + isGetPage);
                    if (isGetPage == page) {
                        if (page < pages - 1) {
                            page++;
                            if (isBase) {
                                // In basic mode, any text now in the input box replaces end[0], so
                                // editing the box without pressing search changes the query for
                                // the following pages.
                                if (!etInputSearch.getText().toString().equals("")) {
                                    end[0] = etInputSearch.getText().toString();
                                }
                                LogUtil.e("普通搜索");
                                loadData("story-list-for-search-basic");
                            } else {
                                LogUtil.e("高级搜索:" + tvGetType.getText().toString());
                                loadData("story-list-for-search-advance-tag");
                            }
                        } else {
                            CustomToast.showToast(getActivity(), "已经是最后一个故事");
                        }
                    } else {
                        CustomToast.showToast(getActivity(), "故事加载中");
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (end != null && !"".equals(end)) {
                    // Example: with 5 rows visible starting at row 0, the title reads rows 1 to 5
                    // of count.
                    tvTitle.setText("为您找到" + count + "条, 正在显示第" + (firstVisibleItem + 1) + "至" + (firstVisibleItem + visibleItemCount) + "条");
                } else {
                    tvTitle.setText("为您找到" + count + "条, 正在显示第" + (firstVisibleItem + 1) + "至" + (firstVisibleItem + visibleItemCount) + "条");
                }
            }
        });

        search.setOnClickListener(this);
        heightSearch.setOnClickListener(this);
        remove.setOnClickListener(this);
        newSort.setOnClickListener(this);
        oldSort.setOnClickListener(this);
        btnBack.setOnClickListener(this);


        etInputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean flag = false;
                // Only the IME search action runs a search and hides the keyboard. It returns true
                // only for that action, so other actions keep their default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    btnGoSearch();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etInputSearch.getWindowToken(), 0);
                    flag = true;
                }

                return flag;
            }
        });

    }

    /**
     * Starts a fresh basic search from the input box. An empty box shows a toast and sends
     * nothing. Otherwise paging and both lists are reset before the request goes out.
     */
    private void btnGoSearch() {
        end[0] = etInputSearch.getText().toString();
        if ("".equals(end[0])) {
            CustomToast.showToast(getActivity(), "请输入搜索的内容");
        } else {
            page = 0;
            arrayList.clear();
            arrayList1.clear();
            SearchEntity searchEntity = new SearchEntity(end[0], end[0], end[0], end[0], String.valueOf(page));
            dialogShow();
            getSearch(searchEntity, "story-list-for-search-basic");
            // searchDB runs in the response callback, so these refreshes show the keyword history
            // as it stands when this method runs.
            localSearch();
            hotSearch();
        }
    }

    /**
     * Rebuilds the request for the current page from end[]. The constructor takes (title, intro,
     * tag, type), which is why end[3] comes before end[2]. The advanced action path ends with the
     * tag, just as on the first submit.
     */
    private void loadData(String action) {
        SearchEntity searchEntity = null;
        if (action.equals("story-list-for-search-basic")) {
            searchEntity = new SearchEntity(end[0], end[0], end[0], end[0], String.valueOf(page));
        } else if (action.equals("story-list-for-search-advance-tag")) {
            searchEntity = new SearchEntity(end[0], end[1], end[3], end[2], String.valueOf(page));
            searchEntity.setTitle(end[0]);
            searchEntity.setIntro(end[1]);
            searchEntity.setTag(end[3]);
            searchEntity.setType(end[2]);
            LogUtil.e("刷新高级搜索type：" + end[3]);
            LogUtil.e("刷新高级搜索tag：" + end[2]);
            action = "story-list-for-search-advance-tag/" + end[3];

        }
        getSearch(searchEntity, action);
        // Notifies the adapter now; the new page's rows are added, and the adapter notified again,
        // when the response arrives.
        adapter.myNotifyDataSetChanged(true);
    }

    /**
     * Sends one search request. The page value comes from the field rather than from searchEntity.
     * On a non-empty reply, new rows are appended to arrayList1 and the result panel is shown. On
     * an empty reply, an alert appears and the keyword panels are refreshed.
     */
    public void getSearch(final SearchEntity searchEntity, final String aciton) {
        HashMap<String, String> searchParams = new HashMap<String, String>();
        searchParams.put("title", searchEntity.getTitle());
        searchParams.put("field_storyintro_value", searchEntity.getIntro());
        searchParams.put("field_storytype", searchEntity.getType());
        searchParams.put("field_storytag", searchEntity.getTag());
        searchParams.put("sort_by", "created");
        searchParams.put("sort_order", sort);
        searchParams.put("page", page + "");
        LogUtil.e("高级搜索：" + "searchEntity.getType() " + searchEntity.getType());
        LogUtil.e("高级搜索：" + "searchEntity.gettage() " + searchEntity.getTag());
        LogUtil.e("高级搜索：" + "searchEntity.gettitle() " + searchEntity.getTitle());
        LogUtil.e("高级搜索：" + "aciton " + aciton);
        LogUtil.e("高级搜索：" + "page " + page);
        // The action string is the request path. Advanced searches pass
        // "story-list-for-search-advance-tag/" plus the tag, which makes the path end with "/"
        // when no tag is given.
        RequestManager.getInstance(getContext()).requestAsyn(aciton, 5, searchParams, AccessControl.ACCESSTYPE_SEARCH,
                new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        dialogDismiss();
                        //解析获取的data
                        arrayList = getEntityForResult(result);
                        // getEntityForResult returns the arrayList field itself, so this
                        // assignment keeps the same list object.
                        if (arrayList.size() != 0 && arrayList != null) {
                            if (aciton.contains("story-list-for-search-advance")) {
                                // Each non-empty advanced field is recorded in the keyword history
                                // separately, on the first page only.
                                if (page == 0 && !"".equals(searchEntity.getTitle()))
                                    searchDB(searchEntity.getTitle());
                                if (page == 0 && !"".equals(searchEntity.getIntro()))
                                    searchDB(searchEntity.getIntro());
                                if (page == 0 && !"".equals(searchEntity.getTag()))
                                    searchDB(searchEntity.getTag());
                                if (page == 0 && !"".equals(searchEntity.getType()))
                                    searchDB(searchEntity.getType());
                                if (advancedLayout.getVisibility() == View.VISIBLE)
                                    advancedLayout.setVisibility(View.GONE);
                            } else if (aciton.contains("story-list-for-search-basic")) {
                                // A basic search records its keyword once, when the first page
                                // comes back.
                                if (page == 0)
                                    searchDB(searchEntity.getTitle());
                                if (rlOne.getVisibility() == View.VISIBLE)
                                    rlOne.setVisibility(View.GONE);
                            }

                            rlTwo.setVisibility(View.VISIBLE);
                            // Moves the page's rows into the list the adapter was built over, then
                            // empties the parse buffer so the next parse appends only new rows.
                            arrayList1.addAll(arrayList);
                            arrayList.clear();
                            if (adapter == null) {
                                adapter = new SearchFragmentListAdapter(getActivity(), arrayList1, app);
                                listView.setAdapter(adapter);
                            } else {
                                adapter.myNotifyDataSetChanged(true);
                            }

                        } else {
                            // On an empty result, the words are recorded on every page, not only
                            // page 0, and the keyword buttons are refreshed so they show the new
                            // entries.
                            MyAlertDialog myAlertDialog = null;
                            if (aciton.contains("story-list-for-search-advance")) {
                                myAlertDialog = new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), "您输入" +
                                        searchEntity.toString() + "没有查询到相应结果，请更改后再次查询。");
                                if (!"".equals(searchEntity.getTitle()))
                                    searchDB(searchEntity.getTitle());
                                if (!"".equals(searchEntity.getIntro()))
                                    searchDB(searchEntity.getIntro());
                                if (!"".equals(searchEntity.getTag()))
                                    searchDB(searchEntity.getTag());
                                if (!"".equals(searchEntity.getType()))
                                    searchDB(searchEntity.getType());
                                localSearch();
                                hotSearch();
                            } else if (aciton.contains("story-list-for-search-basic")) {
                                myAlertDialog = new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), "您输入\"" +
                                        searchEntity.getTitle() + "\"没有查询到相应结果，请更改后再次查询。");
                                searchDB(searchEntity.getTitle());
                                localSearch();
                                hotSearch();
                            }

                            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The OK button closes both the progress dialog and
                                            // this alert.
                                            dialogDismiss();
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        dialogDismiss();
                        LogUtil.e("请求失败了：" + errorMsg);
                        // Rolls page back so the same page is asked for again. Example: page 2
                        // fails and page becomes 1. isGetPage is still 1 from the last reply, so
                        // the next idle scroll passes the check and requests page 2 again.
                        if (page != 0) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Reads the paging metadata into pages, count, limit and isGetPage, then appends one entity
     * per element of "nodes" to arrayList. A JSONException, such as a missing key, ends parsing
     * but keeps the rows added so far.
     */
    public ArrayList<SearchResultEntity> getEntityForResult(String result) {
        /*
       pages is the number of pages,
       count is the count of data
        */
        try {
            JSONObject firstJson = new JSONObject(result);
            JSONObject jsonObject = firstJson.getJSONObject("view");
            pages = jsonObject.getInt("pages");
            count = jsonObject.getInt("count");
            limit = jsonObject.getInt("limit");
            // This page number is what the scroll listener compares with page before it allows
            // another load.
            isGetPage = jsonObject.getInt("page");
            JSONArray ja = firstJson.getJSONArray("nodes");
            // With no nodes, the parse buffer is returned unchanged. The caller then takes the
            // empty-result branch, as long as the buffer was empty.
            if (ja.length() == 0){
                return arrayList;
            }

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

                // field_data_adress is split on "/" from the end. For "a/b/c/d" the loop stores
                // "d", "c" and "b" in datas[0..2], and the first segment "a" then goes to
                // datas[3]; segments between those are skipped. A trailing "/" yields an empty
                // segment. When the field has no "/", datas stays all null and none of the four IDs
                // below are set.
                String data = thrJson.getString("field_data_adress");
                String[] datas = new String[4];
                if (data != null && data.indexOf("/") != -1) {
                    int j = 0;
                    String temp = data;
                    while (temp.lastIndexOf("/") != -1 && j < 3) {
                        String ts = "";
                        if (temp.lastIndexOf("/") != temp.length()) {
                            ts = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
                        }
                        temp = temp.substring(0, temp.lastIndexOf("/"));
                        LogUtil.e(temp);
                        datas[j] = ts;
                        j++;
                    }
                    LogUtil.e(data.substring(0, data.indexOf("/")));
                    datas[j] = data.substring(0, data.indexOf("/"));
                    for (String segment : datas) {
                        LogUtil.e(segment);
                    }
                }
                // Worked mapping for "a/b/c/d": nodeID = a, nodeRandomID = b, productID = c and
                // productRandomID = d.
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
                searchResultEntity.setRecord(thrJson.getString("field_storyrecord"));
                // The picture src is URL-decoded as UTF-8. If that encoding is reported as
                // unsupported, pic stays "".
                JSONObject forJson = thrJson.getJSONObject("field_storypicture");
                String pic = "";
                try {
                    pic = URLDecoder.decode(forJson.getString("src"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                searchResultEntity.setPicSrc(pic);
                // The story URL is the server constant plus "ss/node_data/" plus the node's nid.
                searchResultEntity.setStoryUrl(MyConstant.COMPANY_SERVER + "ss/node_data/" + thrJson.getString("nid"));
                LogUtil.e(MyConstant.COMPANY_SERVER + "ss/node_data/" + thrJson.getString("nid"));
                LogUtil.e("nid" + "---------------------" + thrJson.getString("nid"));
                arrayList.add(searchResultEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back from the results: clears the query and both lists, and resets paging to its
            // initial state with isGetPage -1. It then shows the keyword panel. Because adapter is
            // now null, the next successful search builds a new adapter and calls setAdapter.
            case R.id.fragment_search_back:
                end[0] = "";
                end[1] = "";
                end[2] = "";
                end[3] = "";
                arrayList1.clear();
                arrayList.clear();
                adapter = null;
                page = 0;
                localSearch();
                hotSearch();
                isGetPage = -1;
                rlOne.setVisibility(View.VISIBLE);
                rlTwo.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.GONE);
                break;
            // Submits the advanced form. Each of the four fields may be blank, but at least one
            // must be filled or only a toast appears.
            case R.id.btn_advanceSearch_advance_fragment:
                isBase = false;
                String advaceName = nameAdvanceSearchEd.getText().toString();
                String advaceIntro = introAdvanceSearchEd.getText().toString();
                String advacetype = tvGetClassify.getText().toString();
                String advacetag = tvGetType.getText().toString();
                end[0] = nameAdvanceSearchEd.getText().toString();
                end[1] = introAdvanceSearchEd.getText().toString();
                end[2] = tvGetClassify.getText().toString();
                end[3] = tvGetType.getText().toString();
                LogUtil.e("高级搜索tvGetType：" + end[3]);
                LogUtil.e("高级搜索tvGetClassify：" + end[2]);
                LogUtil.e("高级搜索introAdvanceSearchEd：" + end[1]);
                LogUtil.e("高级搜索nameAdvanceSearchEd：" + end[0]);
                LogUtil.e(advaceName);
                LogUtil.e(advaceIntro);
                LogUtil.e(advacetag);
                LogUtil.e(advacetype);
                // The placeholder labels count as "nothing chosen". end[2] and end[3] take the
                // cleared values, so paging sends the same query.
                if (advacetag.equals("故事标签")) {
                    advacetag = "";
                }
                if (advacetype.equals("故事分类")) {
                    advacetype = "";
                }
                end[2] = advacetype;
                end[3] = advacetag;
                // The check uses the cleared values, so leaving both placeholder labels and both
                // text fields empty counts as an empty query.
                if ("".equals(advaceName) && "".equals(advaceIntro) && "".equals(advacetag) && "".equals(advacetype)) {
                    CustomToast.showToast(getContext(), getString(R.string.search_fragment_cannot_search_content));
                } else {
                    page = 0;
                    arrayList.clear();
                    arrayList1.clear();
                    // The constructor order is (title, intro, tag, type), matching the order used
                    // in loadData.
                    SearchEntity searchEntityAdv = new SearchEntity(advaceName, advaceIntro, advacetag, advacetype, String.valueOf(page));
                    getSearch(searchEntityAdv, "story-list-for-search-advance-tag/" + advacetag);
                    localSearch();
                    hotSearch();
                    dialogShow();
                }
                break;

            // Opens the advanced form. isBase stays false until the basic search button sets it
            // back to true, so scroll paging uses the advanced action in the meantime.
            case R.id.fragment_search_heightsearch:
                advancedLayout.setVisibility(View.VISIBLE);
                isBase = false;
                rlOne.setVisibility(View.GONE);
                rlTwo.setVisibility(View.GONE);
                break;
            // Leaves the form and clears end[]. isBase is left unchanged.
            case R.id.btn_advanceSearch_advance_fragment_goback:
                advancedLayout.setVisibility(View.GONE);
                rlOne.setVisibility(View.VISIBLE);
                rlTwo.setVisibility(View.GONE);
                end[0] = "";
                end[1] = "";
                end[2] = "";
                end[3] = "";

                break;
            // Clears both text fields and both chosen values, and restores the two prefix labels
            // to their unselected text.
            case R.id.btn_reset_advanceSearch_advance_fragment:
                nameAdvanceSearchEd.setText("");
                introAdvanceSearchEd.setText("");
                tvGetClassify.setText("");
                tvNoUse2.setText("故事标签:");
                tvNoUse.setText("故事分类:");
                tvGetType.setText("");
                break;
            case R.id.btn_getStoryClassify_advanceSearch_fragment:
                getStoryClassify("storytype-list-json");
                break;
            case R.id.btn_getStoryTag_advanceSearch_fragment:
                getStoryClassify2("storytag-list-json-access");
                break;

            // DESC on "created" lists the newest stories first. Each sort button hides itself and
            // shows the other one.
            case R.id.fragment_search_newsort:
                sort = "DESC";
                newSort.setVisibility(View.GONE);
                oldSort.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_search_oldsort:
                sort = "ASC";
                oldSort.setVisibility(View.GONE);
                newSort.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_search_remove:
                etInputSearch.setText("");
                break;
            // Marks the mode as basic before searching, so the following page loads use the basic
            // action.
            case R.id.fragment_search_serach:
                isBase = true;
                btnGoSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the type picker once a network check passes. It takes the type names cached in
     * MyApplication. If the names or codes are missing, it fetches them through NetUtils first and
     * opens the picker only on success; a failure just closes the progress dialog.
     */
    public void getStoryClassify(final String action) {
        if (!NetRequestTool.isNetworkAvailable(getActivity())) {
            CustomToast.showToast(getActivity(), R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            dialogShow();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("故事类型");

            //先进行判断是否已经获得mItems
            mItems = mMyApplication.getTypeItems();
            typeCodes = mMyApplication.getTypeCodes();
            if (mItems == null || typeCodes == null) {
                NetUtils netUtils = new NetUtils();
                netUtils.getType(getActivity(), new NetUtils.UtilCallBack() {
                    @Override
                    public void isFailure() {
                        dialogDismiss();
                    }

                    @Override
                    public void isSuccess(String[] arg1, int[] arg2) {
                        dialogDismiss();
                        mItems = arg1;
                        typeCodes = arg2;
                        setTypeDialog(builder, action);
                    }
                });
            } else {
                dialogDismiss();
                setTypeDialog(builder, action);
            }
        }
    }

    /**
     * Toggles the free-text tag row. Opening it clears any chosen tag and shows an input dialog.
     * The entered text arrives through gettext, which sets the tag, or clears it when empty, and
     * hides the row in both cases.
     */
    public void getStoryClassify2(final String action) {
        if (!NetRequestTool.isNetworkAvailable(getActivity())) {
            CustomToast.showToast(getActivity(), R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            if (rlETGone.getVisibility() == View.VISIBLE) {
                rlETGone.setVisibility(View.GONE);
            } else {
                rlETGone.setVisibility(View.VISIBLE);
                tvNoUse2.setText("故事标签:");
                tvGetType.setText("");
                new MyAlertDialog(getContext(), "请输入故事标签", "").setAlertDialog(getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setView(new CustomAlertDialog.Builder.GetEditText() {
                    @Override
                    public void gettext(String s) {
                        if (!s.equals("")) {
                            tvNoUse2.setText("故事标签:       " + "已选择 ");
                            tvGetType.setText(s);
                            rlETGone.setVisibility(View.GONE);
                        }
                        else {
                            tvNoUse2.setText("故事标签:");
                            tvGetType.setText("");
                            rlETGone.setVisibility(View.GONE);
                        }
                    }
                }, new CustomAlertDialog.DialogOnKeyDownListener() {
                    @Override
                    public void onKeyDownListener(int keyCode, KeyEvent event) {

                    }
                }).create().show();
            }
        }
    }

    /**
     * Launches TagOrTypeActivity for tags with request code 294 from the outermost parent
     * fragment. The framework therefore delivers that result to that fragment's onActivityResult.
     */
    private void setTypeDialog2(final AlertDialog.Builder builder, final String action) {
        isChooseType2 = new boolean[mItems2.length];
        Intent StartTagIntent = new Intent(getActivity(), TagOrTypeActivity.class);
        StartTagIntent.putExtra("storyName", mItems2);
        StartTagIntent.putExtra("item_select",
                isChooseType2);
        StartTagIntent.putExtra("title",
                "请选择故事标签");
        getRootFragment().startActivityForResult(StartTagIntent, 294);

    }

    /**
     * Launches TagOrTypeActivity for types with request code 293 from this fragment, so this
     * fragment's onActivityResult receives the choice.
     */
    private void setTypeDialog(final AlertDialog.Builder builder, final String action) {

        isChooseType = new boolean[mItems.length];
        Intent StartTagIntent = new Intent(getActivity(), TagOrTypeActivity.class);
        StartTagIntent.putExtra("storyName", mItems);
        StartTagIntent.putExtra("item_select",
                isChooseType);
        StartTagIntent.putExtra("title",
                "请选择故事分类");
        startActivityForResult(StartTagIntent, 293);

    }

    /**
     * Runs a basic search for a recent-keyword button's label. The input box is cleared, so the
     * scroll listener keeps end[0] for later pages.
     */
    private void localClick(int position) {
        dialogShow();
        arrayList.clear();
        arrayList1.clear();
        end[0] = btnLoacl[position].getText().toString();
        etInputSearch.setText("");
        SearchEntity searchEntity = new SearchEntity(end[0], end[0], end[0], end[0], String.valueOf(page));
        getSearch(searchEntity, "story-list-for-search-basic");
    }

    /**
     * The keyword is the full text kept in the button's tag, since hotSearch may shorten the label
     * with "..". It is recorded when the response arrives.
     */
    private void hotClick(int position) {
        dialogShow();
        arrayList.clear();
        arrayList1.clear();
        end[0] = btnHot[position].getTag().toString();
        etInputSearch.setText("");
        SearchEntity searchEntity = new SearchEntity(end[0], end[0], end[0], end[0], String.valueOf(page));
        getSearch(searchEntity, "story-list-for-search-basic");
    }

    /**
     * Maps each hot button's ID to its index in btnHot, in the same order btnInit fills the array.
     */
    class MyHotClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_search_hot_btn1:
                    hotClick(0);
                    break;
                case R.id.fragment_search_hot_btn2:
                    hotClick(1);
                    break;
                case R.id.fragment_search_hot_btn3:
                    hotClick(2);
                    break;
                case R.id.fragment_search_hot_btn4:
                    hotClick(3);
                    break;
                case R.id.fragment_search_hot_btn5:
                    hotClick(4);
                    break;
                case R.id.fragment_search_hot_btn6:
                    hotClick(5);
                    break;
                case R.id.fragment_search_hot_btn7:
                    hotClick(6);
                    break;
                case R.id.fragment_search_hot_btn8:
                    hotClick(7);
                    break;
                case R.id.fragment_search_hot_btn9:
                    hotClick(8);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps each recent-keyword button's ID to its index in btnLoacl, in the same order btnInit
     * fills the array.
     */
    class MyLocalClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_search_local_btn1:
                    localClick(0);
                    break;
                case R.id.fragment_search_local_btn2:
                    localClick(1);
                    break;
                case R.id.fragment_search_local_btn3:
                    localClick(2);
                    break;
                case R.id.fragment_search_local_btn4:
                    localClick(3);
                    break;
                case R.id.fragment_search_local_btn5:
                    localClick(4);
                    break;
                case R.id.fragment_search_local_btn6:
                    localClick(5);
                    break;
                case R.id.fragment_search_local_btn7:
                    localClick(6);
                    break;
                case R.id.fragment_search_local_btn8:
                    localClick(7);
                    break;
                case R.id.fragment_search_local_btn9:
                    localClick(8);
                    break;
                default:
                    break;
            }
        }
    }

    class MyOtherClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
            }
        }
    }

    /**
     * Adds or updates a keyword row; an empty keyword is ignored. If the keyword already exists,
     * its count goes up by one and its time is refreshed; otherwise a new row with count 1 is
     * inserted. Example: searching "dragon" twice leaves one row with count 2.
     */
    private void searchDB(String keyWord) {
        // 添加数据
        if (!"".equals(keyWord)) {
            SearchKeyWord searchKeyWord = new SearchKeyWord();
            searchKeyWord.setSearchTime(System.currentTimeMillis());
            searchKeyWord.setSearchType(0);
            searchKeyWord.setSearchKeyWord(keyWord);
            searchKeyWord.setSearchCount(1);
            List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_keyword = ?", new String[]{searchKeyWord.getSearchKeyWord()}, null, null, null);
            if (objects.size() != 0) {
                SearchKeyWord sKW = (SearchKeyWord) objects.get(0);
                if (keyWord.equals(sKW.getSearchKeyWord()) && searchKeyWord.getSearchType() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("search_count", sKW.getSearchCount() + 1);
                    cv.put("search_time", System.currentTimeMillis());
                    // Only the first matching row is updated, looked up by its ID. The return
                    // stops a duplicate insert.
                    dbManager.update(DBHelper.DB_SEARCH_KEY_WORD, cv, DBHelper.ID + "=?", new String[]{sKW.getId() + ""});
                    return;
                }
            }
            dbManager.insertStoryInformation(DBHelper.DB_SEARCH_KEY_WORD, searchKeyWord);
        }
    }

    /**
     * Reads keyword rows with a nonzero time, newest first, and shows the first nine on the recent
     * buttons. Buttons past the row count keep whatever state they already had.
     */
    private void localSearch() {
        // 查询数据
        List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_time != ?", new String[]{"0"}, null, null, "search_time desc");
        length = objects.size();
        if (length > btnLoacl.length) {
            length = btnLoacl.length;
        }
        if (length <= btnLoacl.length) {
            for (int i = 0; i < length; i++) {
                SearchKeyWord searchKeyWord = (SearchKeyWord) objects.get(i);
                btnLoacl[i].setText(searchKeyWord.getSearchKeyWord());
                btnLoacl[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads keyword rows with a nonzero count, highest count first, and shows up to nine on the
     * hot buttons.
     */
    private void hotSearch() {
        // 查询数据
        List<Object> objects = dbManager.query(DBHelper.DB_SEARCH_KEY_WORD, null, "search_count !=?", new String[]{"0"}, null, null, "search_count desc");
        length = objects.size();
        if (length > btnHot.length) {
            length = btnHot.length;
        }
        if (length <= btnHot.length) {
            for (int i = 0; i < length; i++) {
                SearchKeyWord searchKeyWord = (SearchKeyWord) objects.get(i);
                btnHot[i].setTag(searchKeyWord.getSearchKeyWord());
                // Keywords of seven or more characters show their first five characters plus "..".
                // For example, an 8-character word shows 5 characters and "..", while a
                // 6-character word is shown whole. The full word is kept in the tag for hotClick.
                if (searchKeyWord.getSearchKeyWord().length() >= 7) {
                    btnHot[i].setText(searchKeyWord.getSearchKeyWord().substring(0, 5) + "..");
                } else {
                    btnHot[i].setText(searchKeyWord.getSearchKeyWord());
                }
                btnHot[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void dialogShow() {
    }

    /**
     * Closes through MyProgressDialog's static method, so no dialog instance is needed here.
     */
    private void dialogDismiss() {
        MyProgressDialog.dialogDismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("onActivityResult" + requestCode + ":" + resultCode);
        // The chosen index is the last true entry in return_position, and 0 if none is true.
        // Example: [false, true, true] gives 2. The type label is set here and set again by the
        // 100003 message, which also relabels the type buttons.
        if (requestCode == 293) {
            if (resultCode == TagOrTypeActivity.OK) {
                boolean[] booleanExtra = data.getBooleanArrayExtra("return_position");
                int k = 0;
                for (int i = 0; i < booleanExtra.length; i++) {
                    if (booleanExtra[i])
                        k = i;
                }
                if (mItems == null) {
                    mItems = mMyApplication.getTypeItems();
                }
                Message msg = new Message();
                msg.what = 100003;
                tvNoUse.setText("故事分类:       " + "已选择 ");
                tvGetClassify.setText(mItems[k]);
                msg.obj = mItems[k];
                myHandler.sendMessage(msg);
            }
        } else if (requestCode == 294) {
            if (resultCode == TagOrTypeActivity.OK) {
                boolean[] booleanExtra2 = data.getBooleanArrayExtra("return_position");
                int k2 = 0;
                for (int j = 0; j < booleanExtra2.length; j++) {
                    if (booleanExtra2[j])
                        k2 = j;
                }
                if (mItems2 == null) {
                    mItems2 = mMyApplication.getTagItems();
                }
                Message msg2 = new Message();
                msg2.what = 100004;
                msg2.obj = mItems2[k2];
                myHandler.sendMessage(msg2);
            }
        }
    }

    /**
     * Static, with a weak reference to the fragment, so queued messages do not keep the fragment
     * alive. A message that arrives after the fragment is collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<SearchFragment> mWeekReference;

        public MyHandler(SearchFragment searchFragment) {
            mWeekReference = new WeakReference<SearchFragment>(searchFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SearchFragment searchFragment = mWeekReference.get();
            if (searchFragment != null) {
                LogUtil.e("接受到选择的标签" + " msg");
                String result = (String) msg.obj;
                LogUtil.e("接受到选择的标签" + " result " + result);
                LogUtil.e("" + msg.what);
                // The relabel loops read mItems[0..6] and mItems2[0..10], so they need at least
                // seven type names and eleven tag names.
                if (msg.what == 100003) {
                    searchFragment.mLayout1.setVisibility(View.VISIBLE);
                    searchFragment.mLayout2.setVisibility(View.VISIBLE);
                    searchFragment.tvNoUse.setText("故事分类:       " + "已选择 ");
                    searchFragment.tvGetClassify.setText(result);
                    LogUtil.e("ok");
                    for (int i = 0; i < searchFragment.advanceBtnOne.length; i++) {
                        searchFragment.advanceBtnOne[i].setText(searchFragment.mItems[i]);
                    }
                } else  {
                    if (msg.what == 100004) {
                        searchFragment.tvNoUse2.setText("故事标签:       " + "已选择 ");
                        searchFragment.tvGetType.setText(result);
                        for (int i = 0; i < searchFragment.advanceBtnTwo.length; i++) {
                            searchFragment.advanceBtnTwo[i].setText(searchFragment.mItems2[i]);
                        }
                        searchFragment.mLayout3.setVisibility(View.VISIBLE);
                        searchFragment.mLayout4.setVisibility(View.VISIBLE);
                        searchFragment.mLayout5.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    /**
     * Closes the free-text tag row, then copies a non-empty button label into the chosen-tag
     * field. A blank button changes nothing.
     */
    private class MyTagbtn implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (rlETGone.getVisibility() == View.VISIBLE){
                rlETGone.setVisibility(View.GONE);
            }

            final Button btn = (Button) v;
            if (!"".equals(btn.getText().toString())) {
                tvNoUse2.setText("故事标签:       " + "已选择 ");
                tvGetType.setText(btn.getText().toString());
            }
        }
    }

    /**
     * Copies a non-empty type button label into the chosen-type field. A blank button changes
     * nothing.
     */
    private class Mybtn implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Button btn = (Button) v;
            if (!"".equals(btn.getText().toString())) {
                tvNoUse.setText("故事分类:       " + "已选择 ");
                tvGetClassify.setText(btn.getText().toString());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // rlFather must be focusable and hold focus for its key listener to receive the back key.
        rlFather.setFocusableInTouchMode(true);
        rlFather.requestFocus();
        rlFather.setOnKeyListener(this);

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isConsumedKey = false;
        // Acts once per press: on the first ACTION_DOWN, ignoring repeats. Back is always consumed
        // here. With results showing, it returns to the keyword panel; otherwise it broadcasts
        // "finish_sys" with the extras IsFinishSys "true" and tag 5.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            LogUtil.e("listView" + "---" + rlTwo.getVisibility() + ":" + View.VISIBLE);
            isConsumedKey = true;
            if (rlTwo.getVisibility() == View.VISIBLE) {
                arrayList1.clear();
                arrayList.clear();
                adapter = null;
                page = 0;
                localSearch();
                hotSearch();
                isGetPage = -1;
                rlOne.setVisibility(View.VISIBLE);
                rlTwo.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.GONE);
                end[0] = "";
                end[1] = "";
                end[2] = "";
                end[3] = "";
            } else {
                // 发送广播 finish系统页面
                getContext().sendBroadcast(
                        new Intent("finish_sys").putExtra("IsFinishSys", "true").putExtra("tag", 5));
            }
        }
        return isConsumedKey;
    }

    /**
     * 获取Fragment的最外层容器Fragment
     */
    private Fragment getRootFragment() {
        // Walks up the parent chain to the outermost fragment. This fragment must itself have a
        // parent, or the first getParentFragment call returns null.
        Fragment fragment = getParentFragment();

        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }
}
