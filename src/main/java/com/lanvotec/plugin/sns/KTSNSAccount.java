/*
 * A plain holder for one network's sign-in state. KTSNSUtils writes all five string fields to
 * preferences and reads them back, so any field may be null after a load.
 */
package com.lanvotec.plugin.sns;

/**
 * The signed-in account of one social network, as stored by KTSNSUtils.
 */
public class KTSNSAccount {

    private String userId;
    private String accessToken;
    private String snsId;
    private String refreshToken;
    /**
     * Kept as a string, and nothing here parses it.
     */
    private String tokenExitTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenExitTime() {
        return tokenExitTime;
    }

    public void setTokenExitTime(String tokenExitTime) {
        this.tokenExitTime = tokenExitTime;
    }
}
