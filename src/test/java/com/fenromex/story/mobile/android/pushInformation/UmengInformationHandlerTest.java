package com.fenromex.story.mobile.android.pushInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push arrives; notices are stored with the red dot, a publish result updates the user's story. */
@RunWith(RobolectricTestRunner.class)
public class UmengInformationHandlerTest {

    /** A pushed notification as the SDK parses it: title and text in the body, the custom fields in extra. */
    static UMessage message(String title, String text, String... extra) throws Exception {
        JSONObject fields = new JSONObject();
        for (int i = 0; i < extra.length; i += 2) {
            fields.put(extra[i], extra[i + 1]);
        }
        JSONObject body = new JSONObject().put("title", title).put("text", text).put("ticker", title).put("after_open", "go_app");
        return new UMessage(new JSONObject().put("msg_id", "m" + System.nanoTime()).put("display_type", "notification")
                .put("body", body).put("extra", fields));
    }

    /** Delivers the message to the handler the app's start gave the push SDK. */
    static void push(UMessage msg) {
        UHandler handler = PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler();
        assertTrue("MyApplication.umengSet set no message handler", handler instanceof UmengInformationHandler);
        handler.handleMessage(RuntimeEnvironment.getApplication(), msg);
    }

    private static UserOwnStory own(String name, String url) {
        UserOwnStory story = new UserOwnStory();
        story.setAuthor("vip");
        story.setStoryName(name);
        story.setUrl(url);
        story.setState("审核中");
        return story;
    }

    private static UserOwnStory ownRow(DBManager db, String url) {
        List<Object> rows = db.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_url = ?", new String[]{url}, null, null, null);
        assertEquals(1, rows.size());
        return (UserOwnStory) rows.get(0);
    }

    @Test
    public void noticesAreStoredWithTheRedDotAndPublishResultsUpdateMyStories() throws Exception {
        MainActivity main = MyTabSteps.signIn("vip", "123456");
        DBManager db = new DBManager(main, DBHelper.getDBName(main));
        TextView my = main.findViewById(R.id.btn_mainactivity_my);
        assertEquals(R.drawable.btn_my_false, shadowOf(my.getCompoundDrawables()[1]).getCreatedFromResId());

        push(message("晚安故事", "今晚听小王子", "type", "文本"));
        push(message("活动", "看看新活动", "type", "链接", "data", MyConstant.COMPANY_SERVER + "membership-list"));
        push(message("推荐", "为你推荐的故事", "type", "数据", "data", MyConstant.COMPANY_SERVER + "mstory-list/x/1"));
        push(message("别的", "未知类型", "type", "other"));
        push(message("无类型", "没有 type"));
        MyTabSteps.waitFor(() -> false, 200);

        List<Object> notices = db.query(TablePushInformation.tableName, null, null, null, null, null, null);
        assertEquals("only the three notice types are stored", 3, notices.size());
        String[] types = {"文本", "链接", "数据"};
        for (int i = 0; i < 3; i++) {
            TablePushInformation n = (TablePushInformation) notices.get(i);
            assertEquals(types[i], n.getNoticeType());
            assertEquals("new", n.getNoticeState());
        }
        assertEquals("今晚听小王子", ((TablePushInformation) notices.get(0)).getNoticeText());
        assertEquals(MyConstant.COMPANY_SERVER + "mstory-list/x/1", ((TablePushInformation) notices.get(2)).getNoticeData());
        assertEquals(R.drawable.btn_my_true, shadowOf(my.getCompoundDrawables()[1]).getCreatedFromResId());

        // A recorded story keeps the node_data url its publisher stores; a written one keeps the node uri the server gave.
        String recorded = MyConstant.COMPANY_SERVER + "ss/node_data/5";
        String written = MyConstant.COMPANY_SERVER + "ss/node/6";
        db.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, own("录的故事", recorded));
        db.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, own("写的故事", written));
        push(message("发布结果", "未通过", "type", "publ", "code", "1", "nid", "5", "rid", "r5", "reason", "声音太小"));
        push(message("发布结果", "通过", "type", "publ", "code", "0", "nid", "6", "rid", "r6"));
        push(message("发布结果", "别人的", "type", "publ", "code", "0", "nid", "99", "rid", "r99"));
        assertEquals("发布失败", ownRow(db, recorded).getState());
        assertEquals("声音太小", ownRow(db, recorded).getReason());
        assertEquals("发布成功", ownRow(db, written).getState());
        assertEquals("", ownRow(db, written).getReason());
        assertEquals("a publish result is no notice", 3, db.query(TablePushInformation.tableName, null, null, null, null, null, null).size());
    }
}
