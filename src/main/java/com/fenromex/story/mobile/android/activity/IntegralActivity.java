/*
 * Shows the signed-in user's points history in a list. onCreate requests userpoints_detail/ plus
 * the uid stored under uesrIsLogin and parses each nodes[i].node object into a UserPointsDetail in
 * mUserPointsDetails. Then, whether parsing succeeded, parsing failed or the request failed, it
 * posts message 1 to MyIntegralHandler. The handler runs on the thread that created it, hides the
 * notice, and shows either the empty message or the refreshed list. The adapter reads the same
 * list object, so notifyDataSetChanged is enough to show new rows. When the application's cached
 * total is -1, it also asks GetUserPoints to load the total.
 */
package com.fenromex.story.mobile.android.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.UserPointsDetail;
import com.fenromex.story.mobile.android.util.GetUserPoints;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralActivity extends CompatStatusBarActivity {
    /**
     * Shared with IntegralAdapter by reference, and filled only by the request callback.
     */
    private ArrayList<UserPointsDetail> mUserPointsDetails = new ArrayList<>();
    private ListView mListView;
    private IntegralAdapter mIntegralAdapter;
    private ImageView goBackRl;
    private RequestManager requestManager;
    /**
     * messageText is shown when no rows arrived. mTextView, the notice, is hidden once loading
     * ends either way.
     */
    private TextView messageText,mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusColor = ContextCompat.getColor(this, R.color.colorAccent);// 状态栏颜色
            toolbar.setBackgroundColor(statusColor);
            setImmersiveStatusBar(false, statusColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        requestManager = RequestManager.getInstance(this);
        init();
        // The handler must exist before the request below is issued, since both callbacks post to
        // it.
        handler = new MyIntegralHandler(this);

        LogUtil.e("total:" +  MyApplication.getInstance().getIntegral());
        // -1 marks a total that has not been loaded yet. The comparison is on the string "-1" and
        // is null-safe because the literal comes first.
        if("-1".equals(MyApplication.getInstance().getIntegral())) {
            GetUserPoints.getTotalPoints(this,null);
        }


        // For example, a stored uid of 42 gives the path userpoints_detail/42.
        String url = "userpoints_detail/" + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid");
        requestManager.requestAsyn(url, 5, null,
                new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                    // Each element needs a node object with all eight string fields. The first
                    // missing field throws and ends the loop, but rows already added stay in the
                    // list and are shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);
                        UserPointsDetail userPointsDetail = new UserPointsDetail();
                        JSONObject object2 = jsonObject2.getJSONObject("node");
                        userPointsDetail.setTimeStamp(object2.getString("time_stamp"));
                        userPointsDetail.setPoints(object2.getString("Points"));
                        userPointsDetail.setOperation(object2.getString("operation"));
                        userPointsDetail.setDescription(object2.getString("description"));
                        userPointsDetail.setStatus(object2.getString("status"));
                        userPointsDetail.setExpirydate(object2.getString("expirydate"));
                        userPointsDetail.setExpired(object2.getString("expired"));
                        userPointsDetail.setTid(object2.getString("tid"));
                        mUserPointsDetails.add(userPointsDetail);
                    }
                    LogUtil.e("" + mUserPointsDetails.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("积分拿取异常");
                }finally {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // Sends the same message as success, so the empty state appears instead of a
                // lingering notice.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                LogUtil.e(errorMsg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        goBackRl = (ImageView) findViewById(R.id.goback);
        goBackRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.may_listview);
        mIntegralAdapter = new IntegralAdapter(mUserPointsDetails);
        mListView.setAdapter(mIntegralAdapter);
        messageText = (TextView) findViewById(R.id.message_text);
        mTextView = (TextView) findViewById(R.id.notice);
    }

    /**
     * ListView adapter over the shared list; item ids are simply the positions.
     */
    public class IntegralAdapter extends BaseAdapter {

        private ArrayList<UserPointsDetail> mArrayList;

        IntegralAdapter(ArrayList<UserPointsDetail> arrayList) {
            this.mArrayList = arrayList;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated once and its views are cached in a ViewHolder kept as the view
            // tag, so recycled rows skip the findViewById calls.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(IntegralActivity.this)
                    .inflate(R.layout.adapter_integral, null);
                viewHolder.startTimeTV = (TextView) convertView.findViewById(R.id.time_1);
                viewHolder.endTimeTV = (TextView) convertView.findViewById(R.id.time_2);
                viewHolder.stateTV = (TextView) convertView.findViewById(R.id.state);
                viewHolder.scoreTV = (TextView) convertView.findViewById(R.id.score);
                viewHolder.areaTV = (TextView) convertView.findViewById(R.id.area);
                viewHolder.tastTV = (TextView) convertView.findViewById(R.id.tast);
                viewHolder.descriptionTV = (TextView) convertView.findViewById(R.id.description);
                viewHolder.bgRl = (RelativeLayout) convertView.findViewById(R.id.integral_bg);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.startTimeTV.setText(mArrayList.get(position).getTimeStamp());
            viewHolder.endTimeTV.setText(mArrayList.get(position).getExpirydate());
            // Status 0 and status 1 each map to a fixed label. A tid of General gets its own
            // label, and any other tid blanks the area text.
            if ("0".equals(mArrayList.get(position).getStatus())) {
                viewHolder.stateTV.setText("已审核");
            } else if ("1".equals(mArrayList.get(position).getStatus())) {
                viewHolder.stateTV.setText("待审核");
            }
            if ("General".equals(mArrayList.get(position).getTid())) {
                viewHolder.areaTV.setText("通用");
            } else {
                viewHolder.areaTV.setText("");
            }
            viewHolder.scoreTV.setText(mArrayList.get(position).getPoints());
            viewHolder.tastTV.setText(mArrayList.get(position).getOperation());
            viewHolder.descriptionTV.setText(mArrayList.get(position).getDescription());
            // Odd positions get a light grey background and even ones white, e.g. position 3 is
            // grey and position 4 white. Both branches set a colour, so a recycled row does not
            // keep its old one.
            if (position % 2 == 1) {
                viewHolder.bgRl.setBackgroundColor(Color.parseColor("#f0f0f0"));
            } else {
                viewHolder.bgRl.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            return convertView;
        }

        class ViewHolder {

            private TextView startTimeTV;
            private TextView endTimeTV;
            private TextView stateTV;
            private TextView scoreTV;
            private TextView areaTV;
            private TextView tastTV;
            private TextView descriptionTV;
            private RelativeLayout bgRl;
        }
    }
    /**
     * Static and holding only a weak reference, so a pending message does not keep a finished
     * activity alive. If the activity has been collected, the message is dropped.
     */
    private static class MyIntegralHandler extends Handler{
        WeakReference<IntegralActivity> mWeekReference;
        public MyIntegralHandler(IntegralActivity integralActivity){
            mWeekReference = new WeakReference<IntegralActivity>(integralActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IntegralActivity integralActivity = mWeekReference.get();
            if(integralActivity != null){
                // Only message 1 is acted on. A null or empty list shows the empty message and
                // hides the list.
                if(msg.what == 1) {
                    integralActivity.mTextView.setVisibility(View.GONE);
                    if (integralActivity.mUserPointsDetails == null || integralActivity.mUserPointsDetails.size() == 0) {
                        integralActivity.messageText.setVisibility(View.VISIBLE);
                        integralActivity.mListView.setVisibility(View.GONE);
                    }else {
                        integralActivity.mIntegralAdapter.notifyDataSetChanged();
                        integralActivity.messageText.setVisibility(View.GONE);
                        integralActivity.mListView.setVisibility(View.VISIBLE);
                    }
                }

            }

        }
    }
    private MyIntegralHandler handler;
}
