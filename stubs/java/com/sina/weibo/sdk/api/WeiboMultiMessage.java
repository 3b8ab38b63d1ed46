// Stand-in for the Weibo Android SDK: a share message made of text and image parts.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
