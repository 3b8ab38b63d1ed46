// Stand-in for the WeChat Android SDK: base of the requests handed to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
