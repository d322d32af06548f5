/*
 * Placeholder whose handler method only writes a log line and never reads the map passed in.
 */
package com.fenromex.story.mobile.android.pushInformation;

import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.HashMap;

public class PushInformationHandler {

    public PushInformationHandler() {

    }

    public void handler(HashMap dataHashMap) {
        LogUtil.e("PushInformationHandler");
    }
}
