// Stand-in for the Weibo Android SDK: sign-in through the installed Weibo app.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private static final int REQUEST_CODE = 4201;
    private static final String ACTION_AUTHORIZE = "com.sina.weibo.action.AUTHORIZE";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    /**
     * This always starts the Weibo app's activity and has no web sign-in fallback, unlike the
     * SDK's authorize, which signs in through a web page when the app can't be used.
     */
    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener listener = mListener;
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            mListener = null;
            String error = data != null ? data.getStringExtra("error") : null;
            if (error != null) {
                listener.onWeiboException(new WeiboException(error));
            } else {
                listener.onComplete(data != null ? data.getExtras() : null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mListener = null;
            listener.onCancel();
        }
    }
}
