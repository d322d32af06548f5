/*
 * Drives the create-collection screen end to end under Robolectric. The server's StoriesMax is set
 * to 2 and two stories are downloaded. pickStories then walks from the create screen to the story
 * list to the picker, and carries the chosen rows back as parcelled results. The test checks
 * several things in turn: the published node's body and member nids, the local TableStories row,
 * an edit that updates the same node, and a publish that sends nothing once the day's count is 20.
 * StoriesMax is set back to 10 in finally, so it is restored even when an assertion fails.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.rows;
import static com.fenromex.story.mobile.android.StorySteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.fragment.StoriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Create a story collection of downloaded stories (at most sysconfig StoriesMax), publish it, edit and publish again. */
@RunWith(RobolectricTestRunner.class)
public class CreateStoriesActivityTest {

    /** Picks the stories, then one more, on the collection's story list (its add button opens the picker) and goes back with them. */
    static void pickStories(Activity create, String... titles) throws Exception {
        // This click must come first: SignedInUser.startedForResult reads the intent the create
        // screen has just started for a result.
        create.findViewById(R.id.btn_create_fragment_manager).performClick();
        Intent listIntent = SignedInUser.startedForResult(create);
        // The list screen is built from a parcelled copy, so it works on its own extras as it
        // would after a real screen change, not on objects the create screen still holds.
        Activity list = Robolectric.buildActivity(ListStoriesStory.class, parceled(listIntent)).setup().get();
        list.findViewById(R.id.x).performClick();
        // The list's x button starts the picker for a result, and this line reads that intent.
        Intent pickIntent = SignedInUser.startedForResult(list);
        Activity picker = Robolectric.buildActivity(TagOrTypeActivity.class, pickIntent).setup().get();
        ListView rows = picker.findViewById(R.id.dialog_listview);
        List<Integer> picked = new ArrayList<>();
        for (String title : titles) {
            // Every row whose item equals the title is clicked. A title that appears in two rows
            // is therefore picked twice, and each position is kept for the extra pick below.
            for (int p = 0; p < rows.getCount(); p++) {
                if (title.equals(rows.getItemAtPosition(p))) {
                    picked.add(p);
                    rows.performItemClick(null, p, p);
                }
            }
        }
        // Chooses a position not picked yet. With picked [0, 1] it gives 2, with [0] it gives 1,
        // and with [1] or [2] it gives 0. This extra click is the pick beyond StoriesMax that the
        // screen must refuse.
        int other = picked.contains(0) ? picked.contains(1) ? 2 : 1 : 0;
        rows.performItemClick(null, other, other);
        picker.findViewById(R.id.x).performClick();
        // Hands the picker's result to the list screen before the list's y button sends its own
        // result back.
        SignedInUser.returnResult(list, pickIntent, picker);
        list.findViewById(R.id.y).performClick();
        // The create screen gets the list's result code and a parcelled copy of its result intent.
        // This is how the picked stories reach its list view.
        shadowOf(create).receiveResult(listIntent, shadowOf(list).getResultCode(), parceled(shadowOf(list).getResultIntent()));
        CreateFlow.idle();
    }

