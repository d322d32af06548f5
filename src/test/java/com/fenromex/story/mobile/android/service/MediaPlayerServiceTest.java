/*
 * Checks the daily listening reward through the PaySteps helpers, which log in a new user, drive
 * the home web view and record the requests the app sends. listenToTheEnd plays one story to its
 * end by advancing the main looper's clock, and votes counts the tasklisten votes sent for the
 * user's uid. The test expects no claim after four finished stories, one claim and 110 points
 * after the fifth, and nothing more after a sixth.
 */
package com.fenromex.story.mobile.android.service;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.idle;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.sent;
import static com.fenromex.story.mobile.android.PaySteps.stories;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** The player counts the day's finished stories; past sysconfig TaskListen (3) it claims the listening reward once. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    /** The app's votes of a tag (for the user's entity id, or any). */
    private static int votes(String tag, String entity) {
        int n = 0;
        for (Map<String, Object> r : sent("ss/votingapi/set_votes")) {
            // Only the vote under key "0" of each request's params is counted. A request lacking
            // params or votes makes the chained get calls fail with a NullPointerException.
            Map<?, ?> vote = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) r.get("params")).get("votes")).get("0");
            // A null entity counts the tag for any entity id.
            if (tag.equals(vote.get("tag")) && (entity == null || entity.equals(vote.get("entity_id")))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the first story whose name equals the title, or null when none does.
     */
    private static StoryInformation row(String title) {
        for (StoryInformation s : stories()) {
            if (title.equals(s.getStoryName())) {
                return s;
            }
        }
        return null;
    }

    /** Home › [try] on the story, then listening until it ends (the host reports 60 s for every source). */
    private static void listenToTheEnd(Activity main, String title) throws Exception {
        // Baselines are taken before the tap; a story with no row yet counts as 0.
        final long started = row(title) == null ? 0 : row(title).getStoryPlayTime();
        final int before = row(title) == null ? 0 : row(title).getStoryPlayedTime();
        tapLink(webView(main, "main"), "[try]", title);
        // The play time changing from its baseline is the sign that this listen has started.
        until("the story playing", 5000, () -> row(title) != null && row(title).getStoryPlayTime() != started);
        // Up to five rounds of 61 s each, one second past the host's 60 s, stopping as soon as the
        // played time has grown by 100.
        for (int i = 0; i < 5 && row(title).getStoryPlayedTime() != before + 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            idle(200);
        }
        assertEquals(title + " not listened to the end", before + 100, row(title).getStoryPlayedTime());
    }

    @Test
    public void listeningRewardClaimedOnceWhenTheDaysCountPassesTaskListen() throws Exception {
        String user = newUser();
        Activity main = login(user, "123456");
        // The uid the votes carry as entity_id; it is empty if the preference is missing.
        String uid = RuntimeEnvironment.getApplication().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("uid", "");
        for (int story = 1; story <= 4; story++) {
            listenToTheEnd(main, "小兔子乖乖");
            assertEquals("claimed after " + story + " stories", 0, votes("tasklisten", uid));
        }
        listenToTheEnd(main, "小兔子乖乖");
        until("the reward claimed", 5000, () -> votes("tasklisten", uid) == 1);
        until("the points", 5000, () -> account(user).getInt("points") == 110);
        // A sixth finished story on the same day must not add a second vote or more points.
        listenToTheEnd(main, "小兔子乖乖");
        assertEquals("claimed once a day", 1, votes("tasklisten", uid));
        assertEquals(110, account(user).getInt("points"));
    }
}
