/*
 * Checks that a story bought on another device shows up on the purchased-files page, reached from
 * My › User, and that its link queues the bought file for a new download. The order is placed on
 * the server through PaySteps before the user logs in, so the page can only list it from the
 * server's record of the purchase. The test then polls the local story table for the queued row.
 * Every test ends with PaySteps.newProcess in the @After hook.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.orderElsewhere;
import static com.fenromex.story.mobile.android.PaySteps.page;
import static com.fenromex.story.mobile.android.PaySteps.stories;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My › User › bought › the purchased-files page; its [purchased]…[link]… marker downloads the file again. */
@RunWith(RobolectricTestRunner.class)
public class BoughtListActivityTest {
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    /**
     * Searches the local story rows for an exact title match and returns the first one. It returns
     * null until the tap has queued the download, which is the condition the until(...) poll waits
     * on.
     */
    private static StoryInformation row(String title) {
        for (StoryInformation s : stories()) {
            if (title.equals(s.getStoryName())) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void boughtStoryIsListedAndDownloadsAgain() throws Exception {
        String user = newUser();
        // bought earlier on another device, with points
        JSONObject bought = new JSONObject(orderElsewhere(user, "story_id", "4", "product_id", "1", "payment_method", "userpoints_payment",
                "quantity", "1", "password", "123456"));
        // The server's reply names where the bought file lives. The queued row's recording URL
        // below must be the server's base URL joined to this same path.
        assertEquals("system/files/purchased/seabed.mp3", bought.getString("file_path"));

        Activity main = login(user, "123456");
        myUser(main);
        Activity page = tapOpen(main.findViewById(R.id.bougnt_product), BoughtListActivity.class);
        tapLink(webView(page, "purchasedfiles"), "[purchased]", "海底两万里");
        // Polls for up to 5000 ms, because the row appears only some time after the link is
        // tapped.
        until("the story queued", 5000, () -> row("海底两万里") != null);
        StoryInformation story = row("海底两万里");
        assertEquals("DOWNLOAD_WAITE", story.getStoryDownloadState());
        assertEquals(AppHarness.server().url() + "system/files/purchased/seabed.mp3", story.getStoryRecordingUrl());
        // The page must list only this user's purchases, so a catalogue title that was never
        // ordered must not appear in it.
        assertFalse("a story not bought is listed", page(webView(page, "purchasedfiles")).contains("小王子"));
    }
}
