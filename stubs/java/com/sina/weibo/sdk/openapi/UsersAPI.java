// Stand-in for the Weibo Android SDK: the users part of the Weibo API.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class UsersAPI {

    private final Context mContext;
    private final String mAppKey;
    private final Oauth2AccessToken mAccessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.add("uid", String.valueOf(uid));
        params.add("access_token", mAccessToken.getToken());
        // The host comes from the weibo.api.host system property here, while the SDK always sends
        // to api.weibo.com.
        String host = System.getProperty("weibo.api.host", "https://api.weibo.com");
        new AsyncWeiboRunner(mContext).requestAsync(host + "/2/users/show.json", params, "GET",
                listener);
    }
}
