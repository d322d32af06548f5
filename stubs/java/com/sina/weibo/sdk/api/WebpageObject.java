// Stand-in for the Weibo SDK's web-page part of a share message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        thumbData = ImageObject.toJpeg(bitmap);
    }
}
