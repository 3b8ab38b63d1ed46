/*
 * Receives WeChat SDK callbacks for the plugin. On creation, or on a new intent, the activity
 * passes the intent to an IWXAPI made with the WEIXIN_APPID meta-data, and handleIntent then calls
 * onReq or onResp. onResp forwards the response to the static listener and closes the activity.
 */
package com.lanvotec.plugin.sns.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.util.SysUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The activity that the WeChat app answers to. The host app's <package>.wxapi.WXEntryActivity
 * extends it; each answer goes to mListener, then the activity finishes.
 */
public class KTWeiXinRequest extends Activity implements IWXAPIEventHandler {

    /**
     * Static, so one listener serves every instance; it must be set before the answer arrives, or
     * the answer is dropped.
     */
    public static KTWeiXinRequestListener mListener;

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, SysUtils.getMetaData(this, "WEIXIN_APPID"), false);
        mApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the latest answer, not the one the
        // activity was created with.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (mListener != null) {
            mListener.onWeiXinRequestListener(resp);
        }
        // Finishes even when there is no listener, so the activity never stays open after an
        // answer.
        finish();
    }
}
