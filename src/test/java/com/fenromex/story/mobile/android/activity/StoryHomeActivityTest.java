/*
 * Takes an author profile, a sprofile node on the harness server, through its life from the create
 * tab. The form gets a name, motto, intro, service choices and a photo, then agreeAndSubmit ticks
 * the agreement and submits. After that, the story-home button follows the node's moderation
 * state. It shows a wait notice during review, the refusal and an edit form when the node is sent
 * back to draft, and the profile manager once published. The other tests cover the name-taken
 * notice, the agreement and service checks, guests, and resubmitting under a new name.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.Map;

/** The author profile (sprofile) is created with its photo, waits for review, is edited after a refusal, and once published opens its manager. */
@RunWith(RobolectricTestRunner.class)
public class StoryHomeActivityTest {
    /**
     * The uploaded photo's bytes are compared against this picture.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void createReviewEditAndPublishTheProfile() throws Exception {
        // A new account per test means no profile exists yet, so the story-home button opens an
        // empty form.
        String user = MyTabSteps.newAccount("sp");
        Activity main = CreateFlow.signIn(user, "123456");
        CreateFlow.openCreate(main);
        // no profile yet: the story-home button opens the form
        Activity home = openAfterReply(main, R.id.story_home);
        assertEquals(StoryHomeActivity.class, home.getClass());
        String name = "故事家" + user;
        CreateFlow.type(home, R.id.et_name, name);
        CreateFlow.type(home, R.id.et_motto, "天天讲故事");
        CreateFlow.type(home, R.id.intro_et, "给孩子们讲故事。");
        CreateFlow.chooseTypes(home, R.id.service, 0, 2);
        CreateFlow.pickPicture(home, R.id.icon, "me.png");
        agreeAndSubmit(home);
        // The node and its photo upload finish asynchronously, so waiting for field_sp_photo
        // covers both.
        CreateFlow.until("the profile and its photo", () -> CreateFlow.item(CreateFlow.newNode("sprofile", name), "field_sp_photo") != null);
        Map<String, Object> node = CreateFlow.newNode("sprofile", name);
        int nid = Integer.parseInt((String) node.get("nid"));
        assertEquals("给孩子们讲故事。", CreateFlow.item(node, "body").get("value"));
        assertEquals("天天讲故事", CreateFlow.item(node, "field_sp_motto").get("value"));
        assertEquals(AppHarness.server().user(user).get("uid"), CreateFlow.item(node, "field_sp_user").get("target_id"));
        // Service choices 0 and 2 are stored as these two term ids.
        assertEquals("[41, 43]", tids(node, "field_sp_service"));
        assertArrayEquals(PNG, CreateFlow.file(node, "field_sp_photo"));
        // OK on the success dialog closes the form.
        CreateFlow.dialogButton("确定");
        assertTrue(home.isFinishing());

        // waiting for review: the button only says so
        main.findViewById(R.id.story_home).performClick();
        CreateFlow.until("the waiting notice", () -> MainShell.dialogWith(main.getString(R.string.story_home_wait_review)) != null);
        MainShell.click(MainShell.dialogWith(main.getString(R.string.story_home_wait_review)), "确定");
        // While the profile is under review, a 200 ms wait starts no screen.
        assertEquals(null, AppHarness.nextStarted(200));

        // refused with a message: it is shown, and OK opens the form on the saved profile to edit it
        AppHarness.server().moderate(nid, "draft", "请换一个头像");
        main.findViewById(R.id.story_home).performClick();
        CreateFlow.until("the refusal", () -> MainShell.dialogWith("请换一个头像") != null);
        MainShell.click(MainShell.dialogWith("请换一个头像"), "确定");
        Intent edit = AppHarness.nextStarted(3000);
        // The extra's default is true here, so reading false proves the form opens for editing.
        assertFalse(edit.getBooleanExtra("create", true));
        Activity form = AppHarness.launch(edit);
        // The form fills in the saved profile asynchronously, so the test waits until the name
        // field holds it.
        CreateFlow.until("the saved profile", () -> name.equals(((EditText) form.findViewById(R.id.et_name)).getText().toString()));
        assertEquals("天天讲故事", ((EditText) form.findViewById(R.id.et_motto)).getText().toString());
        CreateFlow.type(form, R.id.et_motto, "每晚一个故事");
        CreateFlow.pickPicture(form, R.id.icon, "me2.png");
        agreeAndSubmit(form);
        CreateFlow.until("the edit", () -> "每晚一个故事".equals(CreateFlow.item(AppHarness.server().nodes().get(nid), "field_sp_motto").get("value"))
                && MainShell.dialogWith(form.getString(R.string.story_home_submit_change)) != null);
        // The edit updates the same node with a PUT to its node_data path, and the count of one
        // node with this name below confirms no second node was made.
        assertEquals("PUT", AppHarness.server().lastRequest("ss/node_data/" + nid + "/").get("method"));
        CreateFlow.until("the new photo", () -> "me2.png".equals(CreateFlow.item(AppHarness.server().nodes().get(nid), "field_sp_photo").get("filename")));
        assertEquals("the services kept (in the order the form loaded them)", "[43, 41]", tids(AppHarness.server().nodes().get(nid), "field_sp_service"));
        assertEquals(1, AppHarness.server().nodes().values().stream().filter(n -> name.equals(n.get("title"))).count());

        // published: the button opens the profile's manager, and the app keeps the profile's ids
        AppHarness.server().moderate(nid, "published", "");
        main.findViewById(R.id.story_home).performClick();
        Intent manager = AppHarness.nextStarted(10000);
        assertEquals(SprofileManagerActivity.class.getName(), manager.getComponent().getClassName());
        // The first baby-information row keeps the profile's state, 1 once published, and its nid.
        BabyInformation saved = (BabyInformation) MainShell.rows(main, DBHelper.DB_USER_BABY_INFORMATION, null).get(0);
        assertEquals(1, saved.getSprofileState());
        assertEquals(nid, saved.getSprofileNid());
        Activity screen = AppHarness.launch(manager);
        // The manager shows the name and the intro joined by " | ".
        CreateFlow.until("the profile on the manager", () -> AppHarness.describe(screen).contains(name + " | 给孩子们讲故事。"));
    }

    @Test
    public void takenNameMissingChoicesAndGuestsAreRefused() throws Exception {
        Activity main = CreateFlow.signIn(MyTabSteps.newAccount("sq"), "123456");
        CreateFlow.openCreate(main);
        Activity home = openAfterReply(main, R.id.story_home);
        // the seeded author's name: leaving the name field checks it
        CreateFlow.type(home, R.id.et_name, "故事大王");
        // Focusing the name field and then the motto field makes the name lose focus, which starts
        // the taken-name check.
        home.findViewById(R.id.et_name).requestFocus();
        home.findViewById(R.id.et_motto).requestFocus();
        String taken = home.getString(R.string.story_home_wait_had_name);
        CreateFlow.until("the name-taken notice", () -> MainShell.dialogWith(taken) != null);
        MainShell.click(MainShell.dialogWith(taken), "确定");

        // Submitting without ticking the agreement only shows a toast. agreeAndSubmit then ticks
        // it and is stopped by the missing service choice.
        home.findViewById(R.id.btn_comment_activity).performClick();
        CreateFlow.idle();
        assertEquals("请查看并同意协议内容", ShadowToast.getTextOfLatestToast());
        agreeAndSubmit(home);
        assertEquals("请选择服务类型", ShadowToast.getTextOfLatestToast());
        CreateFlow.chooseTypes(home, R.id.service, 1);
        CreateFlow.idle();
        // With a service chosen, submitting checks the name again and shows the same notice. No
        // second node titled with this name appears, and the form stays open.
        home.findViewById(R.id.btn_comment_activity).performClick();
        CreateFlow.until("the name-taken notice on submit", () -> MainShell.dialogWith(taken) != null);
        assertEquals(1, AppHarness.server().nodes().values().stream().filter(n -> "故事大王".equals(n.get("title"))).count());
        assertFalse(home.isFinishing());

        // a guest is sent to register first
        Activity guest = CreateFlow.tryAsGuest();
        CreateFlow.openCreate(guest);
        // CreateFlow.click returns the intent the tap started, which for a guest is the
        // registration screen.
        Intent register = CreateFlow.click(guest, R.id.story_home);
        assertEquals(RegisterAcitivity.class.getName(), register.getComponent().getClassName());
    }

    @Test
    public void aTakenNameCanBeChangedAndSentAgain() throws Exception {
        String user = MyTabSteps.newAccount("sr");
        Activity main = CreateFlow.signIn(user, "123456");
        CreateFlow.openCreate(main);
        Activity home = openAfterReply(main, R.id.story_home);
        CreateFlow.type(home, R.id.et_name, "故事大王");
        CreateFlow.chooseTypes(home, R.id.service, 1);
        // The taken name is submitted once and refused. The name is then changed in the same form,
        // and submitting again creates the profile under the new name.
        agreeAndSubmit(home);
        String taken = home.getString(R.string.story_home_wait_had_name);
        CreateFlow.until("the name-taken notice", () -> MainShell.dialogWith(taken) != null);
        MainShell.click(MainShell.dialogWith(taken), "确定");

        String name = "故事家" + user;
        CreateFlow.type(home, R.id.et_name, name);
        SignedInUser.tap(home.findViewById(R.id.btn_comment_activity));
        CreateFlow.until("the profile under the new name", () -> CreateFlow.newNode("sprofile", name) != null);
    }

    /** Clicks a button whose screen opens once the server answers, and launches that screen. */
    static Activity openAfterReply(Activity from, int id) throws Exception {
        // Up to 10 s is allowed for the screen to start. A null intent fails with "no screen
        // opened", and otherwise the started screen is launched and returned.
        from.findViewById(id).performClick();
        Intent next = AppHarness.nextStarted(10000);
        assertNotNull("no screen opened", next);
        return AppHarness.launch(next);
    }

    /** Ticks the agreement, then submits (a tap each, as the buttons take one tap at a time). */
    static void agreeAndSubmit(Activity form) {
        form.findViewById(R.id.user_agreement).performClick();
        // idle runs the pending main-looper work between the taps, so the second tap sees the
        // agreement already ticked.
        CreateFlow.idle();
        form.findViewById(R.id.btn_comment_activity).performClick();
        CreateFlow.idle();
    }

    /**
     * Joins the tid of each item in the field's und list, giving for example [41, 43]. An empty
     * list gives [].
     */
    private static String tids(Map<String, Object> node, String field) {
        StringBuilder b = new StringBuilder();
        for (Object item : (java.util.List<?>) ((Map<?, ?>) node.get(field)).get("und")) {
            b.append(b.length() == 0 ? "" : ", ").append(((Map<?, ?>) item).get("tid"));
        }
        return "[" + b + "]";
    }
}
