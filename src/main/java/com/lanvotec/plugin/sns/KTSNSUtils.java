/*
 * Stores one KTSNSAccount per network name, each in its own private SharedPreferences file named
 * with a fixed prefix plus the name, so networks never share keys. saveAccount writes the five
 * fields, loadAccount rebuilds them, and clearAuthorization empties the file.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one account for each social network, in SharedPreferences named after it.
 */
public class KTSNSUtils {

    private static final String PREFS_PREFIX = "lanvotec_sns_account_";

    private static SharedPreferences prefs(Context context, String snsName) {
        return context.getSharedPreferences(PREFS_PREFIX + snsName, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously before it returns. A null access token is stored as a removal,
     * because putString with null removes the key, so loadAccount then returns null.
     */
    public static void saveAccount(Context context, KTSNSAccount account, String snsName) {
        prefs(context, snsName).edit()
                .putString("userId", account.getUserId())
                .putString("accessToken", account.getAccessToken())
                .putString("snsId", account.getSnsId())
                .putString("refreshToken", account.getRefreshToken())
                .putString("tokenExitTime", account.getTokenExitTime())
                .commit();
    }

    /**
     * @return the account saved under this name, or null when there is none.
     */
    public static KTSNSAccount loadAccount(Context context, String snsName) {
        SharedPreferences prefs = prefs(context, snsName);
        // The presence of accessToken alone decides whether an account exists; the other fields
        // may still be null.
        if (!prefs.contains("accessToken")) {
            return null;
        }
        KTSNSAccount account = new KTSNSAccount();
        account.setUserId(prefs.getString("userId", null));
        account.setAccessToken(prefs.getString("accessToken", null));
        account.setSnsId(prefs.getString("snsId", null));
        account.setRefreshToken(prefs.getString("refreshToken", null));
        account.setTokenExitTime(prefs.getString("tokenExitTime", null));
        return account;
    }

    /**
     * Removes every key, after which loadAccount returns null.
     */
    public static void clearAuthorization(Context context, String snsName) {
        prefs(context, snsName).edit().clear().commit();
    }
}
