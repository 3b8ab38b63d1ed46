// Stand-in for the Weibo Android SDK: a web page of a share message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {

    public String title;
    public String description;
    public String identify;
    public String actionUrl;
    public String defaultText;

    private Bitmap mThumbImage;

    public void setThumbImage(Bitmap bitmap) {
        mThumbImage = bitmap;
    }
}
