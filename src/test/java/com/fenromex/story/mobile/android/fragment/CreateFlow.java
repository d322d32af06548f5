package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.TTAFileCreateO;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The creation tests' way in (the login screen, then My › Create) and the user's and the device's part on the screens
 * they reach: dialogs, answers of the pickers, and what the microphone records.
 */
public final class CreateFlow {
    private CreateFlow() {
    }

    /** Signs in through LoginActivity as the user would and opens the main screen it starts. */
    public static Activity signIn(String name, String pass) throws Exception {
        LoginActivity login = login();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(pass);
        login.findViewById(R.id.btn_login_login).performClick();
        return main();
    }

    /** Tries the app as a guest (the login screen's try button): a new guest account, then the main screen. */
    public static Activity tryAsGuest() throws Exception {
        login().findViewById(R.id.btn_login_try).performClick();
        return main();
    }

    private static LoginActivity login() throws Exception {
        AppHarness.server();
        AppHarness.host();
        // A test is a new app process, but the sandbox keeps the app's statics: RequestManager's singleton would
        // still hold the previous test's Application, and with it that test's session cookie.
        Field requests = RequestManager.class.getDeclaredField("mInstance");
        requests.setAccessible(true);
        requests.set(null, null);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Activity main() throws Exception {
        Intent next = AppHarness.nextStarted(10000);
        assertNotNull("login opened no screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return AppHarness.launch(next);
    }

    /** The bottom My tab, then its Create page. */
    public static void openCreate(Activity main) throws Exception {
        main.findViewById(R.id.btn_mainactivity_my).performClick();
        idle();
        main.findViewById(R.id.btn_fragmentmy_create).performClick();
        idle();
        assertTrue("the Create page is not shown", main.findViewById(R.id.btn_create_fragment_write).isShown());
    }

    /** Clicks a view and gives the screen it starts (null when none). */
    public static Intent click(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return AppHarness.nextStarted(3000);
    }

    /** Clicks a view and launches the screen it starts. */
    public static Activity open(Activity from, int id) throws Exception {
        Intent next = click(from, id);
        assertNotNull("no screen opened", next);
        return AppHarness.launch(next);
    }

    /** Clicks a view and launches the screen it starts, keeping its controller (to end it as the system would). */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Activity from, int id) throws Exception {
        Intent next = click(from, id);
        assertNotNull("no screen opened", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the button with this text on the dialog shown last. */
    public static void dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text + " on the dialog", button);
        button.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row view of a list position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of my creations (which shows its buttons) and clicks one of them. */
    public static void rowButton(ListView list, int position, int buttonId) {
        list.performItemClick(row(list, position), position, position);
        idle();
        row(list, position).findViewById(buttonId).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the server's answers arrive on it) until the condition holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** The latest node of this type and title on the server, or null. */
    public static Map<String, Object> newNode(String type, String title) {
        Map<String, Object> found = null;
        for (Map.Entry<Integer, Map<String, Object>> e : AppHarness.server().nodes().entrySet()) {
            if (type.equals(e.getValue().get("type")) && title.equals(e.getValue().get("title"))) {
                found = e.getValue();
            }
        }
        return found;
    }

    /** The first item of a node's field, {"und":[item]}; null when the field is empty. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> item(Map<String, Object> node, String field) {
        Object value = node == null ? null : node.get(field);
        if (!(value instanceof Map)) {
            return null;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) value).get("und");
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /** The stored bytes of a node's file field. */
    public static byte[] file(Map<String, Object> node, String field) {
        Map<String, Object> item = item(node, field);
        assertNotNull(field + " is not attached", item);
        return AppHarness.server().file((String) item.get("uri"));
    }

    /** The rows of my creations. */
    public static List<Object> myStories(Context context, String where, String... args) {
        return new DBManager(context, DBHelper.getDBName(context)).query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, where, args,
                null, null, null);
    }

    /**
     * Sets today's count of publishes (the UPLOAD quota AccessControl keeps in the access table). The tests of one run
     * share the app's database, so a publishing test starts from a day with nothing published yet.
     */
    public static void publishedToday(Context context, int count) {
        AccessControl.getInstance(context);
        ContentValues values = new ContentValues();
        values.put(AccessControl.ACCESSTYPE_UPLOAD, count);
        new DBManager(context, DBHelper.getDBName(context)).update(TableAccesss.tableName, values, null, null);
    }

    /** The list position of my creation with this name. */
    public static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((UserOwnStory) list.getItemAtPosition(i)).getStoryName())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** Answers a screen the activity started for a result (the intent nextStarted gave), as that screen would. */
    public static void answer(Activity activity, Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** The user picks a picture in the gallery the app opens, and accepts the crop screen that follows. */
    public static void pickPicture(Activity activity, int buttonId, String name) throws Exception {
        Intent pick = click(activity, buttonId);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        write(file, Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        answer(activity, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = AppHarness.nextStarted(3000);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        answer(activity, crop, Activity.RESULT_OK, new Intent());
    }

    /** Whether a choice list's row shows the ticked box. */
    public static boolean ticked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(row.findViewById(R.id.dialog_adapter_image).getBackground()).getCreatedFromResId() == R.drawable.checkbox_select_true;
    }

    /** The type button opens the type list (TagOrTypeActivity): the user ticks the positions and confirms. */
    public static void chooseTypes(Activity activity, int buttonId, int... positions) throws Exception {
        Intent started = click(activity, buttonId);
        assertNotNull("no type list opened", started);
        Activity types = AppHarness.launch(started);
        ListView list = types.findViewById(R.id.dialog_listview);
        for (int position : positions) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            assertTrue("a ticked type shows as unticked", ticked(list, position));
        }
        types.findViewById(R.id.x).performClick();
        answer(activity, started, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }

    /** The tag button opens the tag editor (WriteTagAndTypeActivity): the user adds the tags and confirms (a server check). */
    public static void writeTags(Activity activity, int buttonId, String... tags) throws Exception {
        Intent started = click(activity, buttonId);
        assertNotNull("no tag editor opened", started);
        final Activity editor = AppHarness.launch(started);
        for (String tag : tags) {
            type(editor, R.id.edit_write_tag_and_type, tag);
            editor.findViewById(R.id.add_btn).performClick();
        }
        editor.findViewById(R.id.x).performClick();
        until("the tag check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        answer(activity, started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * The device's part of a recording: the recorder the app started must be recording, and what it records (a short
     * AAC segment in an MP4 file) is written at its output path.
     */
    public static File hostRecords(double seconds) throws Exception {
        Field modeField = ImRecordStateMode.class.getDeclaredField("mImRecordStateMode");
        modeField.setAccessible(true);
        Object mode = modeField.get(null);
        Field recorderField = ImRecordStateMode.class.getDeclaredField("mMediaRecorder");
        recorderField.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) recorderField.get(mode));
        assertEquals("the microphone is not recording", ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File file = new File(recorder.getOutputPath());
        write(file, segment(seconds));
        return file;
    }

    /** ADTS frames (1024 samples at 44.1 kHz each) in an MP4 file: ceil(seconds * 44100 / 1024) audio samples. */
    public static byte[] segment(double seconds) throws Exception {
        byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        int len = 7 + payload.length;
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int f = 0; f < frames(seconds); f++) {
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | ((len >> 11) & 3)), (byte) (len >> 3),
                    (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(payload);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container mp4 = new DefaultMp4Builder().build(movie);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mp4.writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }

    public static int frames(double seconds) {
        return (int) Math.ceil(seconds * 44100 / 1024);
    }

    /** The audio samples of an MP4 file (its sound tracks together). */
    public static int audioSamples(byte[] mp4) throws Exception {
        int samples = 0;
        for (Track track : MovieCreator.build(new MemoryDataSourceImpl(mp4)).getTracks()) {
            if ("soun".equals(track.getHandler())) {
                samples += track.getSamples().size();
            }
        }
        return samples;
    }

    /**
     * A free recording the user made earlier (MYSR): its sentences packed in a .tta file under the user's folder and
     * its row in my creations.
     */
    public static UserOwnStory recordedStory(Context context, String name, double... sentenceSeconds) throws Exception {
        String user = MyConstant.getUserName(context);
        File dir = new File(MyConstant.SDSTORAGE + user + "/my/");
        dir.mkdirs();
        int n = sentenceSeconds.length;
        File[] files = new File[n];
        int[] order = new int[n];
        int[] time = new int[n];
        String[] language = new String[n];
        String[] text = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = new File(dir, name + "_" + i + ".mp4");
            write(files[i], segment(sentenceSeconds[i]));
            order[i] = i;
            time[i] = (int) (sentenceSeconds[i] * 1000);
            language[i] = "ch";
            text[i] = "";
        }
        TTAFileCreateO tta = new TTAFileCreateO(n);
        tta.setDatas(order, time, language, new int[n], text, files);
        File ttaFile = new File(dir, user + name + ".tta");
        tta.startWrite(ttaFile);
        UserOwnStory story = new UserOwnStory();
        story.setAuthor(user);
        story.setFileName(name);
        story.setStoryName(name);
        story.setIntro(name + "的录音");
        story.setTag("|友谊:24|");
        story.setType("|3-6岁:4|");
        story.setRecording(ttaFile.getPath());
        story.setServerType("MYSR");
        story.setCreateTime(System.currentTimeMillis());
        story.setChangeTime(System.currentTimeMillis());
        DBManager db = new DBManager(context, DBHelper.getDBName(context));
        db.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, story);
        return (UserOwnStory) db.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{name},
                null, null, null).get(0);
    }

    public static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Presses and releases the Back key on the screen. */
    public static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