    /** The intent as the system hands it to another screen: its extras are copies (parcelled), not the sender's objects. */
    public static Intent parceled(Intent intent) {
        // Writing and then reading through a Parcel copies every extra.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start; without it createFromParcel would read from the end of the
            // written data.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the Parcel goes back even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void createPublishThenEditACollectionCappedByStoriesMax() throws Exception {
        try {
            // A cap of 2 makes the third pick in pickStories the one that must be refused.
            AppHarness.server().setConfig("StoriesMax", "2");
            MainActivity main = StorySteps.newUser();
            for (String title : new String[]{"三只小猪", "狼来了"}) {
                tap(main, link("main", "[download]", title));
            }
            // The two downloads only need to be queued: the wait ends once at least two
            // storyInformation rows have a non-null download state.
            await("the stories were not queued", () -> rows("storyInformation", "story_downloaded_state is not null").size() >= 2);
            // The day's publish count starts at 0 so the publishes below go through. It is raised
            // to 20 at the end to show the refusal.
            CreateFlow.publishedToday(main, 0);

            // The My tab page is kept, because its stories list is used later to reopen the
            // collection for editing.
            StoriesFragment page = MyTabSteps.openMy(main, R.id.btn_fragmentmy_consult);
            Activity create = CreateFlow.open(main, R.id.create_stories);
            assertTrue(create instanceof CreateStoriesActivity);
            CreateFlow.type(create, R.id.et_create_fragment_story_title, "我的故事集");
            CreateFlow.type(create, R.id.et_create_fragment_story_content, "两个好听的故事。");
            // a third pick is refused: at most StoriesMax stories
            pickStories(create, "三只小猪", "狼来了");
            assertEquals("最多选择2项", ShadowToast.getTextOfLatestToast());
            // The create screen's list still holds exactly 2 stories after the refused third pick.
            assertEquals(2, ((ListView) create.findViewById(R.id.listview)).getAdapter().getCount());

            create.findViewById(R.id.btn_create_fragment_publish).performClick();
            // Publishing needs the confirm button of the dialog that the publish click shows.
            CreateFlow.dialogButton(create.getString(R.string.my_alert_dialog_sure));
            // Publishing is asynchronous, so the test polls the server until a stories node with
            // this title exists.
            CreateFlow.until("the collection was not published", () -> CreateFlow.newNode("stories", "我的故事集") != null);
            Map<String, Object> node = CreateFlow.newNode("stories", "我的故事集");
            assertEquals("两个好听的故事。", CreateFlow.item(node, "body").get("value"));
            // members returns sorted strings, so the order of the node's list does not affect this
            // comparison.
            assertEquals(java.util.Arrays.asList("2", "3"), members(node));
            // After a publish the share screen is started; nextStarted waits for it with a 5000 ms
            // limit.
            Intent share = AppHarness.nextStarted(5000);
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            TableStories saved = (TableStories) rows(TableStories.tableName, null).get(0);
            // The local row ties to the server node by nid, compared as strings, and by
            // field_content_rid below.
            assertEquals(node.get("nid"), String.valueOf(saved.getNid()));
            assertEquals(CreateFlow.item(node, "field_content_rid").get("value"), saved.getRid());

            // edit it from the list (the row's edit button) and publish again: the same node is updated
            ListView list = page.getView().findViewById(R.id.stories_list_view);
            // The play button on row 0 reopens the saved collection in the create screen for
            // editing.
            CreateFlow.rowButton(list, 0, R.id.fragment_planfavorite_list_play);
            Activity edit = AppHarness.launch(AppHarness.nextStarted(3000));
            // The edit screen reloads both member stories.
            assertEquals(2, ((ListView) edit.findViewById(R.id.listview)).getAdapter().getCount());
            CreateFlow.type(edit, R.id.et_create_fragment_story_content, "改过的介绍。");
            edit.findViewById(R.id.btn_create_fragment_publish).performClick();
            CreateFlow.dialogButton(edit.getString(R.string.my_alert_dialog_sure));
            // The wait ends only when the server node's body holds the new text.
            CreateFlow.until("the collection was not updated", () -> "改过的介绍。".equals(CreateFlow.item(CreateFlow.newNode("stories", "我的故事集"), "body").get("value")));
            // Same nid and still one local row: the edit updated the existing node rather than
            // creating a second one.
            assertEquals(node.get("nid"), CreateFlow.newNode("stories", "我的故事集").get("nid"));
            assertEquals(1, rows(TableStories.tableName, null).size());

            // the day's publishes used up (MaxUpload 20): publishing again sends nothing (the refusal is only logged)
            CreateFlow.publishedToday(main, 20);
            // The node_data request count before the refused publish; it must not grow.
            int sent = SignedInUser.requests("ss/node_data");
            CreateFlow.rowButton(list, 0, R.id.fragment_planfavorite_list_play);
            Activity again = AppHarness.launch(AppHarness.nextStarted(3000));
            again.findViewById(R.id.btn_create_fragment_publish).performClick();
            CreateFlow.dialogButton(again.getString(R.string.my_alert_dialog_sure));
            // The condition is never true, so this just lets 1000 ms pass, giving any request time
            // to arrive before the count is compared.
            MyTabSteps.waitFor(() -> false, 1000);
            assertEquals(sent, SignedInUser.requests("ss/node_data"));
        } finally {
            // Restored in finally so a failed assertion does not leave the cap at 2 for other
            // tests.
            AppHarness.server().setConfig("StoriesMax", "10");
        }
    }

    /** The nids a collection node lists. */
    @SuppressWarnings("unchecked")
    static List<String> members(Map<String, Object> node) {
        List<String> nids = new ArrayList<>();
        // field_stories.und is a list of maps, each with a target_id. A node without field_stories
        // makes the cast chain throw a NullPointerException.
        for (Map<String, Object> it : (List<Map<String, Object>>) ((Map<String, Object>) node.get("field_stories")).get("und")) {
            nids.add(String.valueOf(it.get("target_id")));
        }
        // The sort is by string, so "10" would come before "2".
        java.util.Collections.sort(nids);
        return nids;
    }
}
