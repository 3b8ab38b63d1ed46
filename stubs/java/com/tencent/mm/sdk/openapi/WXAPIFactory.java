// Stand-in for the WeChat Android SDK: gives the IWXAPI bound to a context and app id.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here, unlike the SDK, which then checks the WeChat app's
        // signature.
        return new WXApiImpl(context, appId);
    }
}
