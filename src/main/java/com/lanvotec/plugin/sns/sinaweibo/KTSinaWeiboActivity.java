/*
 * Bridges the plugin and the Sina Weibo SDK: the intent's "type" extra selects either SSO login or
 * sharing. For login, the SDK's authorization result becomes a KTSNSAccount, which is saved and
 * then reported through the static KTPluginSinaWeibo.sSSOCallback. For sharing, the intent's text
 * and image extras are wrapped into a multi-message request. The SDK's answer comes back through
 * onNewIntent, or through the recreated intent, and reaches onResponse, which reports to
 * KTPluginSinaWeibo.sShareCallback. Both callbacks are static state shared with KTPluginSinaWeibo
 * and are set to null after most dispatched results.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.utils.Utility;

public class KTSinaWeiboActivity extends Activity implements
        IWeiboHandler.Response {

    private final static String TAG = "";

    private IWeiboShareAPI mWeiboShareAPI = null;
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;
    private AuthInfo mWeiboAuth;
    private String mAppKey = null;

    private String mTitle = null;
    private String mContent = null;
    private String mImage = null;
    private String mTargetUrl = null;

    /**
     * Compared against KTPluginSinaWeibo.KEY_SINASSO and KEY_SINASHARE in onCreate to pick the
     * flow; for any other value neither branch runs.
     */
    private int mType = 0;

    /**
     * Width and height bounds passed to BitmapUtil.optimizeBitmap for the web page thumbnail.
     */
    private static final int THUMB_SIZE = 128;
    /**
     * Maximum number of characters kept in the shared text; see getTextObj.
     */
    public static final int CHARACTER_LIMIT = 140;

    /** 标记微博消息请求是否已发送 */
    private boolean hasSendWeiboRequest = false;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        // Bundle.getInt returns 0 when the "type" extra is absent.
        mType = bundle.getInt("type");

        if (mType == KTPluginSinaWeibo.KEY_SINASSO) {
            // sso_login;
            mWeiboAuth = new AuthInfo(this, bundle.getString("appKey"),
                    bundle.getString("url"), bundle.getString("scope"));
            // Kept in a field because onActivityResult must forward the SSO result to this
            // handler, which then calls the listener below.
            mSsoHandler = new SsoHandler(KTSinaWeiboActivity.this, mWeiboAuth);
            mSsoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    Context context = KTSinaWeiboActivity.this;
                    if (mAccessToken != null) {
                        String uid = mAccessToken.getUid();
                        String accessToken = mAccessToken.getToken();
                        // This is the token's expiry time, later stored on the account as a
                        // decimal string.
                        long expiresIn = mAccessToken.getExpiresTime();
                        // The uid is checked before the token. Each failed check dispatches error
                        // 11006 with a localized message and clears the callback so it is not
                        // reused.
                        if (TextUtils.isEmpty(uid)) {
                            String eString = context
                                    .getString(R.string.lanvotec_sinaweibo_error_request_no_uid);
                            KTLog.e(TAG, eString);
                            KTPluginExecutor.dispatchExecutionFailure(
                                    KTPluginSinaWeibo.sSSOCallback,
                                    new KTPluginError(
                                            11006,
                                            eString, "", "",
                                            KTSinaWeiboActivity.this));
                            KTPluginSinaWeibo.sSSOCallback = null;
                        } else if (TextUtils.isEmpty(accessToken)) {
                            String eString = context
                                    .getString(R.string.lanvotec_sinaweibo_error_request_no_token);
                            KTPluginExecutor.dispatchExecutionFailure(
                                    KTPluginSinaWeibo.sSSOCallback,
                                    new KTPluginError(
                                            11006,
                                            eString, "", "",
                                            KTSinaWeiboActivity.this));
                            KTPluginSinaWeibo.sSSOCallback = null;
                        } else {
                            KTSNSAccount account = new KTSNSAccount();
                            account.setUserId(uid);
                            account.setAccessToken(accessToken);
                            // The same snsId is set on the account and passed to saveAccount.
                            String snsId = KTPluginSinaWeibo
                                    .loadName(context);
                            account.setSnsId(snsId);
                            account.setTokenExitTime(String
                                    .valueOf(expiresIn));
                            // The account is persisted before success is dispatched to the
                            // callback.
                            KTSNSUtils.saveAccount(context, account, snsId);

                            KTPluginExecutor.dispatchExecutionSuccess(
                                    KTPluginSinaWeibo.sSSOCallback, account);
                            KTPluginSinaWeibo.sSSOCallback = null;
                        }
                    } else {
                        String eString = context
                                .getString(R.string.lanvotec_sinaweibo_error_request_no_token);
                        KTPluginExecutor.dispatchExecutionFailure(
                                KTPluginSinaWeibo.sSSOCallback,
                                new KTPluginError(
                                        11006,
                                        eString, "", "",
                                        KTSinaWeiboActivity.this));
                        KTPluginSinaWeibo.sSSOCallback = null;
                    }
                    // Runs after every branch of onComplete, so the activity closes whatever the
                    // token check decided.
                    finish();
                }

                @Override
                public void onCancel() {
                    KTLog.d(TAG, "auth canceled");
                    // Cancellation is reported with code 11005 and empty message fields.
                    KTPluginExecutor.dispatchExecutionFailure(
                            KTPluginSinaWeibo.sSSOCallback,
                            new KTPluginError(11005,
                                    "", "", "", ""));
                    finish();
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    KTLog.e(TAG, "Auth exception : " + e.getMessage());
                    String message = e.getMessage();
                    // The exception message fills both message fields of the error, and the
                    // exception itself is attached.
                    KTPluginExecutor.dispatchExecutionFailure(
                            KTPluginSinaWeibo.sSSOCallback,
                            new KTPluginError(11006,
                                    message, message, "", e));
                    finish();
                }

            });
        } else if (mType == KTPluginSinaWeibo.KEY_SINASHARE) {
            // share

            mAppKey = bundle.getString("appKey");
            mContent = bundle.getString("content");
            mTitle = bundle.getString("title");
            mImage = bundle.getString("image");
            mTargetUrl = bundle.getString("targe_url");

            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(KTSinaWeiboActivity.this,
                    mAppKey);

            // On recreation the original intent may already carry the share response, so it is
            // handled straight away, and the request, sent by the first instance, is not sent again.
            if (saveInstance != null) {
                // Lets the SDK deliver any share response carried by the recreated intent to
                // onResponse.
                mWeiboShareAPI.handleWeiboResponse(getIntent(),
                        KTSinaWeiboActivity.this);
            }

            try {
                // The request is sent only on a fresh start and only when the Weibo app is
                // installed. registerApp is called before sendMultiMessage issues the request.
                if (saveInstance == null && mWeiboShareAPI.isWeiboAppInstalled()) {
                    mWeiboShareAPI.registerApp();
                    sendMultiMessage();
                }
            } catch (WeiboShareException e) {
                e.printStackTrace();
                // A WeiboShareException is reported as 11006, the share callback is cleared, and
                // the activity closes.
                KTPluginExecutor.dispatchExecutionFailure(
                        KTPluginSinaWeibo.sShareCallback,
                        new KTPluginError(11006, e.getMessage(), e.getMessage(), "", e));
                KTPluginSinaWeibo.sShareCallback = null;
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // Without this forwarding the SSO listener would never receive the authorization
            // result.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // Once a share request has been sent, the next activity result closes this activity. The
        // flag is reset first so this happens only once.
        if (hasSendWeiboRequest) {
            hasSendWeiboRequest = false;
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleWeiboResponse parses the returned intent and calls onResponse on this activity.
        mWeiboShareAPI.handleWeiboResponse(intent, KTSinaWeiboActivity.this);
    }

    /**
     * Builds the message from the fields read in onCreate and hands it to the SDK. The response
     * arrives asynchronously rather than from this call.
     */
    private void sendMultiMessage() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息

        // A text object is added only when the content is non-empty, even if a target URL is
        // present.
        if (!TextUtils.isEmpty(mContent)) {
            weiboMessage.textObject = getTextObj();
        }

        // An image object is added only when an image path was supplied.
        if (!TextUtils.isEmpty(mImage)) {
            weiboMessage.imageObject = getImageObj();
        }

        if (!TextUtils.isEmpty(mTargetUrl)) {
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(KTSinaWeiboActivity.this, request);

        // Read by onActivityResult to close the activity after the share round trip.
        hasSendWeiboRequest = true;
    }

    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        String text = "";
        if (TextUtils.isEmpty(mTargetUrl)) {
            text = mContent;
        } else {
            text = mTargetUrl + " " + mContent;
        }
        // The count never exceeds text.length(), so the substring bounds are valid. For example, a
        // 20-character URL, one space and 150 characters of content give 171 characters, which are
        // cut to the first 140.
        if (checkCharSize(text) >= CHARACTER_LIMIT)
            text = text.substring(0, CHARACTER_LIMIT);
        textObject.text = text;
        return textObject;
    }

    /***
     * 统计内容中非零字符的个数
     */
    private int checkCharSize(String content) {
        int len = 0;
        for (int index = 0; index < content.length(); index++) {
            if (content.charAt(index) > 0) {
                len += 1;
            }
        }
        return len;
    }

    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // Only the file path is passed; the image is not loaded here.
        imageObject.imagePath = mImage;
        return imageObject;
    }

    /**
     * Builds a web page object from the title, content and target URL, with a freshly generated
     * GUID as its identifier.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.title = mTitle;
        mediaObject.description = mContent;
        mediaObject.identify = Utility.generateGUID();

        // The thumbnail is decoded from the image path within THUMB_SIZE x THUMB_SIZE bounds, and
        // only when a path is set.
        if (!TextUtils.isEmpty(mImage)) {
            Bitmap bitmap = BitmapUtil.optimizeBitmap(mImage, THUMB_SIZE,
                    THUMB_SIZE);
            mediaObject.setThumbImage(bitmap); // 设置缩略图。
        }
        mediaObject.actionUrl = mTargetUrl;
        mediaObject.defaultText = "";
        return mediaObject;
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Code 0 reports success with a null result, 1 reports 11005 "User Cancelled", and 2
        // reports 11006 with the SDK's errMsg. Each of these closes the activity and clears the
        // share callback; other codes dispatch nothing.
        switch (baseResp.errCode) {
        case 0:
            KTPluginExecutor.dispatchExecutionSuccess(
                    KTPluginSinaWeibo.sShareCallback, null);
            finish();
            KTPluginSinaWeibo.sShareCallback = null;
            break;
        case 1:
            KTPluginError error = new KTPluginError(
                    11005, "User Cancelled",
                    "", "", null);
            KTPluginExecutor.dispatchExecutionFailure(
                    KTPluginSinaWeibo.sShareCallback, error);
            finish();
            KTPluginSinaWeibo.sShareCallback = null;
            break;
        case 2:
            String message = baseResp.errMsg;
            KTLog.e(TAG, "Post status to sinaweibo failed,Reason:"
                    + message);
            KTPluginError error2 = new KTPluginError(
                    11006, message, message, "", null);
            KTPluginExecutor.dispatchExecutionFailure(
                    KTPluginSinaWeibo.sShareCallback, error2);
            finish();
            KTPluginSinaWeibo.sShareCallback= null;
            break;
        }
    }
}
