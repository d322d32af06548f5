/*
 * Shows the recommendation page in a MyWebView with the same reuse of a weakly held root view,
 * cache mode choice, progress broadcasts and Back handling as the ranking page. The url field
 * decides what loads. It starts as COMPANY_SERVER + "recommendation", and changeUrl can replace it
 * with a "customization" address whose query holds type codes chosen from the first stored baby's
 * sex and age. The type names and codes come from MyApplication. When they are missing, NetUtils
 * fetches them, and its success callback rebuilds url and reloads on the main thread. setView, run
 * by the home button, repeats that rebuild and reload.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.widget.MyWebView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 推荐页Fragment
 */
public class RecommendFragment extends Fragment implements View.OnKeyListener {
    private WeakReference<View> mRootView;
    @ViewInject(R.id.title_recommend)
    private TextView storyTitle;
    @ViewInject(R.id.text_recommend)
    private TextView storyText;
    @ViewInject(R.id.fragment_recommend_home)
    private ImageButton home;
    @ViewInject(R.id.fragment_recommend_back)
    private ImageButton back;
    private MyWebView webRecommend;
    private MyApplication app;
    /**
     * Read by the cookie callback, the type fetch callback and setView. changeUrl overwrites it
     * only when a stored baby row exists, so its value depends on which of these ran last.
     */
    String url= MyConstant.COMPANY_SERVER + "recommendation";
    /**
     * Parallel with typeCodes: typeCodes[i] is the query code for the type named types[i].
     */
    String[] types;
    int[] typeCodes;
    /**
     * Set by setView; onProgressChanged clears history at 100 percent when it is true, then resets
     * it.
     */
    private boolean isClean=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MyApplication) getActivity().getApplication();
         /*
                  *  取出保存的Root View, 避免重复创建
                  */
        if(mRootView != null && mRootView.get() != null){
            /*
             *  将已经创建的View实例从原上级View群组中移除, 以便返回到新的上级View群组中.
             */
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            // A View can have only one parent, so it must be detached before the new container
            // attaches the returned view.
            if(parent != null) parent.removeView(mRootView.get());
        }
        /*
         * 保存已经创建完毕的View实例
         */
        else{
            View view = inflater.inflate(R.layout.fragment_recommend, null);
            mRootView = new WeakReference<View>(view);
            // Must come before initListeners and the MyWebViewClient constructor, which use the
            // injected storyTitle, storyText, home and back.
            x.view().inject(this, view);
            webRecommend= (MyWebView) view.findViewById(R.id.web_recommend);
            webRecommend.setMarkStr(MyConstant.COMPANY_SERVER + "recommendation");
            // Offline, cached copies are used when present; online, normal cache rules apply.
            if (NetRequestTool.isNetworkAvailable(getActivity())){
                webRecommend.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }else {
                error();
                webRecommend.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webRecommend.setCookie(getContext(), new MyWebView.SetCookieBack() {
                @Override
                public void success() {
                    // Loads whatever url holds when the cookie step finishes, which may already be
                    // the customized address.
                    webRecommend.loadUrl(url);
                }

                @Override
                public void failure() {
                    webRecommend.loadUrl(url);
                }
            });
            webRecommend.getSettings().setJavaScriptEnabled(true);
            types= MyApplication.getInstance().getTypeItems();
            typeCodes= MyApplication.getInstance().getTypeCodes();

            // If either array is missing, both are fetched over the network.
            if (null == types || null == typeCodes) {
                    NetUtils utils=new NetUtils();
                    utils.getType(getActivity(), new NetUtils.UtilCallBack() {
                        @Override
                        public void isSuccess(String[] typeItems,int[] typeCodes) {
                            // The fetch can finish after the fragment is detached; with no
                            // activity, changeUrl could not open the database, so the result is
                            // dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            changeUrl(typeItems,typeCodes);
                            // WebView methods must be called on the UI thread, so only these calls
                            // are posted to the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable(){
                                public void run(){
                                    // Clearing before the new load drops the pages loaded so far,
                                    // so Back from the customized page does not return to them.
                                    webRecommend.clearHistory();
                                    LogUtil.e(url);
                                    webRecommend.loadUrl(url);
                                }
                            });
                        }

                        @Override
                        public void isFailure() {

                        }
                    });
                    url=MyConstant.COMPANY_SERVER + "recommendation";
                }else {
                changeUrl(types,typeCodes);
                // the cookie callback above has already loaded the plain page
                webRecommend.loadUrl(url);
            }
            LogUtil.e(url);
            // The chrome client below sends a progress broadcast on each step and clears history
            // at 100 after a home reload.
            webRecommend.setWebViewClient(new MyWebViewClient(app, getActivity(), storyTitle, storyText));
            //Chrome浏览器添加
            webRecommend.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (title.equals("找不到网页")){
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    Intent intent=new Intent("webview_load");
                    intent.putExtra("progress",newProgress);
                    LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(getActivity());
                    broadcastManager.sendBroadcast(intent);
                    if (newProgress ==100&&isClean){
                        webRecommend.clearHistory();
                        isClean=false;
                    }
                }
            });
            initListeners();
            webRecommend.setWebViewClient(new MyWebViewClient(app, getActivity(), storyTitle, storyText));
        }
        return mRootView.get();
    }

    /**
     * 根据宝宝的性别和年龄生成推荐网址
     */
    private void changeUrl(String[] typeItems, int[] typeCodes) {
        // Reads every row of the baby table but uses only the first; with no rows, url keeps its
        // current value.
        DBManager dbManager=new DBManager(getActivity(), DBHelper.getDBName(getActivity()));
        if (null != dbManager) {
            List<BabyInformation> articleList = (ArrayList<BabyInformation>) dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
            if (articleList == null || articleList.size() == 0) {
            } else {
                LogUtil.e("宝宝个数：" + articleList.size());
                boolean isChange = false;
                BabyInformation temp = articleList.get(0);
                String sex = temp.getSex();
                LogUtil.e("sex：" + temp.getSex());
                LogUtil.e("getBrith：" + temp.getBrith());
                LogUtil.e("getSchoolYear：" + temp.getSchoolYear());
                long brith = temp.getBrith();
                // The query starts as "?", so a length above 1 later means at least one type was
                // appended.
                StringBuffer tempSB = new StringBuffer("?");
                if (!TextUtils.isEmpty(sex)) {
                    boolean isSexJudge = false;
                    // Stored sex values are mapped to the type names held in typeItems; any other
                    // value skips the sex lookup.
                    if (sex.equals("男") || sex.equals("f")) {
                        sex = "男孩";
                        isSexJudge=true;

                    } else if (sex.equals("女") || sex.equals("m")) {
                        sex = "女孩";
                        isSexJudge=true;
                    }
                    if (isSexJudge) {
                        // The first type whose name matches becomes type1; with no match, nothing
                        // is appended for sex.
                        for (int i = 0; i < typeItems.length; i++) {
                            if (sex.equals(typeItems[i])) {
                                isChange = true;
                                tempSB.append("type1=");
                                tempSB.append(typeCodes[i]);
                                break;
                            }
                        }
                    }
                }
                // A birth value of 0 means none is stored, so no age type is added.
                if (brith != 0) {
                    long now = System.currentTimeMillis();
                    SimpleDateFormat nowYear = new SimpleDateFormat("yyyy");
                    SimpleDateFormat nowMonth = new SimpleDateFormat("MM");
                    int nowY = Integer.parseInt(nowYear.format(new Date(now)));
                    int brithY = Integer.parseInt(nowYear.format(new Date(brith)));
                    int nowM = Integer.parseInt(nowMonth.format(new Date(now)));
                    int brithM = Integer.parseInt(nowMonth.format(new Date(brith)));

                    String currentAge;
                    // Age in months uses only calendar year and month, not the day: born in month
                    // 11 of year Y with now in month 2 of year Y+4 gives 4*12 + (2-11) = 39
                    // months.
                    int youAge = nowY - brithY;
                    int youMonth = nowM - brithM;
                    youMonth=youAge*12+youMonth;
                    // Brackets are 36 months wide, so 39 months gives "3-6岁" and 144 or more gives
                    // the last bracket.
                    if (youMonth < 36) {
                        currentAge = "0-3岁";
                    } else if (youMonth < 72) {
                        currentAge = "3-6岁";
                    } else if (youMonth < 108) {
                        currentAge = "6-9岁";
                    } else if (youMonth < 144) {
                        currentAge = "9-12岁";
                    }else {
                        currentAge = "12岁以上";
                    }

                    // The age code becomes type2 after a sex code, or type1 when none was
                    // appended; sex code 5 and age code 8 give "?type1=5&type2=8".
                    for (int i = 0; i < typeItems.length; i++) {
                        if (currentAge.equals(typeItems[i])) {
                            if (isChange){
                                tempSB.append("&type2=");
                            }else {
                                tempSB.append("type1=");
                            }

                            tempSB.append(typeCodes[i]);
                            break;
                        }
                    }
                }
                // A query of only "?" means neither lookup matched, so the plain recommendation
                // page is used.
                if (tempSB.toString().length()>1) {
                    url = MyConstant.COMPANY_SERVER + "customization"+tempSB.toString();
                }  else {
                    url = MyConstant.COMPANY_SERVER + "recommendation";
                }

            }
        }
    }

    private void error() {
        CustomToast.showToast(getActivity(), "网络无法连接，正在浏览本地缓存!");
    }

    private void initListeners() {
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setView();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
         /*
         * Webview 设置焦点接收事件
         */
        webRecommend.setFocusableInTouchMode(true);
        webRecommend.requestFocus();
        webRecommend.setOnKeyListener(this);
    }

    /**
     * webview click back
     */
    private void goBack() {
        String nowUrl=webRecommend.getUrl();
        LogUtil.e(nowUrl);
        // From the local asset page, this steps back two history entries instead of one, when
        // that many exist.
        if ("file:///android_asset/index.html".equals(nowUrl) && webRecommend.canGoBackOrForward(-2)) {
            // A step of -2 skips the entry just before the asset page.
            webRecommend.goBackOrForward(-2);
        }else {
            webRecommend.goBack();
        }
        // After any back step the web view is shown and storyText hidden.
        webRecommend.setVisibility(View.VISIBLE);
        storyText.setVisibility(View.GONE);
    }



    /**
     * 返回事件
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the first down event of Back is handled; repeats and the up event return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0&& event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean canGoBack=webRecommend.canGoBack();
            if (canGoBack){
                goBack();
            }else {
                // With no history left, a global broadcast asks for the screen to close; tag 3
                // marks the recommend page.
                getContext().sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys","true").putExtra("tag",3));
            }
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return false;
    }


    public void setView(){
        // Rebuilds url from the current type lists, so a change in stored baby data shows on the
        // next home press; if the lists are still missing, the previous url is loaded.
        types= MyApplication.getInstance().getTypeItems();
        typeCodes= MyApplication.getInstance().getTypeCodes();

        if (null != types && null != typeCodes) {
            changeUrl(types,typeCodes);
        }

        LogUtil.e("homePage update :"+url);
        webRecommend.loadUrl(url);
        // Set after the load starts; the progress callback clears history when that load reaches
        // 100.
        isClean=true;
    }
}
