/*
 * Connects the plugin framework to Sina Weibo. onCreate reads the app key, app secret and redirect
 * URL from manifest metadata and records any setup problems. Each public action first runs
 * checkAvailability, which checks settings, then network, then the installed Weibo app.
 * Authorization and sharing start KTSinaWeiboActivity with an Intent and park the caller's
 * callback in a static field for that flow. Tokens are kept through KTSNSUtils as a KTSNSAccount
 * and rebuilt as an Oauth2AccessToken for the user-info and friends requests, whose Weibo SDK
 * results are sent back through KTPluginExecutor.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTPluginSinaWeibo extends KTPluginSnsBase {

    private static final String TAG = "KTPluginSinaWeibo";
    /**
     * Key in the map passed to integrationError that holds the String[] of test values.
     */
    private static final String KEY_TESTKEYS = "testKeys";
    /**
     * Key in the same map that holds the Integer index where this plugin's three test values
     * begin.
     */
    private static final String KEY_TESTKEYS_STARTINDEX = "testKeysStart";

    /**
     * 新浪微博授权与分享回调
     */
    public static KTPluginExecutor.Callback sSSOCallback = null;
    /**
     * Set by postStatusImpl just before it starts the share activity. A second share started
     * before the first finishes overwrites the earlier callback.
     */
    public static KTPluginExecutor.Callback sShareCallback = null;

    /**
     * Built on the first property call and then reused, so the strings come from the context
     * passed that first time.
     */
    private HashMap<String, Object> mProps;
    /**
     * Rebuilt on every sinaWeiboAuth call from the current key, redirect URL and permission scope.
     */
    private AuthInfo mWeiboAuth;
    /**
     * Set only when fetchTokenAsync gets a valid session. The request paths read the stored
     * account through readAccessToken instead.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * One-based page index for the bilateral friends request. It is reset to 1 when a friends
     * request starts and after the last page arrives.
     */
    private int mCursor = 1;
    /**
     * Collects friend pages across the chained requestFriendsImpl calls until a short page ends
     * the paging.
     */
    private ArrayList<KTSNSUser> mUsers;
    /**
     * Filled in onCreate. integrationError copies this list, so onCreate must run before it, or
     * the copy receives null.
     */
    private ArrayList<KTPluginError> mIntegrationErrors;

    /**
     * Stays null or empty if the manifest lacks the value. getSinaMetadata then tries again on its
     * next call.
     */
    private String mAppKey = null;
    private String mAppSecret = null;
    private String mRedirectURL = null;
    /**
     * Manifest meta-data names read through SysUtils.getMetaData.
     */
    private static final String KEY_APPKEY = "SINAWEIBO_APPKEY";
    private static final String KEY_APPSECRET = "SINAWEIBO_APPSECRET";
    private static final String KEY_REDIRECTURL = "SINAWEIBO_REDIRECTURL";
    /**
     * Comma-joined permission scope, built once by permissions().
     */
    private String mPermissions;
    /**
     * Sent as the "type" extra so the activity can tell the single sign-on flow (1) from the share
     * flow (2).
     */
    public static int KEY_SINASSO = 1;
    public static int KEY_SINASHARE = 2;

    @Override
    public void onCreate(Context context) {
        // Must run before the settings check, because that check reads the three fields filled
        // here.
        getSinaMetadata(context);
        // This runs with no callback, so nothing is dispatched. All setting problems are kept for
        // integrationError, which returns them with any test-key errors.
        mIntegrationErrors = checkSinaWeiBoSetting(context, null);
    }

    @Override
    public Object property(Context context, String name) {
        if (mProps == null) {
            mProps = new HashMap<String, Object>();
            mProps.put("region", "China");
            mProps.put("image.type", context.getString(R.string.lanvotec_sinaweibo_prop_sharetype_image));
            mProps.put("image.path.type", context.getString(R.string.lanvotec_sinaweibo_prop_sharetype_imagepath));
            String friendsHintVisibility = "invisible";
            // If the resource lookup throws, the default "invisible" is kept rather than failing
            // the whole property map.
            try {
                friendsHintVisibility = context.getString(R.string.lanvotec_sinaweibo_prop_friends_hint_visibility);
            } catch (Exception e) {
            }
            mProps.put("friends_hint_visibility", friendsHintVisibility);
            mProps.put("sns_sdk_type", "Standard");
        }
        // Any name outside the six keys put above returns null.
        return mProps.get(name);
    }

    /**
     * Static, so the plugin name can be read without an instance. getName and the account storage
     * key both use this value.
     */
    static String loadName(Context context) {
        return context.getString(R.string.lanvotec_sinaweibo_prop_name);
    }

    @Override
    public String getName(Context context) {
        return loadName(context);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(R.string.lanvotec_sinaweibo_prop_category);
    }

    @Override
    public int getPriority(Context context) {
        // Read as an integer resource, so the priority can differ per resource configuration.
        return context.getResources().getInteger(R.integer.lanvotec_sinaweibo_prop_priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(R.string.lanvotec_sinaweibo_prop_version);
    }

    @Override
    public boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTLog.d(TAG, "SinaWeibo.authorize");
        // On failure checkAvailability has already dispatched the error to callback, so the method
        // only returns false.
        if (!checkAvailability(context, params, callback)) {
            return false;
        }

        // The result arrives later through callback. Returning true means the flow was started,
        // not that the user authorized.
        sinaWeiboAuth(context, callback);

        return true;
    }

    private void getSinaMetadata(Context context) {
        // Each value is read only while it is empty, so repeated calls keep values already found.
        if (TextUtils.isEmpty(mAppKey)) {
            mAppKey = SysUtils.getMetaData(context, KEY_APPKEY);
        }
        if (TextUtils.isEmpty(mAppSecret)) {
            mAppSecret = SysUtils.getMetaData(context, KEY_APPSECRET);
        }
        if (TextUtils.isEmpty(mRedirectURL)) {
            mRedirectURL = SysUtils.getMetaData(context, KEY_REDIRECTURL);
        }
    }

    @Override
    public boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return false;
        }

        // True means the share activity was started. False means availability failed or content
        // was missing, and the error has been dispatched.
        return postStatusImpl(context, params, callback);
    }

    @Override
    public void requestUserInfo(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return;
        }

        // Without a valid stored token, authorization runs first, and a successful one goes on to
        // fetch the user info for the caller.
        if (hasValidAccessToken(context)) {
            requestUserInfoImpl(context, callback);
        } else {
            KTLog.d(TAG, "access token is empty");
            sinaWeiboAuth(context, new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onExecutionSuccess(Object data) {
                    // The authorization result object is ignored. requestUserInfoImpl reads the
                    // token from stored account data again.
                    requestUserInfoImpl(context, callback);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    // The authorization error reaches the caller unchanged here. requestFriends
                    // remaps the same kind of error instead.
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                }
            });
        }
    }

    @Override
    public void requestFriends(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return;
        }

        // The list is replaced and the cursor reset before paging starts, so pages from an earlier
        // call, even one that failed part way, are not mixed into or missing from this result.
        mUsers = new ArrayList<KTSNSUser>();
        mCursor = 1;
        if (hasValidAccessToken(context)) {
            requestFriendsImpl(context, callback);
        } else {
            KTLog.d(TAG, "access token is empty");
            sinaWeiboAuth(context, new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onExecutionSuccess(Object data) {
                    requestFriendsImpl(context, callback);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    KTPluginError ktError;
                    // A cancel (11005) stays a cancel. Any other failure, including a null error,
                    // becomes 11006 "get friends fail".
                    if (error != null && error.code == 11005) {
                        ktError = new KTPluginError(11005, "user canceled", "", "", context);
                    } else {
                        ktError = new KTPluginError(11006, "get friends fail", "", "", context);
                    }

                    KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                }
            });
        }
    }

    private String permissions(Context context) {
        // The array resource is joined once with commas, for example {"a","b"} gives "a,b". Later
        // calls reuse the cached string.
        if (mPermissions == null) {
            String[] result = context.getResources().getStringArray(R.array.lanvotec_sinaweibo_permissions);
            mPermissions = TextUtils.join(",", result);
        }
        return mPermissions;
    }

    private void sinaWeiboAuth(Context context, KTPluginExecutor.Callback callback) {
        // AuthInfo is rebuilt each time so it always reflects the current key, redirect URL and
        // scope.
        mWeiboAuth = new AuthInfo(context, mAppKey, mRedirectURL, permissions(context));
        // Single sign-on goes through the installed Weibo app. checkAvailability has already
        // failed the call if the app is missing.
        if (isWeiboAppInstalled(context)) {
            // If the app is not installed, no activity starts and the callback is never called
            // from here.
            Intent intent = new Intent();
            intent.putExtra("appKey", mAppKey);
            intent.putExtra("url", mRedirectURL);
            intent.putExtra("scope", permissions(context));
            intent.putExtra("type", KEY_SINASSO);
            intent.setClass(context, KTSinaWeiboActivity.class);
            // The callback is stored before startActivity, so it is already set when the started
            // flow begins.
            sSSOCallback = callback;
            context.startActivity(intent);
        }
    }

    private boolean isWeiboAppInstalled(Context context) {
        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(context, mAppKey);
        // The app check goes through the share API built with this app key. A null API counts as
        // not installed.
        return weiboShareAPI != null && weiboShareAPI.isWeiboAppInstalled();
    }


    /**
     * OAuth2 endpoint where an authorization code is exchanged for an access token.
     */
    private static final String OAUTH2_ACCESS_TOKEN_URL = "https://open.weibo.cn/oauth2/access_token";

    /**
     * Posts the client id, secret, code and redirect URI as an authorization_code grant. A valid
     * token is saved as the account, and that account is dispatched as the success result.
     */
    private void fetchTokenAsync(final Context context, final KTPluginExecutor.Callback callback, String authCode) {
        WeiboParameters requestParams = new WeiboParameters(mAppKey);
        requestParams.add("client_id", mAppKey);
        requestParams.add("client_secret", mAppSecret);
        requestParams.add("grant_type", "authorization_code");
        requestParams.add("code", authCode);
        requestParams.add("redirect_uri", mRedirectURL);
        AsyncWeiboRunner requester = new AsyncWeiboRunner(context);
        requester.requestAsync(OAUTH2_ACCESS_TOKEN_URL, requestParams, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                KTLog.d(TAG, "Response received");

                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(response);
                // parseAccessToken can yield null or an expired or empty token. Both count as
                // failure and dispatch 11006.
                if (token != null && token.isSessionValid()) {
                    KTLog.d(TAG, "Success!");
                    mAccessToken = token;
                    // The account is saved before dispatching, so code run from the success
                    // callback already sees a valid stored token.
                    KTSNSAccount account = saveSinaAccount(context, mAccessToken);
                    KTPluginExecutor.dispatchExecutionSuccess(callback, account);
                } else {
                    KTLog.e(TAG, "Failed to receive access token");
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "Failed to receive access token", "", "", context));
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                KTLog.e(TAG, "onIOException： " + e.getMessage());
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "onIOException： " + e.getMessage(), "", "", context));
            }
        });
    }


    private boolean hasValidAccessToken(Context context) {
        // The validity check uses the stored account, not mAccessToken, so a token saved in an
        // earlier session still counts.
        Oauth2AccessToken accessToken = readAccessToken(context);
        return accessToken != null && accessToken.isSessionValid();
    }

    /**
     * Copies the token fields into a KTSNSAccount and stores it under the plugin name. That name
     * is the same key readAccessToken and account() load with.
     */
    private KTSNSAccount saveSinaAccount(Context context, Oauth2AccessToken accessToken) {
        KTSNSAccount account = new KTSNSAccount();
        account.setUserId(accessToken.getUid());
        account.setAccessToken(accessToken.getToken());
        account.setSnsId(getName(context));
        account.setRefreshToken(accessToken.getRefreshToken());
        // Expiry time is stored as a decimal string so readAccessToken can turn it back into a
        // long with Long.parseLong.
        account.setTokenExitTime(String.valueOf(accessToken.getExpiresTime()));
        KTSNSUtils.saveAccount(context, account, getName(context));
        return account;
    }

    /**
     * Returns null when no account is stored. Only uid, token and expiry are restored; the refresh
     * token is not. The stored expiry must parse as a long, or Long.parseLong throws.
     */
    private Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken accessToken = null;
        KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
        if (account != null) {
            accessToken = new Oauth2AccessToken();
            accessToken.setUid(account.getUserId());
            accessToken.setToken(account.getAccessToken());
            accessToken.setExpiresTime(Long.parseLong(account.getTokenExitTime()));
        }
        return accessToken;
    }

    /**
     * Requires non-empty "content". "title", "url" and "image" are optional. Both missing params
     * and empty content dispatch 11004 and return false.
     */
    private boolean postStatusImpl(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        boolean sharing = true;
        if (params != null) {

            String title = (String) params.get("title");
            String content = (String) params.get("content");
            Object image = params.get("image");
            String targetUrl = (String) params.get("url");

            KTLog.v(TAG, "title:" + title + " content: " + content + " imageObj: " + image);

            // Only a String image (a path) is forwarded. Any other object, such as a bitmap, is
            // dropped, and the share goes on without an image.
            if (image != null && !(image instanceof String)) {
                image = null;
            }

            if (!TextUtils.isEmpty(content)) {
                Intent intent = new Intent();
                intent.putExtra("title", title);
                intent.putExtra("appKey", mAppKey);
                intent.putExtra("content", content);
                if (image != null) {
                    // The image extra is added only when present, so the activity sees no "image"
                    // key at all for text-only shares.
                    intent.putExtra("image", (String) image);
                }
                intent.putExtra("type", KEY_SINASHARE);
                intent.putExtra("targe_url", targetUrl);
                intent.setClass(context, KTSinaWeiboActivity.class);
                // Stored before startActivity, so it replaces any callback left from an earlier
                // share.
                sShareCallback = callback;
                context.startActivity(intent);
            } else {
                // 发送文字为空
                String err = context.getString(R.string.lanvotec_sinaweibo_error_miss_param);
                KTLog.e(TAG, err + " miss content");
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11004, err, "", "", context));
                sharing = false;
            }
        } else {
            // 分享内容为空
            String err = context.getString(R.string.lanvotec_sinaweibo_error_miss_param);
            KTLog.e(TAG, err);
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11004, err, "", "", context));
            sharing = false;
        }

        return sharing;
    }

    /**
     * Fetches the profile of the stored uid through UsersAPI.show. An empty or unparsable response
     * still dispatches success, with a null user.
     */
    private void requestUserInfoImpl(final Context context, final KTPluginExecutor.Callback callback) {
        Oauth2AccessToken accessToken = readAccessToken(context);
        UsersAPI usersAPI = new UsersAPI(context, mAppKey, accessToken);
        // The stored uid must be a decimal number, or Long.parseLong throws. Callers reach this
        // only after hasValidAccessToken has seen a valid session.
        long uid = Long.parseLong(accessToken.getUid());
        usersAPI.show(uid, new RequestListener() {
            @Override
            public void onComplete(String response) {
                // userFromString swallows JSON errors and returns null, so the caller must handle
                // a null user on success.
                KTPluginExecutor.dispatchExecutionSuccess(callback, userFromString(response));
            }

            @Override
            public void onWeiboException(WeiboException e) {
                String error = "WeiboException: " + e.getMessage();
                Log.e(TAG, error);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, error, e.getMessage(), "", context));
            }
        });
    }

    /**
     * Fetches one page of mutual followers at a time. For 120 friends the pages hold 50, 50 and
     * 20. The page of 20 is shorter than 50, so paging stops and all 120 are dispatched. With
     * exactly 100, a third, empty page is fetched and ends the paging.
     */
    private void requestFriendsImpl(final Context context, final KTPluginExecutor.Callback callback) {
        Oauth2AccessToken accessToken = readAccessToken(context);
        FriendshipsAPI friendshipsAPI = new FriendshipsAPI(context, mAppKey, accessToken);
        final int friendCountPerPage = 50;
        // The stored uid must be a decimal number, or Long.parseLong throws before any request is
        // sent.
        long uid = Long.parseLong(accessToken.getUid());
        friendshipsAPI.bilateral(uid, friendCountPerPage, mCursor, new RequestListener() {
            @Override
            public void onComplete(String response) {
                KTLog.d(TAG, "Request Friends.onComplete, Response = " + response);
                ArrayList<KTSNSUser> users = usersFromString(response);
                // Null means the response was empty, had no "users" array, or failed to parse. An
                // empty array is not null and simply ends the paging.
                if (users != null) {
                    mUsers.addAll(users);
                    if (users.size() < friendCountPerPage) {
                        mCursor = 1;
                        KTPluginExecutor.dispatchExecutionSuccess(callback, mUsers);
                    } else {
                        mCursor++;
                        // The next page is requested from inside this callback with the
                        // incremented cursor, and the same callback is carried along.
                        requestFriendsImpl(context, callback);
                    }
                } else {
                    // Pages already gathered stay in mUsers but are not delivered. mCursor keeps
                    // its value until the next requestFriends resets it.
                    String error = context.getString(R.string.lanvotec_sinaweibo_error_not_exist_user);
                    KTLog.e(TAG, error);
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, error, "", "", context));
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                String error = "WeiboException: " + e.getMessage();
                KTLog.e(TAG, error);
                // A network or API error on any page fails the whole request. Users gathered so
                // far are not dispatched.
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, error, e.getMessage(), "", context));
            }
        });
    }

    @Override
    public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Removes the stored account for this plugin name. Success with null data is dispatched
        // only when a callback is given.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    @Override
    public KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        String snsid = getName(context);
        // Loads under the same plugin-name key used by saveSinaAccount. It returns whatever is
        // stored, without checking expiry.
        return KTSNSUtils.loadAccount(context, snsid);
    }

    @Override
    public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(R.string.lanvotec_sns_name_sinaweibo);
    }

    @Override
    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(R.string.lanvotec_sinaweibo_prop_region);
    }

    @Override
    public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Null context gives null. Null params give the medium icon. A "target" naming another
        // network gives null. Otherwise only size "medium" yields the icon: {size:"small"} gives
        // null, and {size:"medium"} gives the icon.
        Drawable drawable = null;
        String size, snsName;
        boolean accept = false;

        if (context == null) {
            return null;
        }

        if (params == null) {
            drawable = context.getResources().getDrawable(R.drawable.lanvotec_sns_icon_sina_m);
            return drawable;
        } else {
            size = (String) params.get("size");
            snsName = (String) params.get("target");
        }

        // An empty or missing target is accepted as meaning this network.
        if (!TextUtils.isEmpty(snsName) && !snsName.equals(getName(context))) {
            return null;
        } else {
            accept = true;
        }

        if (accept && "medium".equals(size)) {
            drawable = context.getResources().getDrawable(R.drawable.lanvotec_sns_icon_sina_m);
        }

        return drawable;
    }

    @Override
    public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        String[] shareSNS = null;
        if (context != null) {
            // Returns the configured list of targets as is. A null context gives null instead.
            shareSNS = context.getResources()
                    .getStringArray(R.array.lanvotec_sinaweibo_shareable_targets);
        }

        return shareSNS;
    }

    @Override
    public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // The checks run in order: settings, then network, then the Weibo app. A failing settings
        // check dispatches its own error. With a null callback, nothing is dispatched, but a
        // failing check still returns false.
        if (!checkSinaWeiBoSetting(context, callback).isEmpty()) {
            return false;
        } else if (!SysUtils.isNetworkAvailable(context)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_network_unavailable);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_network_not_inline);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_error_network_set);
            KTPluginError ktError = new KTPluginError(11009, message, reason, suggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        } else if (!isWeiboAppInstalled(context)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_app_unavailable);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_not_install_app);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_error_install_app);
            KTPluginError ktError = new KTPluginError(11001, message, reason, suggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        return true;
    }

    /**
     * With a callback, it stops at the first missing key, secret or redirect URL, dispatches it
     * and returns a one-item list. Without one, all problems are collected. For example, a missing
     * key and secret give one error with a callback and two without. The activity check never
     * returns early, since nothing follows it.
     */
    private ArrayList<KTPluginError> checkSinaWeiBoSetting(Context context, KTPluginExecutor.Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();

        /* minimum setting */
        if (TextUtils.isEmpty(mAppKey)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_description_no_appkey);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_no_appkey);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_appkey);
            KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        if (TextUtils.isEmpty(mAppSecret)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_description_no_appsecret);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_no_appsecret);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_appsecret);
            KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        if (TextUtils.isEmpty(mRedirectURL)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_description_no_redirecturl);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_no_redirecturl);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_redirecturl);
            KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        /* others */
        String activityPath = "com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity";
        // The activity must be declared in this app's manifest under exactly this fully qualified
        // class name.
        if (!checkActivity(context, activityPath)) {
            String message = context.getString(R.string.lanvotec_sinaweibo_error_description_no_ktsinaweiboactivity);
            String reason = context.getString(R.string.lanvotec_sinaweibo_error_no_ktsinaweiboactivity);
            String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_add_ktsinaweiboactivity);
            KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
        }

        return errors;
    }

    private boolean checkActivity(Context context, String activityClassName) {
        String packageName = context.getPackageName();
        try {
            // Lists the activities of the app's own package and matches each name exactly. If the
            // package lookup fails, it logs the error and returns false.
            ActivityInfo[] activities = context
                    .getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activityInfo : activities) {
                if ((activityClassName != null) && activityInfo.name.equals(activityClassName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e(TAG, "checkActivity NameNotFoundException: " + packageName);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> testKeys) {
        /* check integrationTestKeys */
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(mIntegrationErrors);
        if (testKeys != null) {
            // Test keys are read as three consecutive entries from the start index: app key, app
            // secret, redirect URL. For example, start 3 reads keys[3], keys[4] and keys[5]. Each
            // configured value that equals its test value adds an 11002 error to a copy of the
            // setting errors, so repeated calls don't pile up the same errors.
            String[] keys = (String[]) testKeys.get(KEY_TESTKEYS);
            if (keys != null) {
                Object start = testKeys.get(KEY_TESTKEYS_STARTINDEX);
                if (start != null) {
                    // The start value must be an Integer, and index + 2 must be within keys.
                    // Otherwise the cast or the array reads throw.
                    int index = (Integer) start;
                    String appkey = keys[index];
                    String appsecret = keys[index + 1];
                    String redirectURL = keys[index + 2];

                    // The configured value is compared against the test value, so a null
                    // configured value is skipped and a null test value never matches.
                    if (mAppKey != null && mAppKey.equals(appkey)) {
                        String message = context.getString(R.string.lanvotec_sinaweibo_error_description_test_appkey);
                        String reason = context.getString(R.string.lanvotec_sinaweibo_error_test_appkey);
                        String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_appkey);
                        KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
                        errors.add(ktError);
                    }

                    if (mAppSecret != null && mAppSecret.equals(appsecret)) {
                        String message = context.getString(R.string.lanvotec_sinaweibo_error_description_test_appsecret);
                        String reason = context.getString(R.string.lanvotec_sinaweibo_error_test_appsecret);
                        String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_appsecret);
                        KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
                        errors.add(ktError);
                    }

                    if (mRedirectURL != null && mRedirectURL.equals(redirectURL)) {
                        String message = context.getString(R.string.lanvotec_sinaweibo_error_description_test_redirecturl);
                        String reason = context.getString(R.string.lanvotec_sinaweibo_error_test_redirecturl);
                        String suggestion = context.getString(R.string.lanvotec_sinaweibo_suggestion_set_redirecturl);
                        KTPluginError ktError = new KTPluginError(11002, message, reason, suggestion, context);
                        errors.add(ktError);
                    }
                }
            }
        }

        return errors;
    }

    @Override
    public String localizedName(Context context) {
        // Same name as the three-argument overload, with no params or callback.
        return localizedName(context, null, null);
    }

    /**
     * Returns null for an empty response or any parse failure. Exceptions are swallowed without
     * logging.
     */
    private static final KTSNSUser userFromString(String response) {
        KTSNSUser user = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jo = new JSONObject(response);
                user = userFromJSON(jo);
            } catch (Exception e) {
            }
        }

        return user;
    }

    /**
     * Missing fields become empty strings through optString. A null object gives a null user.
     */
    private static final KTSNSUser userFromJSON(JSONObject jo) {

        KTSNSUser user = null;

        if (jo != null) {
            user = new KTSNSUser();

            String avatarUrl = jo.optString("profile_image_url");
            user.setAvatarUrl(avatarUrl);

            String largeUrl = jo.optString("avatar_large");
            // Falls back to the small avatar when "avatar_large" is missing or empty, so the large
            // URL is empty only if both are.
            largeUrl = TextUtils.isEmpty(largeUrl) ? avatarUrl : largeUrl;
            user.setLargeAvatarUrl(largeUrl);

            user.setCity(jo.optString("location"));
            user.setIntroduction(jo.optString("description"));
            user.setNickname(jo.optString("name"));
            user.setScreenName(jo.optString("screen_name"));
            // Gender is mapped to a number by getGender: "m" gives 1, "f" gives 2, anything else
            // gives 0.
            user.setGender(getGender(jo.optString("gender")));
            // optString turns a numeric id into its decimal string form.
            user.setUserId(jo.optString("id"));
            // Fixed type tag set on every user parsed here, both single profiles and friends.
            user.setSnsType("sina_weibo");
        }

        return user;
    }

    /**
     * Returns null for an empty response, a missing "users" array, or a parse error (which is
     * logged). Otherwise it returns a list with one entry per array element.
     */
    private static final ArrayList<KTSNSUser> usersFromString(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jo = new JSONObject(response);
                JSONArray users = jo.optJSONArray("users");
                if (users != null) {
                    ArrayList<KTSNSUser> uList = new ArrayList<KTSNSUser>();
                    for (int i = 0, len = users.length(); i < len; i++) {
                        JSONObject json = users.optJSONObject(i);
                        // An element that is not a JSON object yields null from optJSONObject, so
                        // a null user is added. It still counts toward the 50-per-page check.
                        KTSNSUser u = userFromJSON(json);
                        uList.add(u);
                    }

                    return uList;
                }
            } catch (Exception e) {
                KTLog.e(TAG, "", e);
                return null;
            }
        }

        return null;
    }

    private static final int getGender(String gender) {
        // Any value other than exactly "m" or "f", including null or "", maps to 0.
        int g = 0;
        if ("m".equals(gender)) {
            g = 1;
        } else if ("f".equals(gender)) {
            g = 2;
        }

        return g;
    }

    @Override
    public String getDisabledActions(Context context) {
        // Comma-separated list of action names from a string resource. getAbledActions reads it.
        return context.getString(R.string.lanvotec_sinaweibo_prop_disable_features);
    }

    @Override
    public ArrayList<String> getAbledActions(Context context) {
        // Starts with all three actions and removes the disabled ones. For example,
        // "authorize,requestFriends" leaves only "weibo_share".
        ArrayList<String> abledActions = new ArrayList<String>();

        /* enabled action support */
        abledActions.add("weibo_login");
        abledActions.add("weibo_share");
        abledActions.add("weibo_friends");

        /* disabled action support */
        String disableFeaturesStr = getDisabledActions(context);
        if (!TextUtils.isEmpty(disableFeaturesStr)) {
            // Split on bare commas without trimming, so " postStatus" with a leading space does
            // not match and the action stays enabled.
            String[] disableFeatures = disableFeaturesStr.split(",");
            for (int index = 0; index < disableFeatures.length; ++index) {
                if ("authorize".equals(disableFeatures[index])) {
                    abledActions.remove("weibo_login");
                }

                if ("postStatus".equals(disableFeatures[index])) {
                    abledActions.remove("weibo_share");
                }

                if ("requestFriends".equals(disableFeatures[index])) {
                    abledActions.remove("weibo_friends");
                }
            }
        }

        return abledActions;
    }
}
