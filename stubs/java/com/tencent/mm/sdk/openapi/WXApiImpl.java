// Stand-in for the WeChat Android SDK: hands requests to the WeChat app (com.tencent.mm)
// and reads its answers back from the intent it starts.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

class WXApiImpl implements IWXAPI {

    static final String WX_PACKAGE = "com.tencent.mm";
    static final String ACTION_SEND_REQ = "com.tencent.mm.action.SEND_REQ";

    private final Context mContext;
    private String mAppId;

    WXApiImpl(Context context, String appId) {
        mContext = context.getApplicationContext();
        mAppId = appId;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // Only checks that the app is installed, unlike the SDK, which also requires the installed
        // WeChat to support a minimum API level.
        return isWXAppInstalled();
    }

    @Override
    public boolean registerApp(String appId) {
        // Only stores the id and always succeeds, unlike the SDK, which also registers the app
        // with the installed WeChat.
        mAppId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Only a null request is refused here, while the SDK also returns false when the request's
        // checkArgs fails, so requests with missing fields still go out.
        if (req == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_SEND_REQ).setPackage(WX_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appId", mAppId);
        intent.putExtra("transaction", req.transaction);
        if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            intent.putExtra("reqType", "auth");
            intent.putExtra("scope", auth.scope);
            intent.putExtra("state", auth.state);
        } else {
            intent.putExtra("reqType", "message");
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                intent.putExtra("scene", send.scene);
                putMessage(intent, send.message);
            }
        }
        mContext.startActivity(intent);
        return true;
    }

    private static void putMessage(Intent intent, WXMediaMessage msg) {
        if (msg == null) {
            return;
        }
        intent.putExtra("title", msg.title);
        intent.putExtra("description", msg.description);
        intent.putExtra("thumbData", msg.thumbData);
        if (msg.mediaObject instanceof WXWebpageObject) {
            intent.putExtra("webpageUrl", ((WXWebpageObject) msg.mediaObject).webpageUrl);
        } else if (msg.mediaObject instanceof WXTextObject) {
            intent.putExtra("text", ((WXTextObject) msg.mediaObject).text);
        } else if (msg.mediaObject instanceof WXImageObject) {
            intent.putExtra("imagePath", ((WXImageObject) msg.mediaObject).imagePath);
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra("errCode")) {
            return false;
        }
        BaseResp resp;
        if ("auth".equals(intent.getStringExtra("respType"))) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra("code");
            auth.state = intent.getStringExtra("state");
            resp = auth;
        } else {
            resp = new BaseResp();
        }
        resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra("errStr");
        handler.onResp(resp);
        return true;
    }
}
