/*
 * Exercises the baby-information screen reached from My › User. openFromUserPage() signs in, keeps
 * the User page in a field for the final label check, and launches the screen; the birthday and
 * grade dialogs are driven by walking each dialog's view tree with collect(). Results are read
 * back three ways: from the screen's text views, from the server by logging in again through
 * serverUser(), and from the user's baby table through babyRows(). The last test checks that
 * refused input sends no request and that a refused request stores nothing.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** My › User › baby information: sex, birthday and school year, saved to the server and the userInfo table. */
@RunWith(RobolectricTestRunner.class)
public class BabyInformationActivityTest {

    /**
     * Set by openFromUserPage, so a test can read the User page's baby label after saving.
     */
    private UserFragment userPage;

    private BabyInformationActivity openFromUserPage(String name) throws Exception {
        MainActivity main = MyTabSteps.signIn(name, "123456");
        userPage = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        userPage.getView().findViewById(R.id.rl_my_baby_fragment).performClick();
        // nextStarted waits up to 1000 ms for the intent the click started.
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(BabyInformationActivity.class.getName(), intent.getComponent().getClassName());
        return (BabyInformationActivity) AppHarness.launch(intent);
    }

    /**
     * Relies on the latest dialog holding three NumberPickers, taken in tree order as year, month
     * and day, and a button labelled 确定; if no such button is found, ok stays null and the final
     * click throws.
     */
    private static void pickBirthday(BabyInformationActivity baby, int year, int month, int day) {
        baby.findViewById(R.id.tv_data_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<NumberPicker> pickers = new ArrayList<>();
        Button ok = null;
        for (View v : views) {
            if (v instanceof NumberPicker) {
                pickers.add((NumberPicker) v);
            } else if (v instanceof Button && "确定".contentEquals(((Button) v).getText())) {
                ok = (Button) v;
            }
        }
        pickers.get(0).setValue(year);
        pickers.get(1).setValue(month);
        pickers.get(2).setValue(day);
        ok.performClick();
    }

    /**
     * Depth-first, each parent before its children, so views come out in layout order, which fixes
     * the picker order above.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(BabyInformationActivity baby, int id) {
        return ((TextView) baby.findViewById(id)).getText().toString();
    }

    /**
     * Opens the database named for the signed-in user, the one the app writes, and returns every
     * row of the baby table.
     */
    private static List<Object> babyRows(Context context) {
        return new DBManager(context, DBHelper.getDBName(context)).query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
    }

    /** The account as the server keeps it (its login reply). */
    private static JSONObject serverUser(String name) throws Exception {
        // Logging in again returns the account as the server now stores it, which is how the test
        // sees what the screen sent.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().url() + "ss/user/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // Every account in this class uses the password 123456, the same one openFromUserPage
            // signs in with.
            out.write(("{\"username\":\"" + name + "\",\"password\":\"123456\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user");
        }
    }

    private static String field(JSONObject user, String name) throws Exception {
        // Reads a field's first value along the path name → "und" → [0] → "value", as in
        // {"field_x":{"und":[{"value":"m"}]}}; an empty field is an array instead, so this throws
        // for it and the refusal test reads the array's length.
        return user.getJSONObject(name).getJSONArray("und").getJSONObject(0).getString("value");
    }

    @Test
    public void savesBabyToServerAndTable() throws Exception {
        String name = MyTabSteps.newAccount("baby");
        BabyInformationActivity baby = openFromUserPage(name);
        baby.findViewById(R.id.rb_baby_woman).performClick();
        // Birthday 2019-3-5 is shown without zero padding and gives school year 2025, which the
        // later checks expect on screen, on the server and in the table.
        pickBirthday(baby, 2019, 3, 5);
        assertEquals("2019-3-5", text(baby, R.id.tv_data_select));
        assertEquals("2025", text(baby, R.id.tv_niaji_select_data));

        baby.findViewById(R.id.btn_sure_baby_activity).performClick();
        // The screen closing is the test's sign that saving has finished; up to 20 s is allowed.
        assertTrue("the screen did not close after saving", MyTabSteps.waitFor(baby::isFinishing, 20000));

        JSONObject user = serverUser(name);
        assertEquals("m", field(user, "field_user_child1_sex"));
        // startsWith, because the stored value may carry more after the date.
        assertTrue(field(user, "field_user_child1_birth").startsWith("2019-3-5"));
        assertEquals("2025", field(user, "field_user_child1_school_year"));

        List<Object> rows = babyRows(baby);
        assertEquals(1, rows.size());
        BabyInformation row = (BabyInformation) rows.get(0);
        assertEquals("m", row.getSex());
        assertEquals(2025, row.getSchoolYear());
        // The table keeps the birthday as epoch milliseconds for local midnight, so it is compared
        // with the same date parsed in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2019-03-05").getTime(), row.getBrith());
        // The User page kept from openFromUserPage now labels the baby information as set.
        assertEquals("已设置", ((TextView) userPage.getView().findViewById(R.id.tv_user_fragement_baby_information)).getText().toString());
    }

    @Test
    public void gradePickerKeepsTheSchoolYearOfTheSameGrade() throws Exception {
        BabyInformationActivity baby = openFromUserPage(MyTabSteps.newAccount("baby"));
        pickBirthday(baby, 2019, 3, 5);
        // The grade label produced by the birthday is remembered so that the confirm step can be
        // checked against it.
        String grade = text(baby, R.id.tv_niaji_select);
        assertEquals("2025", text(baby, R.id.tv_niaji_select_data));

        // opened and cancelled: nothing changes
        baby.findViewById(R.id.tv_niaji_select).performClick();
        // Cancelling the dialog must leave the school year exactly as the birthday set it.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("2025", text(baby, R.id.tv_niaji_select_data));

        // the grade already shown is confirmed: the school year stays that grade's
        baby.findViewById(R.id.tv_niaji_select).performClick();
        List<View> views = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        // Each button labelled 确定 in the dialog is clicked, confirming the grade already selected.
        for (View v : views) {
            if (v instanceof Button && "确定".contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        assertEquals(grade, text(baby, R.id.tv_niaji_select));
        assertEquals("2025", text(baby, R.id.tv_niaji_select_data));
    }

    @Test
    public void refusesMissingYearFutureBirthdayAndServerError() throws Exception {
        String name = MyTabSteps.newAccount("baby");
        BabyInformationActivity baby = openFromUserPage(name);
        // The uid the app stored at sign-in forms the server path ss/user/{uid} that a save sends
        // to; "" is only the default when none is stored.
        String uid = baby.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("uid", "");

        // nothing chosen yet: the school year is empty and saving is refused
        baby.findViewById(R.id.btn_sure_baby_activity).performClick();
        assertEquals(baby.getString(R.string.baby_no_content), ShadowToast.getTextOfLatestToast());
        // No request on that path means the refusal happened in the app before anything was sent.
        assertNull(AppHarness.server().lastRequest("ss/user/" + uid));

        // a birthday in the future is refused and changes nothing
        String shown = text(baby, R.id.tv_data_select);
        // 1 January of next year is in the future on any day the test runs.
        pickBirthday(baby, Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1);
        assertEquals(baby.getString(R.string.baby_information_activity_input_time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, text(baby, R.id.tv_data_select));
        // The school year stays empty because no valid birthday has been accepted yet.
        assertEquals("", text(baby, R.id.tv_niaji_select_data));

        // the server refuses (the session has ended): nothing is stored and the screen stays open
        pickBirthday(baby, 2018, 10, 1);
        // 2018-10-01 also gives 2025, so the save is now allowed past the app's own checks.
        assertEquals("2025", text(baby, R.id.tv_niaji_select_data));
        // Replacing the stored session cookie makes the server refuse the next save; commit()
        // writes it at once, before the click.
        baby.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).edit().putString("Cookie", "SESSstale=none").commit();
        baby.findViewById(R.id.btn_sure_baby_activity).performClick();
        // The request reaching the server proves the save was sent, so the checks below test how
        // the refusal was handled.
        assertTrue(MyTabSteps.waitFor(() -> AppHarness.server().lastRequest("ss/user/" + uid) != null, 20000));
        // The condition never holds, so this only runs the app for 300 ms, giving the refused
        // reply time to be handled before the checks.
        MyTabSteps.waitFor(() -> false, 300);
        assertFalse(baby.isFinishing());
        assertTrue(babyRows(baby).isEmpty());
        // An empty field comes back as an empty array, which field() could not read.
        assertTrue(serverUser(name).getJSONArray("field_user_child1_sex").length() == 0);
        assertNotNull(baby.findViewById(R.id.btn_sure_baby_activity));
    }
}
