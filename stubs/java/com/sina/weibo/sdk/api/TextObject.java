// Stand-in for the Weibo Android SDK: the text of a share message.
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
