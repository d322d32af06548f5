/*
 * Builds a local .mp3 file name from the last path segment of a URL.
 */
package com.fenromex.story.mobile.android.biz;

import android.support.annotation.NonNull;

public class DownLoadUtil {

    @NonNull
    public  String getName(String storyUrl) {
        // Examples: "a/b/tale" gives "tale.mp3", and "a/b/" gives a timestamp name. "x.mp3.part"
        // stays as it is, because the code only checks that ".mp3" appears somewhere in the name.
        // A null URL throws.
        String fileName=storyUrl.substring(storyUrl.lastIndexOf("/") + 1, storyUrl.length());
        if (fileName== null) {
            fileName = System.currentTimeMillis() + ".mp3";
        } else {
            if (fileName.equals("")) {
                fileName= System.currentTimeMillis() + ".mp3";
            }
            if (!fileName.contains(".mp3")) {
                fileName = fileName + ".mp3";
            }
        }
        return fileName;
    }

}
