/*
 * Shows the user's total amount, balance and gift balance, and opens a web page for topping up.
 * The values come from the MyApplication singleton. When its total still reads "-1", onCreate asks
 * GetUserPoints to load it and passes a handler that refills the three views when it receives a
 * message. Balance and gift balance are integers, shown as a whole part and a two-digit fraction.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.util.GetUserPoints;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.lang.ref.WeakReference;

public class DepositionActivity extends CompatStatusBarActivity {
    /**
     * Assigned directly by DepositionActivity$$ViewBinder, so these fields must stay non-private.
     */
    @Bind(R.id.amount)
    TextView allAmountTV;
    @Bind(R.id.balance)
    TextView balanceTV;
    @Bind(R.id.giftbalance)
    TextView giftBalanceTV;
    @Bind(R.id.y)
    ImageView goBack;
    @Bind(R.id.x)
    TextView addTV;
    /**
     * Refreshes the amount views after the fetch started in onCreate.
     */
    private DepositionActivity.MyDepositionActivity mHandler;
    public void goBackBtn(){
        finish();
    }

    /**
     * Opens the deposition list page under MyConstant.COMPANY_SERVER with a fixed title, then
     * finishes, so leaving the page does not return here.
     */
    public void depositionBtn(){
        //增加一个所有人都可以访问的
        Intent intent = new Intent(this,WebViewForAllActivity.class);
        intent.putExtra("url",MyConstant.COMPANY_SERVER + "deposition-list");
        intent.putExtra("title","充值余额");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with request code 16889 reloads the three views from the cached
        // values.
        if (Activity.RESULT_OK == resultCode && requestCode == 16889){
            allAmountTV.setText(MyApplication.getInstance().getYuan());
            // Integer division gives the whole part and the remainder the fraction, padded to two
            // digits: 1205 shows "12.05" and 1230 shows "12.30".
            balanceTV.setText(MyApplication.getInstance().getBalance() / 100 + "."
                    + (MyApplication.getInstance().getBalance() % 100 < 10 ? "0" : "")
                    + MyApplication.getInstance().getBalance() % 100);
            giftBalanceTV.setText(MyApplication.getInstance().getGiftBalance() / 100 + "."
                    + (MyApplication.getInstance().getGiftBalance() % 100 < 10 ? "0" : "")
                    + MyApplication.getInstance().getGiftBalance() % 100);
        }
    }

    private static final int BUILD_VERSION_KITKAT = 19;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposition);
        LogUtil.e("getYuan:"+MyApplication.getInstance().getYuan());
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        int sdk = Build.VERSION.SDK_INT;
        // From API 19 the toolbar takes the accent color with an immersive status bar; below that,
        // toolbar and bar are hidden.
        if (sdk >= BUILD_VERSION_KITKAT) {
            int primary = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(primary);
            setImmersiveStatusBar(false, primary);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);

        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);

        }
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackBtn();
            }
        });

        addTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                depositionBtn();
            }
        });

        mHandler = new MyDepositionActivity(this);
        // A cached total of "-1" means the values are not loaded yet, so they are fetched and the
        // handler fills the views later; otherwise the cached values are shown at once.
        if ("-1".equals(MyApplication.getInstance().getYuan())){
            GetUserPoints.getTotalYuan(this,mHandler);
        }else {
            allAmountTV.setText(MyApplication.getInstance().getYuan());
            balanceTV.setText(MyApplication.getInstance().getBalance() / 100 + "."
                    + (MyApplication.getInstance().getBalance() % 100 < 10 ? "0" : "")
                    + MyApplication.getInstance().getBalance() % 100);
            giftBalanceTV.setText(MyApplication.getInstance().getGiftBalance() / 100 + "."
                    + (MyApplication.getInstance().getGiftBalance() % 100 < 10 ? "0" : "")
                    + MyApplication.getInstance().getGiftBalance() % 100);
        }
    }

    /**
     * A static class holding only a weak reference, so a message still queued after the activity
     * is destroyed does not keep it in memory; handleMessage then gets null and does nothing.
     * Every message triggers the same refresh from MyApplication, whatever its content.
     */
    private static class MyDepositionActivity extends Handler{
        WeakReference<DepositionActivity> mWeekReference;

        public MyDepositionActivity(DepositionActivity depositionActivity){
            mWeekReference = new WeakReference<DepositionActivity>(depositionActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DepositionActivity mDepositionActivity = mWeekReference.get();
            if (mDepositionActivity != null){
                mDepositionActivity.allAmountTV.setText(MyApplication.getInstance().getYuan());
                mDepositionActivity.balanceTV.setText(MyApplication.getInstance().getBalance() / 100 + "."
                        + (MyApplication.getInstance().getBalance() % 100 < 10 ? "0" : "")
                        + MyApplication.getInstance().getBalance() % 100);
                mDepositionActivity.giftBalanceTV.setText(MyApplication.getInstance().getGiftBalance() / 100 + "."
                        + (MyApplication.getInstance().getGiftBalance() % 100 < 10 ? "0" : "")
                        + MyApplication.getInstance().getGiftBalance() % 100);
            }
        }
    }
}
