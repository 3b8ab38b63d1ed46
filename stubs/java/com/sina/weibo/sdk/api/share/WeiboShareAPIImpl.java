// Stand-in for the Weibo Android SDK: hands share requests to the Weibo app and reads its answers.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Sends shares as intents for the Weibo package, with app key, transaction, text and image path as
 * extras, and turns an answer intent holding errCode into a BaseResponse for the handler.
 */
class WeiboShareAPIImpl implements IWeiboShareAPI {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String ACTION_SHARE = "com.sina.weibo.action.SHARE";

    private final Context mContext;
    private final String mAppKey;

    WeiboShareAPIImpl(Context context, String appKey) {
        mContext = context;
        mAppKey = appKey;
    }

    @Override
    public boolean isWeiboAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", mAppKey);
        intent.putExtra("transaction", request.transaction);
        WeiboMultiMessage message = request.multiMessage;
        if (message != null && message.textObject != null) {
            intent.putExtra("text", message.textObject.text);
        }
        if (message != null && message.imageObject != null) {
            intent.putExtra("imagePath", message.imageObject.imagePath);
        }
        activity.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (intent == null || !intent.hasExtra("errCode")) {
            return false;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra("errCode", 0);
        response.errMsg = intent.getStringExtra("errMsg");
        handler.onResponse(response);
        return true;
    }
}
