// Stand-in for the Weibo Android SDK: an access token read from a sign-in answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a token from a sign-in Bundle or JSON string, giving null when the input, its JSON or its
 * access_token is missing, bad or empty; expires_in seconds become an absolute expiry, so 3600
 * gives now plus 3,600,000 ms.
 */
public class Oauth2AccessToken {

    private String mUid;
    private String mToken;
    private String mRefreshToken;
    private long mExpiresTime;

    public Oauth2AccessToken() {
    }

    @SuppressWarnings("deprecation")
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return create(bundle.get("uid"), bundle.get("access_token"),
                bundle.get("expires_in"), bundle.get("refresh_token"));
    }

    public static Oauth2AccessToken parseAccessToken(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(json);
            return create(opt(jo, "uid"), opt(jo, "access_token"),
                    opt(jo, "expires_in"), opt(jo, "refresh_token"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object opt(JSONObject jo, String key) {
        return jo.isNull(key) ? null : jo.opt(key);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Oauth2AccessToken create(Object uid, Object token, Object expiresIn,
            Object refreshToken) {
        if (TextUtils.isEmpty(text(token))) {
            return null;
        }
        Oauth2AccessToken result = new Oauth2AccessToken();
        result.mUid = text(uid);
        result.mToken = text(token);
        result.mRefreshToken = text(refreshToken);
        if (expiresIn != null) {
            try {
                long seconds = Long.parseLong(text(expiresIn));
                result.mExpiresTime = System.currentTimeMillis() + seconds * 1000L;
            } catch (NumberFormatException e) {
                // Left at 0: the session is not valid.
            }
        }
        return result;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && mExpiresTime > System.currentTimeMillis();
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
