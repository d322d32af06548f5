package com.fenromex.story.mobile.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The device registers for push at the app's start; its token reaches the server once per user. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** The callback the app's start gave the push SDK, as the SDK calls it when the device is registered. */
    private static IUmengRegisterCallback registration() {
        IUmengRegisterCallback callback = PushAgent.getInstance(RuntimeEnvironment.getApplication()).getRegisterCallback();
        assertNotNull("MyApplication.umengSet registered no callback", callback);
        return callback;
    }

    private static int uploads() {
        int n = 0;
        for (Map<String, Object> r : AppHarness.server().requests()) {
            if (r.get("path").toString().contains("ss/umeng_setDeviceID")) n++;
        }
        return n;
    }

    @Test
    public void tokenIsKeptUntilLoginThenSentOncePerUser() throws Exception {
        AppHarness.host();
        String name = MyTabSteps.newAccount("push");
        int before = uploads();

        registration().onSuccess("token-guest-1");
        Thread.sleep(300);
        assertEquals("token-guest-1", ((MyApplication) RuntimeEnvironment.getApplication()).getuMessiageToken());
        assertEquals("token-guest-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Device_information", Context.MODE_PRIVATE).getString("UMengToken", null));
        assertEquals("nothing is sent before a login", before, uploads());

        MyTabSteps.signIn(name, "123456");
        assertTrue(MyTabSteps.waitFor(() -> "token-guest-1".equals(AppHarness.server().user(name).get("pushId")), 10000));
        assertEquals(before + 1, uploads());

        // The SDK registers again at the next start: the user's token is already on the server.
        registration().onSuccess("token-guest-1");
        MyTabSteps.waitFor(() -> false, 500);
        assertEquals(before + 1, uploads());

        registration().onFailure("-1", "no push server");
        assertEquals("token-guest-1", AppHarness.server().user(name).get("pushId"));
    }
}
