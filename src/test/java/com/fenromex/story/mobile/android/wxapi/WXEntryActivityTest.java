/*
 * Checks WeChat sign-in as it comes back into the app through WXEntryActivity. fromWeChat builds
 * the intent WeChat sends: a serialised SendAuth.Resp plus the message extras and a checksum
 * computed over them. On success, WXEntryActivity starts LoginActivity with is_gst 3, isOk and an
 * openid. Launching that intent must reach MainActivity, store "uuuwx" plus the openid as the
 * signed-in name, and create that user on the StubServer. A cancelled answer returns to the login
 * screen and finishes the entry activity. A login intent with a made-up token must create no user.
 */
package com.fenromex.story.mobile.android.wxapi;

import static com.fenromex.story.mobile.android.AccountSteps.loginScreen;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** WeChat sign-in: the WeChat app hands its answer to WXEntryActivity, which trades the code for a token and logs in. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The StubServer is used to read back the user records made by a sign-in.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
        AppHarness.host();
    }

    /** The intent the WeChat app sends back after the user answered the sign-in request. */
    private static Intent fromWeChat(int errCode, String code) {
        // The response sets errCode, code and the state "login", and resp.toBundle puts them into
        // the bundle added to the intent as extras.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdk = Build.SDK_INT;
        String pkg = "com.tencent.mm";
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", pkg)
                // the checksum the WeChat app signs its message with (the SDK's channel helper)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
    }

    @Test
    public void weChatAnswerLogsInThroughTheLoginScreen() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_login_wechat).performClick();
        // No WeChat app is present here, so the button only shows this toast; the WeChat answer is
        // then delivered by hand.
        assertTrue("no WeChat app here", toastShown(login.getString(R.string.login_activity_please_insert_wechat)));

        // setup() runs the activity through create, start and resume, which lets it handle the
        // response and exchange the code.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, "c0de42")).setup();
        Intent back = AppHarness.nextStarted(5000);
        assertNotNull(back);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // is_gst 3, together with isOk true, tells LoginActivity to finish a WeChat sign-in.
        assertEquals(3, back.getIntExtra("is_gst", 0));
        assertTrue(back.getBooleanExtra("isOk", false));
        String openid = back.getStringExtra("openid");

        // The returned intent is launched by hand so that LoginActivity completes the sign-in and
        // starts MainActivity.
        AppHarness.launch(back);
        Intent next = AppHarness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The signed-in name is read from the "uesrIsLogin" preferences and must be "uuuwx"
        // followed by the openid returned above.
        assertEquals("uuuwx" + openid, prefs("uesrIsLogin").getString("name", ""));
        assertEquals(openid, server.user("uuuwx" + openid).get("openid"));
    }

    @Test
    public void cancelledOrForgedWeChatLoginsAreRefused() throws Exception {
        // A cancel answer carries a null code.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup().get();
        assertTrue(toastShown("登陆取消"));
        Intent back = AppHarness.nextStarted(1000);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The entry activity must finish after sending the user back to the login screen.
        assertTrue(entry.isFinishing());

        // a token the WeChat host never gave for this openid
        Intent forged = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("is_gst", 3)
                .putExtra("isOk", true).putExtra("accessToken", "forged").putExtra("openid", "o123");
        LoginActivity login = (LoginActivity) AppHarness.launch(forged);
        assertTrue(toastShown(login.getString(R.string.login_activity_failure)));
        // Nothing started within 500 ms means the made-up token did not lead on to the main
        // screen.
        assertNull(AppHarness.nextStarted(500));
        // No server user exists for the openid "o123", so the made-up token created no account.
        assertNull(server.user("uuuwxo123"));
    }
}
