/*
 * Handles taps on push notifications by opening a screen chosen from the login state and the
 * message's extras. handleMessage first lets the base class run. It then uses getTopActivityName
 * to check whether one of this app's activities is in front. For a logged-in user it picks an
 * activity by the type extra and passes the title, text, data and that running flag; a user
 * without a stored uid is sent to the login screen.
 */
package com.fenromex.story.mobile.android.pushInformation;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PullListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyUmengNotificationClickHandler extends UmengNotificationClickHandler {

    @Override
    public void handleMessage(Context context, UMessage msg) {
        super.handleMessage(context, msg);
        LogUtil.e("友盟消息来了:handleMessage");
        LogUtil.e(msg.custom);
        String title = msg.title;
        String text = msg.text;
        // A stored uid of -1, or no stored uid (the default is -1), means the user is not logged
        // in.
        String uidRandom = SharedPreferenceUtils.getSPInformation(context, "uesrIsLogin", "uid", "-1");
        boolean isRun = true;
        String packageName = context.getPackageName();
        String topActivityClassName = getTopActivityName(context);
        LogUtil.e(topActivityClassName);
        // The app counts as running only when the top task's top activity class name starts with
        // the package name; a null name gives false.
        if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
            isRun = true; // 包名在运行
        } else {
            isRun = false;
        }
        LogUtil.e("程序是否在运行：" + isRun);
        Intent intent = null;
        if (!uidRandom.equals("-1")) {//验证登录
            HashMap<String, String> dataHashMap = new HashMap<>();
            // Extras are copied into a plain map so that type and data can be looked up by key.
            java.util.Iterator it = msg.extra.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                LogUtil.e("dealWithCustomAction key:" + key);
                LogUtil.e("dealWithCustomAction value:" + value);
                dataHashMap.put(key, value);
            }

            String information = dataHashMap.get("type");
            String data = dataHashMap.get("data");
            if (information != null) {
                // The type is compared with fixed literals: 链接 opens the web view, 文本 and 数据 open
                // the list screen with the message title and text, and any other value opens the
                // main screen.
                if (information.equals("链接")) {//链接
                    intent = new Intent(context, WebViewForAllActivity.class);
                    intent.putExtra("title", "我的信息");
                    intent.putExtra("goMain", "false");
                } else if (information.equals("文本")) {//文本
                    intent = new Intent(context, PullListActivity.class);
                    intent.putExtra("information", information);
                    intent.putExtra("title", title);
                    intent.putExtra("text", text);
                } else if (information.equals("数据")) {//数据
                    intent = new Intent(context, PullListActivity.class);
                    intent.putExtra("information", information);
                    intent.putExtra("title", title);
                    intent.putExtra("text", text);
                } else {
                    intent = new Intent(context, MainActivity.class);
                }
                // information and isRun are added for every non-null type; data is added only when
                // present.
                intent.putExtra("information", information);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                intent.putExtra("isRun",isRun);
            } else {
                // Without a type extra, the main screen opens with no extras.
                intent = new Intent(context, MainActivity.class);
            }
        } else {
            LogUtil.e("去登录界面");
            intent = new Intent(context, LoginActivity.class);
        }
        // Needed because the context here need not be an Activity, and starting an activity from a
        // non-Activity context without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        LogUtil.e("go");
    }

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        LogUtil.e("友盟消息来了:dealWithCustomAction");
        super.dealWithCustomAction(context, msg);
    }

    public String getTopActivityName(Context context) {
      String topActivityClassName=null;
      ActivityManager activityManager = (ActivityManager)(context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
      // Asks for at most one task, the frontmost; a null or empty list leaves the name null.
      List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;
      if(runningTaskInfos != null && !runningTaskInfos.isEmpty()){
          ComponentName f=runningTaskInfos.get(0).topActivity;
          topActivityClassName=f.getClassName();
      }
      return topActivityClassName;
   }
}
