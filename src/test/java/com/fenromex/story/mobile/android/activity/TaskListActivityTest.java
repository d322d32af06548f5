/*
 * Drives the task list screen through PaySteps as a real user would: a new user logs in, opens the
 * task list from the My tab, and waits until three stacked cards and the horizontal row are laid
 * out. Each card is checked in on in turn. For each one the test reads the request the app sends
 * to ss/taskCompleted and the toast it shows, then moves to the next card with the like button.
 * After three check-ins the daily task is tried again by both routes, and the points must not
 * change.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.idle;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.sent;
import static com.fenromex.story.mobile.android.PaySteps.tap;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** My › User › tasks: the task cards, check-ins that earn points, and their once-a-day, -week and -month limits. */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    /** The card on top of the stack (laid out last). */
    private static View topCard(RecyclerView cards) {
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Two quick taps on a view, as a finger gives them. */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Each row is {downTime, eventTime, action}: a down and up 50 ms apart, then a second down
        // 150 ms after the first, so the two taps form separate gestures close enough to count as
        // a double tap.
        long[][] events = {{t, t, MotionEvent.ACTION_DOWN}, {t, t + 50, MotionEvent.ACTION_UP},
                {t + 150, t + 150, MotionEvent.ACTION_DOWN}, {t + 150, t + 200, MotionEvent.ACTION_UP}};
        for (long[] e : events) {
            // Both touches land at (10, 10) inside the view, and recycle returns each event to the
            // pool once it has been dispatched.
            MotionEvent event = MotionEvent.obtain(e[0], e[1], (int) e[2], 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void checkInsEarnPointsOncePerDayWeekAndMonth() throws Exception {
        String user = newUser();  // 100 points
        Activity main = login(user, "123456");
        myUser(main);
        Activity tasks = tapOpen(main.findViewById(R.id.task_list), TaskListActivity.class);
        RecyclerView cards = tasks.findViewById(R.id.recyclerView);
        RecyclerView row = tasks.findViewById(R.id.h_recyclerView);
        // Exactly three cards must be present, because the loop below walks through them in order
        // and then expects the first card back on top.
        until("the task cards", 5000, () -> cards.getChildCount() == 3 && row.getChildCount() > 0);

        // each card in turn: check in, then the card shows done and its button takes no more taps
        String[][] expected = {{"每日听故事", "1"}, {"每周讲故事", "2"}, {"每月读一本书", "3"}};
        for (int i = 0; i < expected.length; i++) {
            View card = topCard(cards);
            assertEquals(expected[i][0], text(card, R.id.tv_name));
            assertEquals(View.GONE, card.findViewById(R.id.task_complete_iv).getVisibility());
            // Snapshots of the request list size and the toast count, so the wait and the lookup
            // below see only what this tap causes.
            int checkIns = sent("ss/taskCompleted").size(), toasts = ShadowToast.shownToastCount();
            tap(card.findViewById(R.id.iv_dislike));
            until("the check-in", 5000, () -> ShadowToast.shownToastCount() > toasts);
            assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());
            // The index equals the old list size, so this is the first check-in request sent after
            // the tap.
            Map<?, ?> checkIn = (Map<?, ?>) sent("ss/taskCompleted").get(checkIns).get("params");
            assertEquals(expected[i][1], checkIn.get("task_id"));
            assertEquals(expected[i][1], checkIn.get("type"));
            // The top card is looked up again on each poll, and the card is fetched again below,
            // because the view shown after the update may not be the one tapped.
            until("the card marked done", 5000, () -> topCard(cards).findViewById(R.id.task_complete_iv).getVisibility() == View.VISIBLE);
            card = topCard(cards);
            assertEquals(expected[i][0], text(card, R.id.tv_name));
            assertEquals("1", text(card, R.id.tv_all_count_2));
            // Once a card is done, its check-in button must stop being clickable.
            assertFalse(expected[i][0] + " takes a second check-in", card.findViewById(R.id.iv_dislike).isClickable());
            tap(card.findViewById(R.id.iv_like));  // the next card
        }
        // The user starts with 100 points, so the three check-ins together must have earned 15.
        assertEquals(115, account(user).getInt("points"));

        // past the day's limit: the card's button ignores the tap, and the server refuses a double tap on the task's row
        View daily = topCard(cards);
        // Three moves through the three cards bring the daily card back to the top.
        assertEquals("每日听故事", text(daily, R.id.tv_name));
        int checkIns = sent("ss/taskCompleted").size(), toasts = ShadowToast.shownToastCount();
        tap(daily.findViewById(R.id.iv_dislike));
        // The tap on the unclickable button must send no request at all.
        assertEquals(checkIns, sent("ss/taskCompleted").size());
        doubleTap(row.getChildAt(0).findViewById(R.id.bg_rl));
        // Only one request goes out for the two taps on the row's first item.
        until("the second check-in sent", 5000, () -> sent("ss/taskCompleted").size() == checkIns + 1);
        // Gives any late response or toast time to arrive before the counts are compared.
        idle(300);
        assertEquals("1", ((Map<?, ?>) sent("ss/taskCompleted").get(checkIns).get("params")).get("task_id"));
        assertEquals("no second 打卡成功", toasts, ShadowToast.shownToastCount());
        assertEquals(115, account(user).getInt("points"));
        assertEquals("1", text(topCard(cards), R.id.tv_all_count_2));
    }
}
