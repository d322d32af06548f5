package com.fenromex.story.mobile.android.pushInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PullListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user taps a push notification; the app opens the screen its type names. */
@RunWith(RobolectricTestRunner.class)
public class MyUmengNotificationClickHandlerTest {

    /** Delivers the tap to the click handler the app's start gave the push SDK; returns the screen it starts. */
    private static Intent tap(UMessage msg) throws Exception {
        while (AppHarness.nextStarted(0) != null) {
        }
        UHandler handler = PushAgent.getInstance(RuntimeEnvironment.getApplication()).getNotificationClickHandler();
        assertTrue("MyApplication.umengSet set no click handler", handler instanceof MyUmengNotificationClickHandler);
        msg.after_open = UMessage.NOTIFICATION_GO_CUSTOM;
        handler.handleMessage(RuntimeEnvironment.getApplication(), msg);
        Intent started = AppHarness.nextStarted(1000);
        assertNotNull("a tap opened nothing", started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    private static Intent tapOpens(UMessage msg, Class<? extends Activity> screen) throws Exception {
        Intent intent = tap(msg);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachTypeOpensItsScreenAndAGuestIsSentToLogin() throws Exception {
        AppHarness.host();
        AppHarness.server();
        tapOpens(UmengInformationHandlerTest.message("晚安故事", "今晚听小王子", "type", "文本"), LoginActivity.class);

        MyTabSteps.signIn("vip", "123456");
        String page = MyConstant.COMPANY_SERVER + "membership-list";
        Intent link = tapOpens(UmengInformationHandlerTest.message("活动", "看看新活动", "type", "链接", "data", page), WebViewForAllActivity.class);
        assertEquals("我的信息", link.getStringExtra("title"));
        assertEquals(page, link.getStringExtra("data"));
        Activity web = AppHarness.launch(link);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        web.finish();

        Intent text = tapOpens(UmengInformationHandlerTest.message("晚安故事", "今晚听小王子", "type", "文本"), PullListActivity.class);
        assertEquals("文本", text.getStringExtra("information"));
        assertEquals("晚安故事", text.getStringExtra("title"));
        assertEquals("今晚听小王子", text.getStringExtra("text"));
        String list = MyConstant.COMPANY_SERVER + "mstory-list/x/1";
        Intent data = tapOpens(UmengInformationHandlerTest.message("推荐", "为你推荐的故事", "type", "数据", "data", list), PullListActivity.class);
        assertEquals("数据", data.getStringExtra("information"));
        assertEquals(list, data.getStringExtra("data"));

        tapOpens(UmengInformationHandlerTest.message("别的", "未知类型", "type", "other"), MainActivity.class);
        tapOpens(UmengInformationHandlerTest.message("无类型", "没有 type"), MainActivity.class);
    }
}
