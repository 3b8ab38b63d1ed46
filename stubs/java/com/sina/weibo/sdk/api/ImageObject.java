// Stand-in for the Weibo Android SDK: the image of a share message, as a file path.
package com.sina.weibo.sdk.api;

public class ImageObject {

    public String imagePath;
}
