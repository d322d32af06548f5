package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PlayListAddStory;
import com.fenromex.story.mobile.android.adapter.MyAlertAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.util.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

/** Steps the player, playlist, plan and sleep tests share: signing in, downloading stories, the play button. */
public final class StoryScenes {
    /** Every MediaPlayer made since signIn, the player service's own first. */
    private static final List<MediaPlayer> PLAYERS = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    /** Media whose duration the host reports otherwise than AppHarness.MEDIA_MS. */
    private static final Map<DataSource, Integer> DURATIONS = new ConcurrentHashMap<>();

    private StoryScenes() {
    }

    /** The host's decoder behind the player service (the MediaPlayer its FFmpegMediaPlayer stand-in hands on to). */
    public static ShadowMediaPlayer decoder() {
        synchronized (PLAYERS) {
            for (MediaPlayer player : PLAYERS) {
                // the first one not released: a service made before the sign-in has released its own
                if (shadowOf(player).getState() != ShadowMediaPlayer.State.END) {
                    return shadowOf(player);
                }
            }
        }
        return shadowOf(PLAYERS.get(0));
    }

    /** The newest MediaPlayer the app made (the guide clips' second player, for one). */
    public static ShadowMediaPlayer newestPlayer() {
        return shadowOf(PLAYERS.get(PLAYERS.size() - 1));
    }

    /** Tells the host how long a media file plays. */
    public static void duration(String path, int ms) {
        DURATIONS.put(DataSource.toDataSource(path), ms);
    }

