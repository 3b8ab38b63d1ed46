/*
 * A plain bean of profile fields that plugins fill in and hand to callbacks, either singly for
 * user info or in a list for friends. All fields start as null except gender, which starts at 0,
 * the unknown code. Nothing checks that setGender gets 0, 1 or 2. The example prints the nickname,
 * screen name, city and id.
 */
package com.lanvotec.plugin.sns;

/**
 * A user of a social network, as a plugin hands it to its host.
 */
public class KTSNSUser {

    /**
     * The two avatar sizes are kept separately; neither is derived from the other.
     */
    private String avatarUrl;
    private String largeAvatarUrl;
    private String city;
    private String introduction;
    private String nickname;
    private String screenName;
    private String userId;
    private String snsType;
    /** 0 unknown, 1 male, 2 female. */
    private int gender;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    public void setLargeAvatarUrl(String largeAvatarUrl) {
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSnsType() {
        return snsType;
    }

    public void setSnsType(String snsType) {
        this.snsType = snsType;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
