/*
 * Shows a product's payment options, fetched from the server, and carries out the purchase with
 * the method the user picks. onCreate reads the product, story and random IDs from the launching
 * Intent, then initData asks for the payment info, which reaches setListviewByResult through
 * MyPaymentActivityHandler. The buy button sends Alipay choices to alipay(), WeChat choices to
 * wxPay(), and any other method to a password dialog that posts an order. Server replies and the
 * Alipay outcome are mostly posted to the handler as Message codes, which show toasts, start a
 * download or finish the screen. arrayList and isSelect are shared by list taps, the buy button
 * and the adapter, and isSelect stays null until payment info is parsed.
 */
package com.fenromex.story.mobile.android.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.PaymentAdapter;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.entity.PaymentMethod;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.GetUserPoints;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.PayResult;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the buy and cancel views registered in init.
 */
public class PaymentActivity extends CompatStatusBarActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate; a caller must put its values under exactly these names.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final String RANDOM_ID = "random_id";
    public static final String NID_ID = "story_id";
    public static final String PRODUCT_RANDOM_ID = "product_random_id";
    public static final String URL_BUY = "buy";
    /**
     * Read as an int extra, not a string, and appended to the payment-info URL only for the
     * ordinary purchase case (type 1).
     */
    public static final String NO_VIP = "no-vip";

    private String productID;
    private String randomID;
    private String randomProductID;
    /**
     * Story ID from the Intent. It must parse as an int, because initData and the order callbacks
     * call Integer.parseInt on it; a null or non-numeric value throws during onCreate. The values
     * -1 and -2 select purchase types 2 and 3.
     */
    private String nid;
    private String urlBuy;
    /**
     * Defaults to 0 when the extra is absent.
     */
    private int canUseVip;
    private RelativeLayout buyBtn;
    private ImageView cancelBtn;
    private TextView titleTV;
    private TextView amountTV;
    private TextView amountBTNTV;
    private ListView mListView;
    /**
     * Payment methods in server order; index i here and in isSelect refer to the same method.
     */
    private ArrayList<PaymentMethod> arrayList;
    private PaymentAdapter paymentAdapter;
    /**
     * Price string in hundredths, e.g. "1999", formatted for display in setListviewByResult.
     */
    private String amount;
    /**
     * One flag per payment method, shared by reference with PaymentAdapter. It is null until
     * payment info is parsed, and the item listener keeps at most one flag true.
     */
    private boolean[] isSelect;
    /**
     * Purchase type chosen in initData from nid: 2 for -1, 3 for -2, 1 otherwise. It is sent in
     * the payment-info URL and read again in the handler after an Alipay payment to decide what
     * follows.
     */
    int type = 0;

    /**
     * Message codes for MyPaymentActivityHandler; the values are distinct, so each message matches
     * one branch of its if chain.
     */
    private static final int PAY_ERROR = 51;
    private static final int PAY_OK = 50;
    private static final int PRODUCT_INFORMATION_OK = 42;
    private static final int PRODUCT_INFORMATION_ERROR = 43;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Created in onCreate before initData, since every callback that posts here dereferences it.
     */
    public MyPaymentActivityHandler handler;



    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Switches the Alipay SDK to its sandbox environment before any PayTask is created.
        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);

        // Binds the views first, so titleTV, amountTV and mListView exist by the time the
        // payment-info reply is handled.
        init();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // Tints the toolbar and status bar only from KitKat up; older devices hide the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        // Must come before initData, whose callbacks post to this handler; a null handler there
        // would throw.
        handler = new MyPaymentActivityHandler(this);

        Intent intent = getIntent();
        productID = intent.getStringExtra(PRODUCT_ID);
        nid = intent.getStringExtra(NID_ID);
        randomID = intent.getStringExtra(RANDOM_ID);
        randomProductID = intent.getStringExtra(PRODUCT_RANDOM_ID);
        urlBuy = intent.getStringExtra(URL_BUY);
        // 0 when the caller passed no value.
        canUseVip = intent.getIntExtra(NO_VIP, 0);
        LogUtil.e(PRODUCT_ID + "," + productID);
        LogUtil.e(NID_ID + "," + nid);
        LogUtil.e(RANDOM_ID + "," + randomID);
        LogUtil.e(PRODUCT_RANDOM_ID + "," + randomProductID);
        LogUtil.e(URL_BUY + "," + urlBuy);

        if (!Common.isEmpty(productID) && Common.isEmpty(nid)) {
        }
        //请求服务器获取payment信息
        initData(productID);
    }

    /**
     * Asks the server to create an Alipay order for productID and the stored uid, quantity 1, then
     * runs the Alipay PayTask on a new thread, because payV2 blocks until the user finishes
     * paying. The SDK's result map is posted back as SDK_PAY_FLAG, and the handler verifies it
     * with the server.
     */
    private void alipay() {
        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("pid",productID);
        hashMap.put("uid", SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","uid"));
        hashMap.put("quantity","1");

        requestManager.requestAsyn("ss/createAliOrder", 3,hashMap,new RequestManager.ReqCallBack<String>(){

            @Override
            public void onReqSuccess(String result) {
                //解析订单信息,获取orderInfo
                String tempResutl = result.substring(2, result.length() - 2);
                LogUtil.e(tempResutl);
                // The order string passed to Alipay is the reply with two characters cut from each
                // end; a reply shorter than four characters makes substring throw. It is final so
                // the Runnable can capture it.
                final String  orderInfo = tempResutl;
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //拿到支付信息
                        PayTask alipay = new PayTask(PaymentActivity.this);
                        //拿到返回的结果,检验支付结果需要
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        // payV2 returns the SDK's result map; passing true lets the SDK show its
                        // own loading UI while it waits.
                        Log.i("msp", result.toString());
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        // Posts the map to the handler so the toasts and follow-up request run on
                        // the main thread, not on this worker thread.
                        handler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // On failure it only logs; the user sees no message and the screen stays open.
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Parses the payment-info JSON: title, amount, currency_code and a payment_types array whose
     * items need name, available, description and method. A missing key throws JSONException,
     * which is only printed; if that happens before isSelect is built, isSelect stays null and the
     * buy button and list taps do nothing.
     */
    private void setListviewByResult(String result) {
        try {
            JSONObject jSONObject = new JSONObject(result);
            String amout = jSONObject.getString("amount");
            LogUtil.e(amout + "");
            String currencyCode = jSONObject.getString("currency_code");
            LogUtil.e(currencyCode + "");
            JSONArray jsonArray = jSONObject.getJSONArray("payment_types");
            int count = jsonArray.length();
            LogUtil.e(count + "");
            // Rebuilt on every call, so a second reply replaces the list rather than appending.
            arrayList = new ArrayList<PaymentMethod>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j = (JSONObject) jsonArray.get(i);
                LogUtil.e(j.getString("name"));
                final PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setName(j.getString("name"));
                // The available flag decides whether a tap can select this method in the item
                // listener.
                paymentMethod.setCanUse(j.getBoolean("available"));
                paymentMethod.setDescription(j.getString("description"));
                paymentMethod.setMethod(j.getString("method"));
                arrayList.add(paymentMethod);
            }

            titleTV.setText(jSONObject.getString("title"));
            amount = jSONObject.getString("amount");
            // Inserts a decimal point before the last two digits, e.g. "1999" gives "19" + "." +
            // "99" = "19.99". The amount must have at least two characters, or substring throws an
            // exception that is not a JSONException.
            amountTV.setText(amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2, amount.length()));
            amountBTNTV.setText(amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2, amount.length()));
            // A fresh array of false values, so nothing is selected until the user taps. The
            // adapter gets this same array, so the listener's changes show after
            // notifyDataSetChanged.
            isSelect = new boolean[jsonArray.length()];
            paymentAdapter = new PaymentAdapter(this, arrayList, isSelect);
            mListView.setAdapter(paymentAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the getpayment URL from productID and the purchase type, and sets type for later use.
     * For example, productID "7" with nid "-1" gives "ss/getpayment/7/android/2/"; with nid "15"
     * and canUseVip 1 it gives "ss/getpayment/7/android/1/1". The empty map means no parameters
     * are sent.
     */
    private void initData(String productID) {
        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap<String,String> hashMap = new HashMap<>();

        String bugUrl = null;

        // Integer.parseInt throws NumberFormatException for a null or non-numeric nid, which ends
        // onCreate.
        if(Integer.parseInt(nid) == -1){
            type =2;
            bugUrl = "ss/getpayment/"+productID+"/android/"+type+"/";
        }else if(Integer.parseInt(nid)==-2){
            type =3;
            bugUrl = "ss/getpayment/"+productID+"/android/"+type+"/";
        }else{
            type =1;
            bugUrl = "ss/getpayment/"+productID+"/android/"+type+"/";
            bugUrl = bugUrl + canUseVip;
        }

        // Both outcomes go through the handler, which was built on the main thread in onCreate, so
        // parsing and view updates run in handleMessage there.
        requestManager.requestAsyn(bugUrl, 5,hashMap,new RequestManager.ReqCallBack<String>(){

            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                Message msg = new Message();
                msg.what = PRODUCT_INFORMATION_OK;
                msg.obj = result;
                handler.sendMessage(msg);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // The handler answers PRODUCT_INFORMATION_ERROR with a network toast and closes
                // the activity.
                LogUtil.e(errorMsg);
                Message msg = new Message();
                msg.what = PRODUCT_INFORMATION_ERROR;
                msg.obj = errorMsg;
                handler.sendMessage(msg);

            }
        });
    }

    /**
     * Binds the views and wires the listeners; it has to run after setContentView so findViewById
     * finds them.
     */
    private void init() {
        buyBtn = (RelativeLayout) findViewById(R.id.buy);
        cancelBtn = (ImageView) findViewById(R.id.cancel);
        titleTV = (TextView) findViewById(R.id.product_name);
        amountTV = (TextView) findViewById(R.id.amount);
        amountBTNTV = (TextView) findViewById(R.id.total_buy_txt);
        buyBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.payment_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps before the payment info is parsed are ignored.
                if (isSelect == null) {
                    return;
                }
                // Taps on unavailable methods change nothing, and the previous selection stays.
                if(arrayList.get(i).isCanUse()){
                    // Clears every flag before setting the tapped one, so the choice is single.
                    // E.g. flags {true,false,false} become {false,false,true} after a tap on index
                    // 2.
                    for (int j = 0; j < isSelect.length; j++) {
                        isSelect[j] = false;
                    }
                    isSelect[i] = true;
                    paymentAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buy) {
            // Does nothing until payment info has been parsed.
            if (isSelect == null) {
                return;
            }
            boolean canPay = false;
            int canI = -1;
            // Finds the selected index; the last true flag wins, though the item listener keeps at
            // most one true.
            for (int i = 0; i < isSelect.length; i++) {
                if (isSelect[i]) {
                    canPay = true;
                    canI = i;
                }
            }
            if (canPay) {
                if(canI == -1){
                    return;
                }
                // Method strings from the server pick the path; these two hand off to the
                // third-party SDK flows and return at once.
                if (arrayList.get(canI).getMethod().equals("services_alipay")) {
                    LogUtil.e("支付宝");

                    alipay();
                    return;
                }
                if (arrayList.get(canI).getMethod().equals("services_wx_pay")) {
                    LogUtil.e("微信");
                    wxPay();
                    return;
                }

                // Any other method goes through a password prompt, and the order is placed from
                // inside the dialog's text callback.
                final String method = arrayList.get(canI).getMethod();

                // The positive button's listener does nothing; the typed password reaches the code
                // through GetEditText.gettext below.
                new MyAlertDialog(this, getString(R.string.back_up_activity_input_pass), "")
                        .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .setView(new CustomAlertDialog.Builder.GetEditText() {
                            @Override
                            public void gettext(String editText) {
                                // Posts the order with the password, story_id, the chosen method,
                                // product_id and quantity 1.
                                RequestManager requestManager = RequestManager.getInstance(PaymentActivity.this);
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("password", editText);
                                hashMap.put("story_id", nid);
                                hashMap.put("payment_method", method);
                                hashMap.put("product_id", productID);
                                hashMap.put("quantity", "1");
                                requestManager.requestAsyn("ss/entity_services_commerce_order/", 3, hashMap, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        // After a points purchase the point total is refreshed,
                                        // and for type 2 the balance in yuan is refreshed too; a
                                        // services_deppay purchase refreshes only the yuan
                                        // balance.
                                        if(method.equals("userpoints_payment")){
                                            GetUserPoints.getTotalPoints(PaymentActivity.this, null);//用积分购买刷新获取总积分
                                            if(type ==2){
                                                GetUserPoints.getTotalYuan(PaymentActivity.this,null);
                                            }
                                        }else if(method.equals("services_deppay")){
                                            GetUserPoints.getTotalYuan(PaymentActivity.this,null);
                                        }
                                        // For nid -1 a success toast is shown and the screen
                                        // closes at once. Otherwise the reply must carry a
                                        // file_path that the handler passes on for download.
                                        if(Integer.parseInt(nid)!=-1){
                                            JSONObject json = null;
                                            String filePath = "";
                                            try {
                                                json = new JSONObject(result);
                                                filePath = json.getString("file_path");
                                                // Only a non-empty file_path is posted as PAY_OK,
                                                // carrying the path to the handler.
                                                if (!"".equals(filePath)) {
                                                    Message msg = new Message();
                                                    msg.what = PAY_OK;
                                                    msg.obj = filePath;
                                                    handler.sendMessage(msg);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } finally {
                                                // A missing key, empty value or unparsable reply
                                                // leaves filePath empty. The toast then shows the
                                                // server's msg field, or the default failure string
                                                // if the reply was not JSON or had no msg.
                                                if ("".equals(filePath)) {
                                                    String msgString = getString(R.string.login_activity_failure);
                                                    if (json != null) {
                                                        try {
                                                            msgString = json.getString("msg");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    CustomToast.showToast(PaymentActivity.this, msgString);
                                                }
                                            }
                                        }else{
                                            CustomToast.showToast(PaymentActivity.this, "购买成功");
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        // PAY_ERROR makes the handler show a failure toast and
                                        // close the activity.
                                        LogUtil.e(errorMsg);
                                        Message msg = new Message();
                                        msg.what = PAY_ERROR;
                                        handler.sendMessage(msg);
                                    }
                                });
                            }
                        }
                        , new CustomAlertDialog.DialogOnKeyDownListener() {
                            @Override
                            public void onKeyDownListener(int keyCode, KeyEvent event) {
                            }
                        }, 224).create().show();
            } else {
                CustomToast.showToast(this, getString(R.string.payment_activity_please_select_payment_method));
            }
        }
        if (id == R.id.cancel) {
            finish();
        }
    }

    /**
     * Asks the server to create a WeChat order for the stored uid and productID, copies the signed
     * fields from the reply into a PayReq, and hands it to the WeChat app through IWXAPI. No
     * message is posted to the handler on this path.
     */
    private void wxPay() {

        // Declared final so the request callback below can use it.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");

        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("uid", SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","uid"));
        hashMap.put("pid",productID);
        hashMap.put("quantity","1");
        requestManager.requestAsyn("mytest/createWXOrder", 3, hashMap, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                final PayReq req = new PayReq();
                JSONObject json = null;
                JSONObject data = null;
                try {
                    json = new JSONObject(result);
                    // The order fields are read from the nested "datas" object; each key must be
                    // present.
                    data = json.getJSONObject("datas");

                    req.appId = data.getString("appid");
                    req.partnerId = data.getString("partnerid");
                    req.prepayId = data.getString("prepayid");
                    req.nonceStr = data.getString("noncestr");
                    req.timeStamp = data.getString("timestamp");
                    req.packageValue = data.getString("package");
                    req.sign = data.getString("sign");
                    // Sent only after every field is read; a missing key jumps to the catch block
                    // and nothing is sent.
                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onReqFailed(String errorMsg) {
                // On failure it only logs, and the screen stays open.
                LogUtil.e(errorMsg);
            }
        });

    }


    /**
     * Static, and holds the activity through a WeakReference, so queued messages do not keep a
     * closed activity alive; once the activity is collected, messages are dropped.
     */
    public static class MyPaymentActivityHandler extends Handler {

        WeakReference<PaymentActivity> mWeekReference;

        public MyPaymentActivityHandler(PaymentActivity mPaymentActivity) {
            mWeekReference = new WeakReference<PaymentActivity>(mPaymentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the activity has been garbage-collected, and then the whole body is
            // skipped.
            final PaymentActivity mPaymentActivity = mWeekReference.get();

            if (mPaymentActivity != null) {
                if (msg.what == PRODUCT_INFORMATION_OK) {
                    String result = (String) msg.obj;
                    // Fills the list from the server reply on the main thread.
                    mPaymentActivity.setListviewByResult(result);
                }
                if (msg.what == PRODUCT_INFORMATION_ERROR) {
                    CustomToast.showToast(mPaymentActivity.getBaseContext(), mPaymentActivity.getString(R.string.please_check_your_network));
                    // Closes the activity, because without payment info there is nothing to buy.
                    mPaymentActivity.finish();
                }
                if (msg.what == PAY_OK) {
                    CustomToast.showToast(mPaymentActivity.getBaseContext(), mPaymentActivity.getString(R.string.payment_activity_pay_success));
                    String downloadUrl = (String) msg.obj;
                    // Passes nid, randomID, the returned file path and urlBuy on to the download
                    // code before closing the screen.
                    CallService2DownLoad callService2DownLoad = new CallService2DownLoad(mPaymentActivity.getBaseContext());
                    callService2DownLoad.parseStoryUrlDownloadForRandom(mPaymentActivity.nid, mPaymentActivity.randomID, downloadUrl, mPaymentActivity.urlBuy);
                    mPaymentActivity.finish();
                }
                if (msg.what == PAY_ERROR) {
                    CustomToast.showToast(mPaymentActivity.getBaseContext(), mPaymentActivity.getString(R.string.payment_activity_pay_failure));
                    mPaymentActivity.finish();
                }

                if (msg.what == SDK_PAY_FLAG) {
                    // Wraps the result map from payV2 so the status and result fields can be read.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    LogUtil.e(payResult.toString());
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    //判断返回结果是否有效
                    String resultStatus = payResult.getResultStatus();
                    //resultStatus是9000表示支付成功,其他的都按失败处理
                    if (TextUtils.equals(resultStatus, "9000")) {
                        try {
                            LogUtil.e(resultInfo);
                            // The synchronous result is JSON; out_trade_no from
                            // alipay_trade_app_pay_response is the order ID sent to the server for
                            // checking.
                            JSONObject json = new JSONObject(resultInfo);
                            JSONObject datas = json.getJSONObject("alipay_trade_app_pay_response");
                            String orderId = datas.getString("out_trade_no");
                            LogUtil.e("orderId:"+orderId);
                            RequestManager requestManager = RequestManager.getInstance(mPaymentActivity.getApplicationContext());
                            HashMap<String,String> hashMap = new HashMap<>();
                            hashMap.put("order_id",orderId);
                            hashMap.put("uid", SharedPreferenceUtils.getSPInformation(mPaymentActivity.getBaseContext(),"uesrIsLogin","uid"));
                            // The server check decides what follows, by the purchase type set in
                            // initData.
                            requestManager.requestAsyn("mytest/checkAliPayment", 3,hashMap,new RequestManager.ReqCallBack<String>(){

                                @Override
                                public void onReqSuccess(String result) {
                                    LogUtil.e(result);
                                    // Type 1 handles the reply like the password path: a non-empty
                                    // file_path leads to a download, otherwise a msg toast.
                                    if (mPaymentActivity.type == 1){
                                        JSONObject json = null;
                                        String filePath = "";
                                        try {
                                            json = new JSONObject(result);
                                            filePath = json.getString("file_path");
                                            if (!"".equals(filePath)) {
                                                Message msg = new Message();
                                                msg.what = PAY_OK;
                                                msg.obj = filePath;
                                                // Posts to this same handler, so PAY_OK is handled
                                                // as a later message.
                                                sendMessage(msg);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }finally {
                                            if ("".equals(filePath)) {
                                                String msgString = mPaymentActivity.getString(R.string.login_activity_failure);
                                                if (json != null) {
                                                    try {
                                                        msgString = json.getString("msg");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                CustomToast.showToast(mPaymentActivity.getBaseContext(), msgString);
                                            }
                                        }
                                    }else if(mPaymentActivity.type == 2){
                                        // Type 2 shows a success toast and closes the screen.
                                        Toast.makeText(mPaymentActivity.getBaseContext(),"购买成功",Toast.LENGTH_SHORT).show();
                                        mPaymentActivity.finish();
                                    }else if (mPaymentActivity.type == 3){
                                        // Type 3 shows a pending notice and refreshes the yuan
                                        // balance; the activity stays open.
                                        Toast.makeText(mPaymentActivity.getBaseContext(),"充值处理中,请等待",Toast.LENGTH_SHORT).show();
                                        new GetUserPoints().getTotalYuan(mPaymentActivity);
                                    }

                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                    // The server check failed, so a failure toast is shown and the
                                    // screen stays open.
                                    Toast.makeText(mPaymentActivity.getBaseContext(),"支付失败",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (JSONException e) {
                            // A result string without the expected JSON ends here silently, with
                            // no toast.
                            e.printStackTrace();
                        }

                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        Toast.makeText(mPaymentActivity.getBaseContext(),"支付失败",Toast.LENGTH_SHORT).show();
                    }
                }
                // Shows a success toast, closes this screen and opens DepositionActivity.
                if (msg.what == SDK_AUTH_FLAG) {
                    Toast.makeText(mPaymentActivity.getBaseContext(),"充值成功",Toast.LENGTH_SHORT).show();
                    mPaymentActivity.finish();
                    // startActivity still launches after finish; finish only closes the current
                    // screen.
                    mPaymentActivity.startActivity(new Intent(mPaymentActivity.getBaseContext(),DepositionActivity.class));

                }
            }
        }

    }
}
