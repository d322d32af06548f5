/*
 * Checks ServicesConfig.changeServicesUrl against the sysconfig string stored in the system-config
 * table. With nothing stored it returns an empty string. Once a row is inserted, text holding one
 * of the config's keys comes back with that key replaced by its value. Text holding no key returns
 * the whole stored config string.
 */
package com.fenromex.story.mobile.android.constant;

import com.fenromex.story.mobile.android.AppHarness;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableSystemConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** changeServicesUrl: a stored sysconfig key found in the text is replaced by its value. */
@RunWith(RobolectricTestRunner.class)
public class ServicesConfigTest {
    @Before
    public void freshProcess() throws Exception {
        AppHarness.freshProcess();
    }


    @Test
    public void storedConfigKeysRewriteFileUrisAndNameValues() {
        Context app = RuntimeEnvironment.getApplication();
        ServicesConfig services = new ServicesConfig();
        assertEquals("nothing stored yet", "", services.changeServicesUrl(app, "public://story/a.mp3"));

        String sysconfig = "AndroidMinVer=1&GuideNid=7&GuideRid=ab12&public://=sites/default/files/&private://=system/files/";
        TableSystemConfig row = new TableSystemConfig();
        row.setSysConfig(sysconfig);
        new DBManager(app, DBHelper.getDBName(app)).insertStoryInformation(TableSystemConfig.tableName, row);

        assertEquals("sites/default/files/story/a.mp3", services.changeServicesUrl(app, "public://story/a.mp3"));
        assertEquals("system/files/purchased/b.mp3", services.changeServicesUrl(app, "private://purchased/b.mp3"));
        // Text that is only the GUIDENID constant yields 7, the value stored after GuideNid=.
        assertEquals("7", services.changeServicesUrl(app, ServicesConfig.GUIDENID));
        assertEquals("ab12", services.changeServicesUrl(app, ServicesConfig.GUIDERID));
        assertEquals("no key in the text: the whole config", sysconfig, services.changeServicesUrl(app, "http://x/y.png"));
    }
}
