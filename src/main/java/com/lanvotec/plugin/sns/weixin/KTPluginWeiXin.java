/*
 * Connects WeChat to the shared SNS plugin layer: it shares a web page link, runs OAuth
 * authorization, refreshes tokens, looks up user info, and supplies names, icons and integration
 * checks. onCreate must run first, because it reads the app id and secret from manifest metadata,
 * records setting errors and creates mApi, which every later check and send uses. Shares and
 * authorization hand a request to the WeChat client and get their outcome later through the static
 * KTWeiXinRequest.mListener, which each operation replaces and which clears itself after one
 * response. Authorization then exchanges the returned code for tokens over HTTP and stores a
 * KTSNSAccount, which requestUserInfo later refreshes before fetching the profile.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KTPluginWeiXin extends KTPluginSnsBase {

    private static final String TAG = "KTPluginWeiXin";

    private static final String KEY_APPID = "WEIXIN_APPID";
    private static final String KEY_APPSECRET = "WEIXIN_APP_SECRET";
    /**
     * Upper bound for thumbnail data in bytes (32 KB); compressImage treats data as fitting only
     * when it is strictly smaller than this.
     */
    private static final int THUMB_MAX_BYTES = 32768;
    /**
     * Passed as both the target width and the target height to BitmapUtil.optimizeBitmap when
     * preparing thumbnails.
     */
    private static final int THUMB_SIZE = 128;
    /**
     * Setting errors found once in onCreate with no callback, so it may hold both the
     * missing-app-id error and the missing-entry-activity error; integrationError starts from a
     * copy of it.
     */
    private ArrayList<KTPluginError> mIntegrationErrors;
    /**
     * Built lazily by property on its first call and reused afterwards.
     */
    private HashMap<String, Object> mProps;

    /**
     * Key in the props map of integrationError for a String array of test app ids.
     */
    private static final String KEY_TESTKEYS = "testKeys";
    /**
     * Key for the Integer index into the test-key array; the entry at that index is compared with
     * the app id.
     */
    private static final String KEY_TESTKEYS_STARTINDEX = "testKeysStart";

    /**
     * Created in onCreate, then recreated and registered by regToWX on each postStatus;
     * availability checks and all sends go through it.
     */
    private IWXAPI mApi;
    /**
     * Static, so every instance shares it; the authorization listener sets it just before
     * doAuthorize reads it into the token request.
     */
    private static String sAuthCode = null;
    /**
     * Filled from manifest metadata by getWXMetadata; an empty value makes checkWeiXinSetting
     * report an error.
     */
    private String mAppId;
    private String mAppSecret;

    private ArrayList<KTSNSUser> mUsers;

    @Override
    public void onCreate(Context context) {
        // Metadata is read before the setting check and the API creation, because both depend on
        // mAppId.
        getWXMetadata(context);
        // A null callback means no failure is dispatched here, and the check collects every error
        // instead of stopping at the first.
        mIntegrationErrors = checkWeiXinSetting(context, null);
        mApi = WXAPIFactory.createWXAPI(context, mAppId, false);
    }

    /**
     * Returns true once the share request is handed to WeChat, not when the share succeeds; the
     * real outcome reaches callback through the listener below. Returns false after a failed
     * availability, url or text check; each of these dispatches a failure, except an availability
     * check that fails because context is null.
     */
    @Override
    public boolean postStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        KTLog.d(TAG, "KTPluginWeiXin.postStatus");

        if (!checkAvailability(context, params, callback)) {
            return false;
        }

        // All four values are cast to String, so params must carry strings under these keys;
        // "image" is read separately and may be a path, a Bitmap or a byte array.
        final String title = (String) params.get("title");
        final String content = (String) params.get("content");
        final String target = (String) params.get("target");
        final String url = (String) params.get("url");

        // A missing url fails before anything is sent, because the share is always a web page.
        if (TextUtils.isEmpty(url)) {
            String errorDescription = context.getString(R.string.lanvotec_weixin_error_description_check_url);
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_check_url);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_check_url);
            KTPluginError error = new KTPluginError(11002,
                    errorDescription, errorFailureReason, errorRecoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
            return false;
        }

        // Only one of title or content is needed; for the group target only content is used, and
        // it becomes the title.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            String errorDescription = context.getString(R.string.lanvotec_weixin_error_description_check_content);
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_check_content);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_check_content);
            KTPluginError error = new KTPluginError(11002,
                    errorDescription, errorFailureReason, errorRecoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
            return false;
        }

        // Recreates mApi and registers the app id with WeChat before each send.
        regToWX(context, mAppId);

        // 以网页形式分享到朋友圈/微信好友
        shareToWXByWebPage(context, title, content, url, target, params.get("image"), callback);
        // The listener lives in a static field, so a later postStatus or authorize replaces it and
        // only the most recent operation gets the WeChat response.
        KTWeiXinRequest.mListener = new KTWeiXinRequestListener() {

            @Override
            public void onWeiXinRequestListener(BaseResp resp) {
                // Each known error code maps to its own localized reason. User cancel uses code
                // 11005 with empty texts; the other errors use 11007 with the raw WeChat code
                // written into the description.
                switch (resp.errCode) {
                    // 分享成功
                    case BaseResp.ErrCode.ERR_OK:
                        KTLog.d(TAG, "success");
                        KTPluginExecutor.dispatchExecutionSuccess(callback, null);
                        break;
                    // 用户取消
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        KTLog.d(TAG, "action cancel");
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
                        break;
                    // 发送失败
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_send_failed);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= -3", errorFailureReason, "", context));
                        break;
                    // 授权失败
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        String errorFailureReason2 = context.getString(R.string.lanvotec_weixin_error_auth_denied);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= -4", errorFailureReason2, "", context));
                        break;
                    // 不支持错误
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        String errorFailureReason3 = context.getString(R.string.lanvotec_weixin_error_unsupport);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= -5", errorFailureReason3, "", context));
                        break;
                    // 一般错误
                    case BaseResp.ErrCode.ERR_COMM:
                        String errorFailureReason4 = context.getString(R.string.lanvotec_weixin_error_comm);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= -1", errorFailureReason4, "", context));
                        break;
                    // 未知的错误
                    default:
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= " + resp.errCode, "error unknown", "", context));
                        break;
                }
                // Cleared after one response, so a later, unrelated response can't call this
                // callback again.
                KTWeiXinRequest.mListener = null;
            }

        };

        return true;
    }

    /**
     * Scales the image to at most 128 by 128 through BitmapUtil, converts it to JPEG and
     * compresses it under 32 KB. When compression can't make it fit, the result is an empty array,
     * and a size failure is dispatched if a callback is given. An empty path or an unsupported
     * type leaves bitmap null before the conversion.
     */
    private static final byte[] preprocessStatusImage(Context context, Object image, KTPluginExecutor.Callback callback) {
        Bitmap bitmap = null;

        if (image instanceof String) {
            final String imgPath = (String) image;
            if (!TextUtils.isEmpty(imgPath)) {
                bitmap = BitmapUtil.optimizeBitmap(imgPath, THUMB_SIZE, THUMB_SIZE);
            } else {
                KTLog.d(TAG, "image null");
            }
        } else if (image instanceof Bitmap) {
            bitmap = BitmapUtil.optimizeBitmap((Bitmap) image, THUMB_SIZE, THUMB_SIZE);
        } else if (image instanceof byte[]) {
            bitmap = BitmapUtil.optimizeBitmap((byte[]) image, THUMB_SIZE, THUMB_SIZE);
        }
        byte[] data = BitmapUtil.bitmapToJpeg(bitmap);
        // 压缩图片不能超过32K
        data = compressImage(data, THUMB_MAX_BYTES);
        if (data != null) {
            // Size is logged in whole kilobytes through integer division, so 20000 bytes log as
            // 19.
            KTLog.e(TAG, "WeiXin Share(Size): " + data.length / 1024);
        }
        // An empty array is what compressImage returns when ten quality steps were not enough;
        // null (no image data) is passed on without an error.
        if (data != null && data.length <= 0 && callback != null) {
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_imagesize_out);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_compress_image);
            KTLog.e(TAG, errorFailureReason + " " + errorRecoverySuggestion);
            KTLog.e(TAG, "原始图片太大,导致缩略图压缩过后还大于32KB,请将" + "分享到微信的图片进行适当缩小.");
            KTPluginExecutor.dispatchExecutionFailure(callback,
                    new KTPluginError(11003, errorFailureReason,
                            errorFailureReason, errorRecoverySuggestion, context));
        }
        return data;
    }


    // 以网页形式分享到微信
    private void shareToWXByWebPage(Context context, String title, String description, String url, String shareTo, Object image, final KTPluginExecutor.Callback callback) {
        // Builds a web-page message; the thumbnail is optional, and a null or unconvertible image
        // simply leaves thumbData unset.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (image != null) {
            byte[] data = preprocessStatusImage(context, image, callback);
            if (data != null && data.length <= 0 && callback != null) {
                // The image is too large: its failure is dispatched and nothing is shared.
                return;
            }
            if (data != null) {
                msg.thumbData = data;
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives the request a tag made of "webpage" followed by the current millisecond count.
        req.transaction = buildTransaction("webpage");
        // shareTo is compared with the localized group-target string; any other value, including
        // null, shares to a chat session.
        if (context.getResources().getString(R.string.lanvotec_weixin_target_group).equals(shareTo)) {
            // On the timeline only the content is shown, and it is used as the title, so the title
            // parameter is dropped. For example, 300-character content gives a 250-character
            // title, while content of exactly 250 characters is kept whole.
            msg.title = "";
            if (!TextUtils.isEmpty(description)) {
                // 朋友圈标题取内容的前250个字符
                msg.title = description.length() >= 250 ? description.substring(0, 250) : description;
            }
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            // For a chat session both title and description are sent, each only when it is
            // non-empty.
            msg.title = "";
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
            if (!TextUtils.isEmpty(description)) {
                msg.description = description;
            }
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        req.message = msg;
        // Only sends the request; the outcome arrives asynchronously through
        // KTWeiXinRequest.mListener.
        mApi.sendReq(req);
    }

    /**
     * Returns the input unchanged when it is already under size; otherwise re-encodes it as JPEG
     * at falling quality, 100·0.8^i truncated, which gives 80, 64, 51, 40, 32, 26, 20, 16, 13 and
     * 10 for i = 1 to 10. If even quality 10 is too big, the stream was reset after the last try,
     * so the result is an empty array. Null input gives null.
     */
    private static final byte[] compressImage(byte[] imageByte, int size) {
        if (imageByte == null) {
            return null;
        }
        KTLog.d(TAG, "cur Size = " + (imageByte.length / 1024) + " KB");
        // The bound is exclusive: data of exactly 32768 bytes still goes through compression.
        if (imageByte.length < size) {
            return imageByte;
        }
        byte[] compressByte = null;
        boolean completed = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The decoded bitmap is used only inside this loop and is recycled after it.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
        int i = 1;
        // Lower the JPEG quality step by step until the data fits or ten tries are used up.
        while (!completed && i <= 10) {
            int quality = (int) (100 * Math.pow(0.8, i));
            KTLog.d(TAG, "quality = " + quality);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            KTLog.d(TAG, "WeiXin Thumb Size = " + (baos.toByteArray().length / 1024) + " KB");
            if (baos.size() < size) {
                completed = true;
            } else {
                // Reset discards the oversize attempt, so the next quality writes into an empty
                // stream.
                baos.reset();
                i++;
            }
        }
        compressByte = baos.toByteArray();
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return compressByte;
    }

    /**
     * Appends the current time in milliseconds to type, so "text" becomes "text" followed by that
     * number; a null type yields only the number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void regToWX(Context context, String appId) {
        // Replaces the mApi made in onCreate with a fresh instance for appId, then registers it so
        // the WeChat client accepts requests from this app.
        mApi = WXAPIFactory.createWXAPI(context, appId, false);
        mApi.registerApp(appId);
    }

    private void getWXMetadata(Context context) {
        // Each value is read only while it is still empty, so calling onCreate again keeps the ids
        // already loaded.
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = SysUtils.getMetaData(context, KEY_APPID);
        }
        if (TextUtils.isEmpty(mAppSecret)) {
            mAppSecret = SysUtils.getMetaData(context, KEY_APPSECRET);
        }
    }

    /**
     * Text-or-image sharing: the title is sent if present, else the description, and the image
     * path is used only when both are empty. The group target here is the literal "group", not the
     * localized group string that shareToWXByWebPage compares against.
     */
    private void shareToWXByText(String appkey, String title, String description, String callbackUrl, String shareTo, String image) {
        WXMediaMessage msg = new WXMediaMessage();

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // 优先发送标题，标题为空时发送内容。
        String sendingText = TextUtils.isEmpty(title) ? description : title;
        if (!TextUtils.isEmpty(sendingText)) {// 发送文本信息
            KTLog.d(TAG, "KTPluginWeiXin.postStatus.sendText");

            WXTextObject textObj = new WXTextObject();
            textObj.text = sendingText;
            msg.mediaObject = textObj;

            // The same text is set as the description as well as the text object's content.
            msg.description = sendingText;

            req.transaction = buildTransaction("text");
            req.message = msg;
            if ("group".equals(shareTo)) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }

        } else if (!TextUtils.isEmpty(image)) {// 发送图片信息
            Log.d(TAG, "KTPluginWeiXin.postStatus.sendImage");
            WXImageObject imageObj = new WXImageObject();
            imageObj.setImagePath(image);
            msg.mediaObject = imageObj;

            // This thumbnail is the scaled JPEG only, with no 32 KB compression step, unlike the
            // web-page path.
            Bitmap bitmap = BitmapUtil.optimizeBitmap(image, THUMB_SIZE, THUMB_SIZE);
            byte[] imageThumb = BitmapUtil.bitmapToJpeg(bitmap);
            msg.thumbData = imageThumb;

            req.transaction = buildTransaction("img");

            if ("group".equals(shareTo)) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }

            req.message = msg;
        }

        mApi.sendReq(req);

    }

    @Override
    public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Removes the account stored under this plugin's name; success is reported without any
        // server call.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    @Override
    public KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Returns the account saved by saveWeixinAccount or updated by refTokenAndUserInfo, looked
        // up under the plugin name.
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    @Override
    public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // A target that is empty or equals the plugin name gives the WeChat name, the localized
        // group target gives the lanvotec_sns_name_weixin_friends string, and anything else falls
        // back to the WeChat name.
        if (context != null) {
            if (params != null) {
                String target = (String) params.get("target");
                boolean isWeiXinTarget = TextUtils.isEmpty(target) || target.equals(getName(context));
                boolean isGroupTarget = context.getResources().getString(R.string.lanvotec_weixin_target_group).equals(target);
                // Return default social name if no target specified or target already specified as weixin.
                if (isWeiXinTarget) {
                    return context.getString(R.string.lanvotec_sns_name_weixin);
                }
                // Return the name for friends partition.
                else if (isGroupTarget) {
                    return context.getString(R.string.lanvotec_sns_name_weixin_friends);
                }
                // Return default social name as weixin as default value.
                else {
                    return context.getString(R.string.lanvotec_sns_name_weixin);
                }
            } else {
                // The parameters are missed, just return the default sns name.
                return context.getString(R.string.lanvotec_sns_name_weixin);
            }
        } else {
            return context.getString(R.string.lanvotec_sns_name_weixin);
        }
    }

    @Override
    public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Null params give the friends icon. A non-WeChat target gives the group icon for the
        // group target and the friends icon otherwise. A WeChat target gives the friends icon only
        // for size "medium", and null for any other or missing size. A null context returns null.
        if (context != null) {
            if (params == null) {
                // No parameters, we default return the friends icon.
                return context.getResources().getDrawable(R.drawable.lanvotec_sns_icon_wx_friends_m);
            }

            String size = (String) params.get("size");
            String target = (String) params.get("target");
            // Same rule as localizedName: an empty target counts as WeChat itself.
            boolean isWeiXinTarget = TextUtils.isEmpty(target) || target.equals(getName(context));
            if (!isWeiXinTarget) {
                // The friends/group icons only come in the medium size.
                return context.getResources().getString(R.string.lanvotec_weixin_target_group)
                        .equals(target) ? context.getResources().getDrawable(R.drawable.lanvotec_sns_icon_wx_group_m) : context
                        .getResources().getDrawable(R.drawable.lanvotec_sns_icon_wx_friends_m);
            }

            // Only the medium size icon is supported. We return null if specified other
            // size types.
            if ("medium".equals(size)) {
                return context.getResources().getDrawable(R.drawable.lanvotec_sns_icon_wx_friends_m);
            }
        }

        return null;
    }

    @Override
    public boolean authorize(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        // Always returns false; the result reaches callback only through the listener once WeChat
        // answers, and on success only after the token request in doAuthorize completes. The
        // listener is installed before the availability check, so it is in place before the
        // request goes out.
        KTLog.d(TAG, "WinXin.authorize");

        KTWeiXinRequest.mListener = new KTWeiXinRequestListener() {
            @Override
            public void onWeiXinRequestListener(BaseResp resp) {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // Treats an OK response as an authorization response; code is the one-time
                        // value that doAuthorize exchanges for tokens.
                        SendAuth.Resp authResp = (SendAuth.Resp) resp;
                        final String state = authResp.state;
                        final String code = authResp.code;
                        if (TextUtils.isEmpty(code)) {
                            KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.pluginNotFoundError("the code is null"));
                            return;
                        }

                        // Proceeds only when the state echoes the value sent with the request
                        // below; a response with any other state dispatches nothing.
                        if (state.equals("lanvotec_plugin_sns_author")) {
                            sAuthCode = code;
                            // "success" is logged as soon as the token request is dispatched,
                            // before its reply arrives.
                            doAuthorize(context, params, callback);
                            KTLog.d(TAG, "success");

                        }
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "errorCode= -4",
                                context.getString(R.string.lanvotec_weixin_error_auth_denied), "", context));
                        break;
                    default:
                        KTLog.d(TAG, "错误代码：" + resp.errCode + "错误信息：" + resp.errStr);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
                                "errorCode= " + resp.errCode, resp.errStr, "", context));
                        break;
                }
                KTWeiXinRequest.mListener = null;

            }
        };
        if (checkAvailability(context, params, callback)) {
            SendAuth.Req authRequest = new SendAuth.Req();
            // The snsapi_userinfo scope requests access to the user profile, which refUserInfo
            // later reads.
            authRequest.scope = "snsapi_userinfo";
            // Must match the literal checked in the listener above.
            authRequest.state = "lanvotec_plugin_sns_author";
            mApi.sendReq(authRequest);
        }

        return false;
    }

    /**
     * Exchanges sAuthCode, together with the app id and secret, for tokens at WeChat's OAuth
     * endpoint. The reply goes to saveWeixinAccount, and callback gets the saved KTSNSAccount or a
     * failure.
     */
    private void doAuthorize(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {

        if (!checkAvailability(context, params, callback)) {
            return;
        }

        KTNetRequest request = new KTNetRequest();
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

        request.addParameter("appid", mAppId);
        request.addParameter("secret", mAppSecret);
        request.addParameter("code", sAuthCode);
        request.addParameter("grant_type", "authorization_code");
        request.setURL("https://api.weixin.qq.com/sns/oauth2/access_token");
        request.setHttpMethod(KTNetRequest.HTTP_GET);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                // Any JSON object counts as success, including an error reply without tokens;
                // saveWeixinAccount then fails on the missing fields and dispatches the failure.
                return mimeObj instanceof JSONObject;
            }
        });
        request.addListener(new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseModel, Object parsedModel) {

                if (isSuccess) {
                    KTSNSAccount account = saveWeixinAccount(context, callback, responseModel);
                    // Null means saveWeixinAccount has already dispatched a failure, so nothing
                    // more is sent.
                    if (account != null) {
                        KTPluginExecutor.dispatchExecutionSuccess(callback, account);
                    }

                } else {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", "", "", context));
                }
            }
        });
        dispatcher.dispatchRequest(request);

    }


    @Override
    public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {

        // With a stored account, the token is refreshed and then the profile fetched, delivering a
        // KTSNSUser. Without one, authorize runs and the callback receives the new KTSNSAccount
        // instead. A failed availability check has already dispatched its own error.
        if (checkAvailability(context, params, callback)) {
            KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
            if (account != null) {
                refTokenAndUserInfo(context, account, params, callback);
            } else {
                // 授权
                authorize(context, params, callback);
            }

        }
    }

    /**
     * Refreshes the tokens with the stored refresh token, saves them only when they changed, then
     * calls refUserInfo with the updated account.
     */
    private void refTokenAndUserInfo(final Context context, KTSNSAccount account, final HashMap params, final KTPluginExecutor.Callback callback) {

        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
        KTNetRequest request = new KTNetRequest();

        request.addParameter("appid", mAppId);
        request.addParameter("grant_type", "refresh_token");
        request.addParameter("refresh_token", account.getRefreshToken());
        request.setURL("https://api.weixin.qq.com/sns/oauth2/refresh_token");
        request.setHttpMethod(KTNetRequest.HTTP_GET);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {

                return mimeObj instanceof JSONObject;
            }
        });
        request.addListener(new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseModel, Object parsedModel) {

                if (isSuccess) {
                    JSONObject refreshed = (JSONObject) responseModel;
                    try {
                        // optString with a null fallback gives null for a missing key, which marks
                        // an error reply.
                        String accessToken = refreshed.optString("access_token", null);
                        String refreshToken = refreshed.optString("refresh_token", null);

                        // Reloaded from storage rather than taken from the parameter, so the
                        // comparison below is against the latest saved tokens.
                        KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
                        if (accessToken != null && refreshToken != null) {

                            // Saving only on a change avoids a needless write when WeChat returns
                            // the same tokens.
                            if (!accessToken.equals(account.getAccessToken()) || !refreshToken.equals(account.getRefreshToken())) {
                                account.setAccessToken(accessToken);
                                account.setRefreshToken(refreshToken);
                                KTSNSUtils.saveAccount(context, account, getName(context));
                            }
                            refUserInfo(context, account, params, callback);

                        } else {
                            String errcode = refreshed.getString("errcode");

                            if ("40029".equals(errcode)) {// 无效的 oauth_code
                                // For this errcode the stored account is dropped and authorization
                                // restarts after a 3 ms pause, so callback then gets the outcome
                                // of authorize.
                                KTSNSUtils.clearAuthorization(context, getName(context));
                                SystemClock.sleep(3);
                                authorize(context, params, callback);
                            } else {
                                // Any other errcode is passed back in the error description, with
                                // the server's errmsg as the reason.
                                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006,
                                        "errorCode= " + errcode, refreshed.optString("errmsg"), "", context));
                            }
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                } else {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", "", "", context));
                }
            }
        });
        dispatcher.dispatchRequest(request);
    }

    /**
     * Reads the profile using the account's access token and openid (stored as the user id); the
     * raw JSON text is converted by userFromString.
     */
    private void refUserInfo(Context context, KTSNSAccount account, HashMap params, final KTPluginExecutor.Callback callback) {

        KTNetRequest request = new KTNetRequest();
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

        request.addParameter("access_token", account.getAccessToken());
        request.addParameter("openid", account.getUserId());
        request.setURL("https://api.weixin.qq.com/sns/userinfo");
        request.setHttpMethod(KTNetRequest.HTTP_GET);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj;
            }

            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return mimeObj instanceof JSONObject;
            }
        });
        request.addListener(new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseModel, Object parsedModel) {

                if (isSuccess && responseModel != null) {
                    KTSNSUser userInfo = userFromString(responseModel.toString());
                    // userInfo is null when the text can't be parsed, and that null is still
                    // dispatched as a success.
                    KTPluginExecutor.dispatchExecutionSuccess(callback, userInfo);
                } else {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "request failed", "", "", context));
                }
            }
        });
        dispatcher.dispatchRequest(request);

    }


    /**
     * Requires openid, access_token, refresh_token and expires_in; getString throws for any
     * missing key, which is caught and reported as a missing-parameter failure. On success it
     * saves the account under the plugin name and returns it; on failure it dispatches the error
     * itself and returns null.
     */
    private KTSNSAccount saveWeixinAccount(Context context, final KTPluginExecutor.Callback callback, Object userinfo) {
        JSONObject jsUserinfo = (JSONObject) userinfo;
        KTSNSAccount uAccount = new KTSNSAccount();
        try {
            uAccount.setUserId(jsUserinfo.getString("openid"));
            uAccount.setAccessToken(jsUserinfo.getString("access_token"));
            uAccount.setSnsId(getName(context));
            uAccount.setRefreshToken(jsUserinfo.getString("refresh_token"));
            uAccount.setTokenExitTime(jsUserinfo.getString("expires_in"));

            // The refresh token is not part of this emptiness test; it only has to be present.
            if (TextUtils.isEmpty(uAccount.getAccessToken()) || TextUtils.isEmpty(uAccount.getUserId()) || TextUtils.isEmpty(uAccount.getTokenExitTime())) {
                KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.requiredPramsMissedError(context));
                KTLog.e(TAG, "account params null");
                return null;
            } else {
                KTSNSUtils.saveAccount(context, uAccount, getName(context));
            }

        } catch (JSONException e) {

            e.printStackTrace();
            KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.requiredPramsMissedError(context));
            return null;
        }

        return uAccount;
    }

    //将数据组装为 SNSUser
    private static final KTSNSUser userFromString(String json) {

        // Any parse failure is swallowed and yields null.
        KTSNSUser user = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsUser = new JSONObject(json);
                user = userFromJSON(jsUser);
            } catch (Exception e) {

            }
        }
        return user;
    }

    //将JSON数据转化为 KTSNSUser
    private static final KTSNSUser userFromJSON(JSONObject json) {
        KTSNSUser ktUser = null;
        if (json != null) {
            ktUser = new KTSNSUser();
            // optString gives "" for missing keys, so absent fields become empty strings rather
            // than null.
            String avatarUrl = json.optString("headimgurl");
            String city = json.optString("city");

            if (!TextUtils.isEmpty(avatarUrl)) {
                // Drops the last character and appends "132", so a URL ending in "/0" ends in
                // "/132" afterwards.
                avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
            }

            ktUser.setAvatarUrl(avatarUrl);
            ktUser.setLargeAvatarUrl(avatarUrl);
            // Province and city are joined by a space, so when both are missing the value is a
            // single space.
            ktUser.setCity(json.optString("province") + " " + city);
            ktUser.setNickname(json.optString("nickname"));
            ktUser.setScreenName(json.optString("nickname"));
            ktUser.setGender(getSex(json.optString("sex")));
            ktUser.setUserId(json.optString("openid"));
            ktUser.setSnsType("weixin");

        }
        return ktUser;
    }

    /**
     * Maps "1" to 1 and "2" to 2; any other value, including an empty string, gives 0.
     */
    private static final int getSex(String sex) {
        int sexCode = 0;
        if ("1".equals(sex)) {
            // Is Male.
            sexCode = 1;
        } else if ("2".equals(sex)) {
            // Is Female.
            sexCode = 2;
        }
        return sexCode;
    }


    @Override
    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(R.string.lanvotec_weixin_prop_region);
    }

    @Override
    public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // A null context yields null rather than an array.
        return (context != null) ? context.getResources().getStringArray(R.array.lanvotec_weixin_shareable_targets) : null;
    }

    // Retrieve the current name of the weixin SNS.
    @Override
    public String getName(Context context) {
        return context.getString(R.string.lanvotec_weixin_prop_name);

    }

    // Retrieve the category of the weixin SNS.
    @Override
    public String getCategory(Context context) {
        return context.getString(R.string.lanvotec_weixin_prop_category);
    }

    // Return the priority of the weixin SNS.
    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(R.integer.lanvotec_weixin_prop_priority);
    }

    // Retrieve current version of the weixin SNS plugin.
    @Override
    public String getVersion(Context context) {
        return context.getString(R.string.lanvotec_weixin_prop_version);
    }

    // Retrieve the property value of the weixin SNS with key.
    @Override
    public Object property(Context context, String key) {
        // Built once, so later calls return values captured with the first caller's context;
        // unknown keys return null.
        if (mProps == null) {
            mProps = new HashMap<String, Object>();
            mProps.put("region", "China");
            mProps.put("image.type", context.getString(R.string.lanvotec_weixin_prop_sharetype_image));
            mProps.put("image.path.type", context.getString(R.string.lanvotec_weixin_prop_sharetype_imagepath));
            mProps.put("sns_sdk_type", "Standard");
        }
        return mProps.get(key);
    }

    @Override
    public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Checks run in this order and stop at the first failure, dispatching at most one error:
        // network, app id and entry-activity settings, WeChat installed, API supported. A null
        // context returns false with nothing dispatched. mApi must already exist, so onCreate has
        // to run first.
        if (context == null) {
            return false;
        }

        // check networking
        if (!SysUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                // ERROR: the network is not available.
                String errorDescription = context.getString(R.string.lanvotec_weixin_error_network_unavailable);
                String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_network_not_inline);
                String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_error_error_network_set);
                KTPluginError error = new KTPluginError(11009, errorDescription, errorFailureReason,
                        errorRecoverySuggestion, context);
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
            }
            return false;
        }

        // With a callback, checkWeiXinSetting has already dispatched its first error, so this
        // branch only returns.
        ArrayList<KTPluginError> errors = checkWeiXinSetting(context, callback);

        if (!errors.isEmpty()) {
            return false;
        }

        // check whether the weixin client is installed
        if (!mApi.isWXAppInstalled()) {
            String errorDescription = context.getString(R.string.lanvotec_weixin_error_app_unavailable);
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_not_install_app);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_install_app);
            KTPluginError error = new KTPluginError(11001, errorDescription, errorFailureReason,
                    errorRecoverySuggestion, context);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
            }
            return false;
        }

        // check whether the installed client supports the API
        if (!mApi.isWXAppSupportAPI()) {
            String errorDescription = context.getString(R.string.lanvotec_weixin_error_description_not_supported_sdk_ver);
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_not_supported_sdk_ver);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_change_version);
            KTPluginError error = new KTPluginError(11001,
                    errorDescription, errorFailureReason, errorRecoverySuggestion, context);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
            }
            return false;

        }
        KTLog.d(TAG, "checkAvailability complete");
        return true;
    }

    // Verify the weixin login/share features.
    private ArrayList<KTPluginError> checkWeiXinSetting(Context context, KTPluginExecutor.Callback callback) {

        // With a callback, the first error found is dispatched and returned at once; without one,
        // both checks run and every error is collected.
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        if (TextUtils.isEmpty(mAppId)) {
            // ERROR: no appid.
            String errorDescription = context.getString(R.string.lanvotec_weixin_error_no_description_appid);
            String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_no_appid);
            String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_set_appid);
            KTPluginError error = new KTPluginError(11002, errorDescription, errorFailureReason,
                    errorRecoverySuggestion, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }

        // For package com.example.app this is com.example.app.wxapi.WXEntryActivity.
        final String WX_ENTRY_ACTIVITY_CLASS = context.getPackageName()
                + ".wxapi.WXEntryActivity";

        // Verify that the WXEntryActivity class exists and is declared in the manifest.
        String errorDescription = context.getString(R.string.lanvotec_weixin_error_description_miss_class);
        String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_miss_class);
        String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_add_class);

        // The activity counts as configured only if the class loads and the manifest lists an
        // activity with exactly that name.
        boolean isConfigured = true;
        try {
            Class.forName(WX_ENTRY_ACTIVITY_CLASS);
            KTLog.d(TAG,
                    "### \u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u748b\ufffd\u7eeb\u8bf2\ufffd\u677f\ufffd\ufffd : " + WX_ENTRY_ACTIVITY_CLASS);
        } catch (ClassNotFoundException e) {
            isConfigured = false;
        }
        if (isConfigured) {
            isConfigured = checkActivity(context, WX_ENTRY_ACTIVITY_CLASS);
        }
        if (!isConfigured) {
            KTPluginError error = new KTPluginError(11002,
                    errorDescription, errorFailureReason, errorRecoverySuggestion,
                    context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }
        KTLog.d(TAG, "checkWeiXinSetting complete");
        return errors;
    }

    // Verify that the activity is declared in the application's manifest.
    private boolean checkActivity(Context context, String targetActivity) {
        // Compares full activity names from this package's manifest; an unknown package name is
        // logged and gives false.
        String currentPackageName = context.getPackageName();
        boolean ret = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    currentPackageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activityInfos = packageInfo.activities;
            for (ActivityInfo activityInfo : activityInfos) {
                if (targetActivity != null && activityInfo.name.equals(targetActivity)) {
                    ret = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e(TAG, "NameNotFoundException: " + currentPackageName);
            e.printStackTrace();
        }
        return ret;
    }

    // Verify the integration on your project
    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> props) {
        // Test-key errors go to a copy of the setting errors, so repeated calls don't pile them up.
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(mIntegrationErrors);
        if (props != null) {
            // testKeys must be a String array and testKeysStart an Integer index into it; for
            // example, keys {"a","b"} with index 1 compare the app id with "b". The copy above
            // needs onCreate to have set mIntegrationErrors.
            String[] keys = (String[]) props.get(KEY_TESTKEYS);

            if (keys != null) {
                Object obj = props.get(KEY_TESTKEYS_STARTINDEX);

                if (obj != null) {
                    int index = (Integer) obj;

                    String devappkey = keys[index];
                    // A match means the configured app id is one of the test keys, which is
                    // reported as an extra setting error.
                    if (mAppId != null && mAppId.equals(devappkey)) {
                        // Error: You are using the test appid which provided by platform, you should change the appid to your appid which is applied in SNS platform.
                        String errorDescription = context.getString(R.string.lanvotec_weixin_error_description_test_appid);
                        String errorFailureReason = context.getString(R.string.lanvotec_weixin_error_test_appid);
                        String errorRecoverySuggestion = context.getString(R.string.lanvotec_weixin_suggestion_set_appid);
                        KTPluginError error = new KTPluginError(11002,
                                errorDescription, errorFailureReason, errorRecoverySuggestion, context);
                        errors.add(error);
                    }
                }
            }
        }
        return errors;
    }

    @Override
    public String localizedName(Context context) {
        // Null params select the default WeChat name.
        return localizedName(context, null, null);
    }

    @Override
    public String getDisabledActions(Context context) {

        return context.getString(R.string.lanvotec_weixin_prop_disable_features);
    }

    @Override
    public ArrayList<String> getAbledActions(Context context) {
        // Both actions start enabled; entries in the comma-separated disabled list remove them.
        ArrayList<String> abledActions = new ArrayList<String>();
        abledActions.add("wechat_login");
        abledActions.add("wechat_share");
        String disabledActionsStr = getDisabledActions(context);
        if (!TextUtils.isEmpty(disabledActionsStr)) {
            // Entries are compared exactly, without trimming: "authorize,postStatus" empties the
            // list, but "authorize, postStatus" removes only wechat_login.
            String[] disableactions = disabledActionsStr.split(",");
            for (int i = 0; i < disableactions.length; i++) {
                if ("authorize".equals(disableactions[i])) {
                    abledActions.remove("wechat_login");
                }
                if ("postStatus".equals(disableactions[i])) {
                    abledActions.remove("wechat_share");
                }

            }
        }
        return abledActions;
    }
}