    /** Waits until the player service's decoder plays the file or URL. */
    public static void awaitPlaying(final String path) throws Exception {
        waitUntil("never played " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return decoder().getState() == ShadowMediaPlayer.State.STARTED
                        && DataSource.toDataSource(path).equals(decoder().getDataSource());
            }
        });
    }

    /** Signs in as test/123456 on the login screen and opens the main screen it leads to, after the first-run guide story is queued. */
    public static ActivityController<MainActivity> signIn() throws Exception {
        AppHarness.server();
        PLAYERS.clear();
        DURATIONS.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                PLAYERS.add(player);
            }
        });
        AppHarness.host();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                Integer ms = DURATIONS.get(source);
                return new ShadowMediaPlayer.MediaInfo(ms == null ? AppHarness.MEDIA_MS : ms, 0);
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_name)).setText("test");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login_login).performClick();
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull("login opened no screen", next);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        final Context context = main.get();
        waitUntil("the guide story was never queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows(context, "story_url = ?", guideUrl()).isEmpty();
            }
        });
        return main;
    }

    /**
     * Each test is a new process: the app's process-wide singletons an earlier test made in this JVM (the database
     * helper, the request manager with its session, the quota counter, the notification) are dropped.
     */
    /** The first-run guide story's URL (sysconfig GuideNid). */
    public static String guideUrl() {
        return MyConstant.COMPANY_SERVER + "ss/node_data/7";
    }

    /** The stand-in server's URL of a story, as the app keys it. */
    public static String storyUrl(int nid) {
        return MyConstant.COMPANY_SERVER + "ss/node_data/" + nid;
    }

    /**
     * Downloads stories as the web page's download link does, then lets the download service the app started fetch every
     * queued file (the first-run guide story too).
     */
    public static void download(final Context context, int... nids) throws Exception {
        DBManager db = new DBManager(context, DBHelper.getDBName(context));
        for (int nid : nids) {
            new CallService2DownLoad(context, db).parseStoryUrlDownload(storyUrl(nid), title(nid));
        }
        final int count = nids.length + 1;
        waitUntil("the story details never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(context, "story_recording_url is not null").size() >= count;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
                break;
            }
        }
        assertNotNull("the app started no download service", started);
        waitUntil("the downloads never finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(context, "story_downloaded_state != ?", "DOWNLOAD_DOWNLADED").isEmpty();
            }
        });
    }

    /** The story's title on the stand-in server. */
    public static String title(int nid) {
        return (String) AppHarness.server().nodes().get(nid).get("title");
    }

    /**
     * Ticks the named stories on the add-stories screen the intent opens (the player's list "+" starts it) and confirms;
     * returns the finished screen, whose result goes back to the player.
     */
    public static PlayListAddStory pickStories(Intent intent, String... titles) {
        PlayListAddStory screen = Robolectric.buildActivity(PlayListAddStory.class, intent).setup().get();
        ListView rows = screen.findViewById(R.id.dialog_listview);
        List<String> names = Arrays.asList(((MyAlertAdapter) rows.getAdapter()).getStoryNames());
        for (String title : titles) {
            int position = names.indexOf(title);
            assertTrue(title + " is not offered", position >= 0);
            rows.performItemClick(null, position, position);
            assertTrue("a ticked story shows as unticked", CreateFlow.ticked(rows, position));
        }
        screen.findViewById(R.id.y).performClick();
        return screen;
    }

    /** Makes a named play list of downloaded stories on the add-stories screen. */
    public static void addToList(Context context, String list, int... nids) {
        String[] titles = new String[nids.length];
        for (int i = 0; i < nids.length; i++) {
            titles[i] = title(nids[i]);
        }
        pickStories(new Intent(context, PlayListAddStory.class).putExtra("storyName", list), titles);
    }

    /** The story table's rows that match, in insertion order. */
    @SuppressWarnings("unchecked")
    public static List<StoryInformation> rows(Context context, String where, String... args) {
        DBManager db = new DBManager(context, DBHelper.getDBName(context));
        return new ArrayList<StoryInformation>((List<StoryInformation>) (List<?>) db.query(DBHelper.DB_STORY_TABLE, null, where,
                args.length == 0 ? null : args, null, null, null));
    }

    /** The one row with this story URL. */
    public static StoryInformation row(Context context, String url) {
        List<StoryInformation> rows = rows(context, "story_url = ?", url);
        assertTrue("no row for " + url, rows.size() == 1);
        return rows.get(0);
    }

    /** The player the main screen handed to the application. */
    public static MediaPlayerManager player() {
        return MyApplication.getInstance().getMediaPlayerManager();
    }

    /** Taps (long false) or long-presses (long true) the main screen's bottom play button. */
    public static void pressPlayButton(Activity main, boolean longPress) {
        View button = main.findViewById(R.id.ib_play_pause);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets media time pass: the host's clock moves on and what is due on the main thread runs. */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (the player's thread reports once a second); fails after 6 s. */
    public static void waitUntil(String failure, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            assertTrue(failure, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** The shown view with this id on any window (activity, dialog or popup), the newest window first; null if none. */
    public static View shown(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            View view = root == null ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Sets the plan dialog's date and time (to the minute) and confirms it. */
    public static void pickPlanTime(Calendar at) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        find(content, DatePicker.class).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(content, TimePicker.class);
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the scene at the index on the plan's scene dialog and confirms it. */
    public static void pickScene(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dl_plan_scenario_select)).setValue(index);
        dialog.findViewById(R.id.btn_sure_plan_scenario_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A time to plan for: now plus the minutes, to the minute. */
    public static Calendar inMinutes(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    /** The shown dialog with this text in it. */
    public static Dialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && labelled(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog says " + text);
    }

    /** Presses the dialog's button with this label. */
    public static void press(Dialog dialog, String label) {
        View button = labelled(dialog.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View labelled(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alarms set for the intent's ID extra (MyAlarmUtil's plan and sleep alarms). */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms(int id) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.story.alarm.action".equals(intent.getAction()) && intent.getIntExtra(DBHelper.ID, Integer.MIN_VALUE) == id) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** An MP4 of silent MPEG audio frames (1152 samples each), as a recorded sentence clip; built with isoparser. */
    public static byte[] silentMp4(int frames) throws IOException {
        byte[] mp3 = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            mp3[f * 417] = (byte) 0xFF;
            mp3[f * 417 + 1] = (byte) 0xFB;
            mp3[f * 417 + 2] = (byte) 0x90;
            mp3[f * 417 + 3] = (byte) 0x64;
        }
        Movie movie = new Movie();
        movie.addTrack(new MP3TrackImpl(new MemoryDataSourceImpl(mp3)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }

    /** Writes bytes to a new file (folders made) and returns it. */
    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return file;
    }

    /** The number of audio samples in an MP4 file. */
    public static int samples(String mp4) throws IOException {
        return MovieCreator.build(mp4).getTracks().get(0).getSamples().size();
    }

    /** Stops the player service and its playback thread, as leaving the app does. */
    public static void stopPlayer() {
        MediaPlayerManager manager = player();
        if (manager != null) {
            manager.stop();
        }
    }
}
