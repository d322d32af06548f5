/*
 * Checks the per-day request quotas kept by AccessControl under Robolectric. Limits are parsed
 * from a sysconfig string. checkAccessCount returns canGoNet until changeAccessCount has brought a
 * type's count up to its limit. A RequestManager request tagged with a quota type is refused
 * before it reaches the server once that type is over its limit. Counts live in one access-table
 * row per day, matched on the Common.getTodayTime value in its DATA column, so the test moves
 * today's row back a day to stand in for a day change.
 */
package com.fenromex.story.mobile.android.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The daily quotas: limits from sysconfig, refusal over the limit, a fresh count each day, the guarded requests. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
    @Before
    public void freshProcess() throws Exception {
        AppHarness.freshProcess();
    }


    /**
     * Finds the access row whose DATA equals the day as a decimal string; get(0) throws if that
     * day has no row, so a missing row fails the test instead of giving null.
     */
    private static TableAccesss row(Context context, long day) {
        return (TableAccesss) MainShell.rows(context, TableAccesss.tableName, TableAccesss.DATA + " = ?", "" + day).get(0);
    }

    @Test
    public void quotasRefuseOverTheLimitAndStartAgainEachDay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccessControl access = AccessControl.getInstance(app);
        // MaxListen=x is not a number, which the listen check below relies on to show the default
        // limit is kept.
        Map<String, String> config = access.setData("AndroidMinVer=1&MaxSearch=2&MaxDownload=1&MaxListen=x");
        assertEquals("1", config.get("AndroidMinVer"));

        // Check then count, twice, brings today's search count to exactly the limit 2, so both
        // checks pass.
        for (int i = 0; i < 2; i++) {
            assertEquals(AccessControl.canGoNet, access.checkAccessCount(app, AccessControl.ACCESSTYPE_SEARCH));
            access.changeAccessCount(app, AccessControl.ACCESSTYPE_SEARCH);
        }
        // The third check is refused; the message must name the search type and carry the limit 2,
        // and the guarded request below must fail with this same text.
        String refused = access.checkAccessCount(app, AccessControl.ACCESSTYPE_SEARCH);
        assertTrue(refused, refused.contains("搜索") && refused.contains("2"));
        // With MaxDownload=1 a single counted download already reaches the limit, so the next
        // check is refused.
        access.changeAccessCount(app, AccessControl.ACCESSTYPE_DOWNLOAD);
        assertNotEquals(AccessControl.canGoNet, access.checkAccessCount(app, AccessControl.ACCESSTYPE_DOWNLOAD));
        assertEquals("a bad limit keeps the default", AccessControl.canGoNet, access.checkAccessCount(app, AccessControl.ACCESSTYPE_LISTEN));
        // A type AccessControl does not know is refused rather than let through.
        assertNotEquals(AccessControl.canGoNet, access.checkAccessCount(app, "unknown"));

        // a quota-guarded request over the limit is refused without reaching the server
        int before = AppHarness.server().requests().size();
        // A one-element array lets the anonymous callback set a value this thread polls; null
        // means no answer has arrived yet.
        String[] failed = new String[1];
        // The fourth argument is the quota type; search is at its limit, so the request must fail
        // with the refusal text.
        RequestManager.getInstance(app).requestAsyn("story-list-for-search-basic", 5, null, AccessControl.ACCESSTYPE_SEARCH,
                new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        failed[0] = "";
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        failed[0] = errorMsg;
                    }
                });
        MainShell.waitFor("the refusal", () -> failed[0] != null);
        assertEquals(refused, failed[0]);
        // An unchanged request count shows the refusal happened before any call to the server.
        assertEquals(before, AppHarness.server().requests().size());

        // the next day: yesterday's counts stay with yesterday, today starts from zero
        long today = Common.getTodayTime();
        // One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; the L keeps the product in long
        // arithmetic.
        long yesterday = today - 24L * 3600 * 1000;
        ContentValues moved = new ContentValues();
        moved.put(TableAccesss.DATA, yesterday);
        // Relabels today's row as yesterday's, as if midnight had passed, so the checks below find
        // today's counts starting from zero.
        new DBManager(app, DBHelper.getDBName(app)).update(TableAccesss.tableName, moved, TableAccesss.DATA + " = ?", new String[]{"" + today});
        assertEquals(AccessControl.canGoNet, access.checkAccessCount(app, AccessControl.ACCESSTYPE_SEARCH));
        assertEquals(AccessControl.canGoNet, access.checkAccessCount(app, AccessControl.ACCESSTYPE_DOWNLOAD));
        // After those checks a row for today exists with 0 searches, while yesterday's row keeps
        // its 2.
        assertEquals(0, row(app, today).getSearchCount());
        assertEquals(2, row(app, yesterday).getSearchCount());

        // within the limit the guarded request goes out and is counted
        String[] result = new String[1];
        // Search is now 0 of 2, so this request reaches the server, and a successful reply raises
        // today's count to 1.
        RequestManager.getInstance(app).requestAsyn("story-list-for-search-basic", 5, null, AccessControl.ACCESSTYPE_SEARCH,
                new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String r) {
                        result[0] = r;
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        result[0] = "failed " + errorMsg;
                    }
                });
        MainShell.waitFor("the search reply", () -> result[0] != null);
        assertTrue(result[0], result[0].contains("\"nodes\""));
        assertEquals(1, row(app, today).getSearchCount());
    }
}
