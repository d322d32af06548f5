/*
 * One Robolectric test stores a baby record for the account before the main screen starts. It then
 * checks that the Recommend WebView loads the customised page built from the baby's sex and age.
 * The server's version of that page must list a boys' story and leave out a girls' story.
 */
package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The Recommend page is customised from the baby's sex and age band (the type list's tids). */
@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {

    @Test
    public void babyInfoTurnsRecommendationsIntoTheCustomisedPage() throws Exception {
        Intent intent = MainShell.login("test");
        BabyInformation baby = new BabyInformation();
        baby.setSex("f"); // the app's value for 男 (BabyInformationActivity)
        Calendar born = Calendar.getInstance();
        // Born five years ago puts the baby in the 3 to 6 age band, which maps to type2=4.
        born.add(Calendar.YEAR, -5);
        baby.setBrith(born.getTimeInMillis());
        // The record is inserted before the activity starts so the Recommend page is built from
        // it.
        new DBManager(RuntimeEnvironment.getApplication(), DBHelper.getDBName(RuntimeEnvironment.getApplication()))
                .insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, baby);

        MainActivity main = MainShell.start(intent).get();
        main.findViewById(R.id.btn_fragmentstory_recommend).performClick();
        WebView web = main.findViewById(R.id.web_recommend);
        String expected = MyConstant.COMPANY_SERVER + "customization?type1=1&type2=4"; // 男孩, 3-6岁 in the server's type list
        // The test polls because the customised URL may be loaded after the tab switch.
        MainShell.waitFor("the customised page", () -> expected.equals(shadowOf(web).getLastLoadedUrl()));

        // The page is fetched without a cookie to read what the server returns for that URL.
        String page = MainShell.fetch(expected, null)[1];
        assertTrue(page, page.contains("三只小猪"));
        assertFalse("a girls' story is left out", page.contains("小兔子乖乖"));
    }
}
