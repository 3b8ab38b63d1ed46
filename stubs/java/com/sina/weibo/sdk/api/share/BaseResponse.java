// Stand-in for the Weibo Android SDK: the answer of the Weibo app to a share request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
    public String errMsg;
}
