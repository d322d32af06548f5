package com.fenromex.story.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.service.MediaPlayerService;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SendEmail2Server;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Test and start helpers: the stand-in server, the permissions a user grants, screens and their texts. */
public final class AppHarness {
    private static StubServer server;

    private AppHarness() {
    }

    /** The one stand-in server of this JVM, on the port that surefire's story.server names. */
    public static synchronized StubServer server() {
        if (server == null) {
            String url = System.getProperty("story.server", "http://127.0.0.1:18080/");
            server = StubServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1")));
        }
        return server;
    }

    /**
     * The host's part, as a device gives it: every permission granted, media that decodes (Robolectric needs
     * each source's duration) and the player service bound when the app binds it.
     */
    public static void host() throws Exception {
        freshProcess();
        grantAll();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0);
            }
        });
        playerDb = null;
        bindPlayer();
    }

    private static String playerDb;
    private static MediaPlayerService player;

    /** Stops the player service made for an earlier user or test, so that its playback thread ends with it. */
    private static void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException e) {
                // it may have nothing loaded to stop
            }
            player = null;
        }
    }

    /**
     * As the system does when the app binds its player service: the service is created (it opens the signed-in
     * user's database) and its binder handed to every bind. Called again after a sign-in, it makes the service
     * anew for that user, as a device would once the app's earlier bindings are gone; so it does once the service
     * stopped itself (the system lets it go when its bindings end).
     */
    public static void bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        String db = DBHelper.getDBName(app);
        if (db.equals(playerDb) && (player == null || !shadowOf(player).isStoppedBySelf())) {
            return;
        }
        playerDb = db;
        stopPlayer();
        Intent intent = new Intent(app, MediaPlayerService.class);
        player = Robolectric.buildService(MediaPlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), player.onBind(intent));
    }

    /**
     * Drops the app's process-wide singletons (the request manager, the database helper, the quota counter, the
     * notification, the application holder, the log sender's busy flag, the splash's settings handle) that an earlier test in this
     * JVM made with its own application, as a new process would start without them.
     */
    public static void freshProcess() throws Exception {
        stopPlayer();
        LoadingActivity.sp = null;
        clear(RequestManager.class, "mInstance");
        Field helper = DBHelper.class.getDeclaredField("dBhelp");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DBHelper) helper.get(null)).close();
        }
        clear(DBHelper.class, "dBhelp");
        clear(MusicNotification.class, "sMusicNotification");
        clear(AccessControl.class, "accessControl");
        clear(MyApplication.class, "mMyApplication");
        Field sending = SendEmail2Server.class.getDeclaredField("isSending");
        sending.setAccessible(true);
        sending.set(SendEmail2Server.getInstance(), false);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The duration the host reports for every media source. */
    public static final int MEDIA_MS = 60000;

    /** Grants every permission the manifest asks for, as a user who accepts each prompt. */
    public static void grantAll() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Runs the main looper until an activity is started or the time is up; null when none was. The player service
     * is then the signed-in user's, as the screen the app starts would bind it.
     */
    public static Intent nextStarted(long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                bindPlayer();
                return intent;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        bindPlayer();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity's name and every visible text on it and on its shown dialogs. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return "[" + activity.getClass().getSimpleName() + "] " + String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
