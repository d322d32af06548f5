/*
 * Returns the stored story object from getResult, whatever URL type and response text are passed
 * in. A null urlType throws NullPointerException.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.entity.StoryInformation;

public class AnalyticalFromNet {

    private StoryInformation storyInformation;

    public Object getResult(String urlType, String resultFromNet) {

        if (urlType.equals("") ) {

        } else if (!urlType.equals("")) {


        }
        return storyInformation;
    }


}
