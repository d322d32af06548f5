/*
 * Plays the signed-in app's downloaded stories through the playback service, reached as player(),
 * and its Robolectric media player, reached as decoder(), while the full-screen player, the
 * notification and the main screen drive them. Tests advance playback with play(ms) and poll with
 * waitUntil, using label, state and liked, which read the screen, the service or the library row
 * on each check. Positions and played percentages are checked against the 60 s guide story.
 * openPlayer and guidePausedAt30s set up the common starting states, button fetches the
 * notification's pending broadcasts, and stopPlayback runs after each test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.decoder;
import static com.fenromex.story.mobile.android.StoryScenes.play;
import static com.fenromex.story.mobile.android.StoryScenes.player;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static com.fenromex.story.mobile.android.StoryScenes.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.service.NotificationClickReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The full-screen player and the playback service behind it; its play history. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    /**
     * Polling condition that is true once the view's text equals text, read afresh on each call.
     */
    private static Callable<Boolean> label(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }

    /**
     * True once the playback service's state equals the given MediaPlayerManager state.
     */
    private static Callable<Boolean> state(final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPlayerState() == state;
            }
        };
    }

    /** Long-presses the main screen's play button and opens the player screen it starts. */
    private static PlayerActivity openPlayer(MainActivity main) throws Exception {
        // The long press (true) starts the player screen, and the started intent is checked to be
        // PlayerActivity's before it is launched.
        StoryScenes.pressPlayButton(main, true);
        Intent open = AppHarness.nextStarted(1000);
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        return (PlayerActivity) AppHarness.launch(open);
    }

    private static String file(int nid) {
        // Local file path of story nid's library row, read again on each call so the path written
        // by the download is seen.
        return row(RuntimeEnvironment.getApplication(), storyUrl(nid)).getStoryLocalRecording();
    }

    @Test
    public void playButtonPlaysThePlayerSkipsBySecAndPauseSavesProgress() throws Exception {
        // A 15 s skip step is stored before signing in, so the seek buttons move by 15 s: 00:10 +
        // 15 = 00:25, and 00:26 - 15 = 00:11, which one more second of playback shows as 00:12.
        RuntimeEnvironment.getApplication().getSharedPreferences("test_user_config", Context.MODE_PRIVATE).edit().putInt("sec", 15).commit();
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get());
        String guide = row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording();

        // A short press (false) plays without opening the player screen, and the service then
        // posts its notification under NOTIFICATION_ID.
        StoryScenes.pressPlayButton(main.get(), false);
        awaitPlaying(guide);
        assertNotNull("no playback notification", shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MusicNotification.NOTIFICATION_ID));

        PlayerActivity screen = openPlayer(main.get());
        final TextView at = screen.findViewById(R.id.tv_playeractivity_music_start_time);
        final SeekBar bar = screen.findViewById(R.id.sb_playeractivity_music_seekbar);
        // After 9 s more of playback the screen must show 00:10 with the seek bar at 10000 or
        // more, so the bar counts milliseconds.
        play(9000);
        waitUntil("the player never showed 00:10", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "00:10".equals(at.getText().toString()) && bar.getProgress() >= 10000;
            }
        });
        // The guide lasts 01:00, and its text is shown with it.
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.tv_playeractivity_music_duration_time)).getText().toString());
        assertEquals("第一次使用时播放的引导故事。", ((TextView) screen.findViewById(R.id.tv_all_story_text)).getText().toString());

        screen.findViewById(R.id.btn_playeractivity_seektogo).performClick();
        // The forward skip updates the label at once, before playback advances.
        assertEquals("00:25", at.getText().toString());
        play(1000);
        waitUntil("the skip did not move playback", label(at, "00:26"));
        screen.findViewById(R.id.btn_playeractivity_seektoback).performClick();
        play(1000);
        waitUntil("the skip back did not move playback", label(at, "00:12"));

        // The seek bar listener is called by hand around setProgress, as a drag would: start
        // tracking, move to 36000 ms, then stop tracking, which seeks playback.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(36000);
        drag.onStopTrackingTouch(bar);
        waitUntil("the drag did not move playback", label(at, "00:36"));

        screen.findViewById(R.id.ib_playeractivity_play_pause).performClick();
        assertEquals(MediaPlayerManager.STATE_PAUSE, player().getPlayerState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder().getState());
        // Pausing stores played time as a percentage: 36 s of 60 s is 60.
        assertEquals("36 s of 60 s is saved as 60 %", 60, row(main.get(), StoryScenes.guideUrl()).getStoryPlayedTime());

        // The cover pages over to the intro: the second dot lights.
        View pages = screen.findViewById(R.id.mScrollerLayout);
        // The page view must be laid out to take touches; the swipe runs from 95 % to 5 % of its
        // width within 60 ms, turning to the next page.
        assertTrue(pages.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float w = pages.getWidth();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.95f, 20, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.85f, 20, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.05f, 20, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.05f, 20, 0));
        assertTrue(screen.findViewById(R.id.two_dop).isEnabled());
        assertFalse(screen.findViewById(R.id.one_dop).isEnabled());
    }

    /** Downloads the guide story, plays it from the main screen's play button and pauses it there at 30 s; returns its file. */
    private static String guidePausedAt30s(MainActivity main) throws Exception {
        // Both presses are short (false): the first starts the guide and, after 30 s of playback,
        // the second pauses it, so its played time is 30 of 60 s, that is 50.
        StoryScenes.download(main);
        String guide = row(main, StoryScenes.guideUrl()).getStoryLocalRecording();
        StoryScenes.pressPlayButton(main, false);
        awaitPlaying(guide);
        play(30000);
        StoryScenes.pressPlayButton(main, false);
        return guide;
    }

    @Test
    public void aPausedStoryIsOfferedOnTheNextStartAndResumesTenSecondsBeforeWhereItStopped() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        String guide = guidePausedAt30s(main.get());
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder().getState());
        assertEquals(50, row(main.get(), StoryScenes.guideUrl()).getStoryPlayedTime());
        // The main screen is destroyed and built again from a fresh intent, as on a new start of
        // the app; the idle lets its startup dialog appear.
        main.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(main.get(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the continue-play dialog resumes the guide 10 s before the saved point: 50 %
        // of 60 s is 30 s, less 10 s is 20 s, and one more tick of playback keeps it below 21000
        // ms.
        StoryScenes.press(StoryScenes.dialogSaying(again.getString(R.string.main_activity_continue_play_story)), "确定");
        awaitPlaying(guide);
        play(1);
        int at = decoder().getCurrentPositionRaw();
        assertTrue("resumed at " + at + ", not 50 % of 60 s less 10 s", at >= 20000 && at < 21000);
    }

    @Test
    public void playModesDecideWhatFollowsTheEndOfAStory() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2);
        StoryScenes.addToList(main.get(), "睡前", 1, 2);
        PlayerActivity screen = openPlayer(main.get());
        StoryInformation rabbit = row(main.get(), storyUrl(1));

        // Sequence (the service's start mode): the list plays once, then playback is over.
        player().player(main.get(), rabbit.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, rabbit);
        // Playing from story 1's row with PLAYERFLAG_FOLDER plays the list it is in, and running a
        // whole story's length moves on to story 2.
        awaitPlaying(file(1));
        play(AppHarness.MEDIA_MS);
        awaitPlaying(file(2));
        StoryInformation heard = row(main.get(), storyUrl(1));
        // Story 1, heard to the end, stores 100 and state '6'; once story 2 also ends, the service
        // reaches STATE_OVER.
        assertEquals("a story heard to the end counts 100", 100, heard.getStoryPlayedTime());
        assertEquals("6", heard.getStoryState());
        play(AppHarness.MEDIA_MS);
        waitUntil("the list did not end", state(MediaPlayerManager.STATE_OVER));

        // List loop: after the last story the first follows.
        screen.findViewById(R.id.btn_playeractivity_loop).performClick();
        // Each tap on the loop button steps the mode, as the asserts here check: first
        // MODE_SEQUENCE, then MODE_CIRCLEONE, then MODE_CIRCLELIST.
        assertEquals(MediaPlayerManager.MODE_SEQUENCE, player().getPlayerMode());
        // Play after the end starts story 2 again, the last one played, and in this mode story 1
        // follows it.
        screen.findViewById(R.id.ib_playeractivity_play_pause).performClick();
        awaitPlaying(file(2));
        play(AppHarness.MEDIA_MS);
        awaitPlaying(file(1));

        // Single: the story repeats and never ends.
        screen.findViewById(R.id.btn_playeractivity_loop).performClick();
        assertEquals(MediaPlayerManager.MODE_CIRCLEONE, player().getPlayerMode());
        // Five seconds past a story's length, story 1 still plays, and its played time stays at
        // 100.
        play(AppHarness.MEDIA_MS + 5000);
        awaitPlaying(file(1));
        assertEquals(storyUrl(1), player().getStoryInformation().getStoryUrl());
        assertEquals("no end was counted", 100, row(main.get(), storyUrl(1)).getStoryPlayedTime());

        screen.findViewById(R.id.btn_playeractivity_loop).performClick();
        assertEquals(MediaPlayerManager.MODE_CIRCLELIST, player().getPlayerMode());
    }

    @Test
    public void notificationButtonsPauseResumeSkipAndOpenThePlayer() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2);
        StoryScenes.addToList(main.get(), "睡前", 1, 2);
        StoryInformation rabbit = row(main.get(), storyUrl(1));
        player().player(main.get(), rabbit.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, rabbit);
        awaitPlaying(file(1));

        Notification shown = shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MusicNotification.NOTIFICATION_ID);
        // Tapping the notification body opens the player screen, since its content intent targets
        // PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Each notification button is sent as a broadcast to NotificationClickReceiver; pause,
        // start and next act on the service, which is checked through its state and the media
        // player's.
        button(main.get(), MusicNotification.NOTIFICATION_PAUSE).send();
        waitUntil("the notification did not pause", state(MediaPlayerManager.STATE_PAUSE));
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder().getState());
        button(main.get(), MusicNotification.NOTIFICATION_START).send();
        awaitPlaying(file(1));
        button(main.get(), MusicNotification.NOTIFICATION_NEXT).send();
        awaitPlaying(file(2));

        // At the list's ends, Next and Previous say which end it is.
        PlayerActivity screen = openPlayer(main.get());
        // Story 2 is the list's last, so Next only toasts; Previous goes back to story 1, and
        // Previous again toasts that it is the first.
        screen.findViewById(R.id.btn_playeractivity_next).performClick();
        SignedInUser.awaitToast("已经是最后一个故事了");
        screen.findViewById(R.id.btn_playeractivity_previous).performClick();
        awaitPlaying(file(1));
        screen.findViewById(R.id.btn_playeractivity_previous).performClick();
        SignedInUser.awaitToast("已经是第一个故事了");
    }

    /** Picking a story that was stopped part way asks whether to start over (from 0) or to continue. */
    @Test
    public void aStoryPickedAgainStartsOverOrContinues() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        String guide = guidePausedAt30s(main.get());

        // Downloads tab, then its all list; the row view is made straight from the adapter, and
        // row 0 is the guide paused at 50 %.
        main.get().findViewById(R.id.btn_mainactivity_download).performClick();
        main.get().findViewById(R.id.btn_fragmendownload_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView all = main.get().findViewById(R.id.fragment_all_listView);
        all.getAdapter().getView(0, null, all).findViewById(R.id.fragment_all_list_btnplay).performClick();
        // The replay dialog names the story, and '从头播放' restarts it, so after one tick the
        // position is under 1000 ms.
        StoryScenes.press(StoryScenes.dialogSaying(main.get().getString(R.string.media_player_manager_content_replay,
                row(main.get(), StoryScenes.guideUrl()).getStoryName())), "从头播放");
        awaitPlaying(guide);
        play(1);
        assertTrue("started at " + decoder().getCurrentPositionRaw(), decoder().getCurrentPositionRaw() < 1000);
    }

    /** The notification button's pending broadcast as the player posted it. */
    private static PendingIntent button(Context context, String action) {
        // FLAG_NO_CREATE returns the PendingIntent already made for the same receiver, action and
        // request code 0, or null if there is none, so null means the notification never set up
        // that button.
        PendingIntent button = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationClickReceiver.class).setAction(action), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("no notification button " + action, button);
        return button;
    }

    @Test
    public void likeAndFavouriteButtonsMarkThePlayingStory() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get());
        PlayerActivity screen = openPlayer(main.get());

        int requests = AppHarness.server().requests().size();
        // With nothing playing, Like only toasts that no story is found, and the request count
        // shows that nothing went to the server.
        screen.findViewById(R.id.btn_playeractivity_like).performClick();
        assertEquals(screen.getString(R.string.player_activity_cannot_find_story), ShadowToast.getTextOfLatestToast());
        assertEquals("nothing was sent", requests, AppHarness.server().requests().size());

        screen.findViewById(R.id.ib_playeractivity_play_pause).performClick();
        awaitPlaying(row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording());
        // Liking the playing guide stores 'TRUE' in its row and sends a set_votes request whose
        // params carry tag=vote and entity_id=7; liking again stores 'DEL' and sends delete_votes.
        screen.findViewById(R.id.btn_playeractivity_like).performClick();
        waitUntil("the like was not stored", liked("TRUE"));
        String vote = String.valueOf(AppHarness.server().lastRequest("ss/votingapi/set_votes").get("params"));
        assertTrue(vote, vote.contains("tag=vote") && vote.contains("entity_id=7"));
        screen.findViewById(R.id.btn_playeractivity_like).performClick();
        waitUntil("the like was not taken back", liked("DEL"));
        assertNotNull(AppHarness.server().lastRequest("ss/votingapi/delete_votes"));

        // The favourite button changes the row's state at once, with no wait: 'DEL' after the
        // first tap and 'TRUE' after the second.
        screen.findViewById(R.id.iv_favorite).performClick();
        assertEquals("DEL", row(main.get(), StoryScenes.guideUrl()).getStoryFavoriteState());
        screen.findViewById(R.id.iv_favorite).performClick();
        assertEquals("TRUE", row(main.get(), StoryScenes.guideUrl()).getStoryFavoriteState());
    }

    private static Callable<Boolean> liked(final String state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Re-reads the guide's library row on each poll, because the like state is written
                // some time after the tap.
                return state.equals(row(RuntimeEnvironment.getApplication(), StoryScenes.guideUrl()).getStoryLikedState());
            }
        };
    }

    /** The history lists what was played, and clearing it resets the played time. */
    @Test
    public void historyPopupListsPlayedStoriesAndClearResetsThem() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1);
        StoryScenes.pressPlayButton(main.get(), false);
        awaitPlaying(row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording());
        PlayerActivity screen = openPlayer(main.get());
        // 29 s more of playback brings the screen to 00:30, and the story is then paused.
        play(29000);
        waitUntil("the player never showed 00:30", label((TextView) screen.findViewById(R.id.tv_playeractivity_music_start_time), "00:30"));
        screen.findViewById(R.id.ib_playeractivity_play_pause).performClick();

        screen.findViewById(R.id.btn_playeractivity_playhistory).performClick();
        ListView history = (ListView) StoryScenes.shown(R.id.popwindow_playhistorylist_listview);
        assertNotNull("no history list shown", history);
        // The history holds a single entry, the guide that was played.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(StoryScenes.guideUrl(), ((StoryInformation) history.getAdapter().getItem(0)).getStoryUrl());

        StoryScenes.shown(R.id.popwindow_playhistorylist_clear).performClick();
        // Confirming the clear empties the list the popup shows and sets the guide's played time
        // back to 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.y).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(0, row(main.get(), StoryScenes.guideUrl()).getStoryPlayedTime());
    }
}
