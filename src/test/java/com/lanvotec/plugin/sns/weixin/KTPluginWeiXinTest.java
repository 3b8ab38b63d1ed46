/*
 * Drives the WeChat plugin under Robolectric, with a StandInServer holding one user whose sign-in
 * code is code-meimei. The WeChat app is played in two steps. request() reads the intent the
 * plugin started on the application and checks that it targets com.tencent.mm. answer() then
 * starts the host's WXEntryActivity with the app's reply, which must be passed on before the
 * activity finishes. The authorize() helper chains both steps for a successful sign-in, and later
 * tests use the saved account for token refresh and user info.
 */
package com.lanvotec.plugin.sns.weixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.lanvotec.example.wxapi.WXEntryActivity;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.Hosts;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KTPluginWeiXinTest {

    private Activity host;
    private KTPluginWeiXin plugin;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        JSONObject user = new JSONObject().put("openid", "o_meimei").put("nickname", "Han Meimei").put("sex", 1)
                .put("province", "Guangdong").put("city", "Shenzhen").put("headimgurl", "http://img/meimei/0")
                .put("code", "code-meimei");
        server = Hosts.server(new JSONObject().put("weixin", new JSONArray().put(user)).toString());
        host = Hosts.host();
        Hosts.install("com.tencent.mm");
        plugin = new KTPluginWeiXin();
        plugin.onCreate(host);
    }

    @After
    public void tearDown() {
        server.stop();
        // The listener is static, so clearing it keeps a listener left by one test from receiving
        // the next test's answers.
        KTWeiXinRequest.mListener = null;
    }

    /** What the plugin last asked of the WeChat app. */
    private static Intent request() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    /** Plays the WeChat app's answer: it starts the host's WXEntryActivity. */
    private static void answer(Intent answer) {
        // Every answer also carries an errStr extra; setup runs the entry activity's onCreate,
        // after which it must be finishing.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer.putExtra("errStr", "")).setup().get();
        assertTrue(entry.isFinishing());
    }

    private static Intent signIn(int errCode, String code) {
        // errCode 0 with a code is the consenting answer; the tests pass -2 and -4 with no code
        // for the refusals.
        return new Intent().putExtra("respType", "auth").putExtra("errCode", errCode).putExtra("code", code)
                .putExtra("state", "lanvotec_plugin_sns_author");
    }

    private KTSNSAccount authorize() throws Exception {
        Hosts.Result result = new Hosts.Result();
        plugin.authorize(host, null, result);
        Intent request = request();
        assertEquals("auth", request.getStringExtra("reqType"));
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));
        answer(signIn(0, "code-meimei"));
        return (KTSNSAccount) result.await().data;
    }

    @Test
    public void authorizeTradesTheCodeForAnAccount() throws Exception {
        KTSNSAccount account = authorize();
        assertEquals("o_meimei", account.getUserId());
        // The token exit time must read 7200 as a string, and a refresh token must be saved with
        // the account.
        assertEquals("7200", account.getTokenExitTime());
        assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
        assertNotNull(plugin.account(host, null, null).getRefreshToken());

        Hosts.Result cancel = new Hosts.Result();
        plugin.authorize(host, null, cancel);
        // errCode -2 must give 11005 and -4 must give 11007; neither carries a code.
        answer(signIn(-2, null));
        assertEquals(11005, cancel.code());

        Hosts.Result denied = new Hosts.Result();
        plugin.authorize(host, null, denied);
        answer(signIn(-4, null));
        assertEquals(11007, denied.code());

        Hosts.Result badCode = new Hosts.Result();
        plugin.authorize(host, null, badCode);
        // WeChat consents, but the server knows no such code, which must give 11004.
        answer(signIn(0, "no-such-code"));
        assertEquals(11004, badCode.code());

        // With the server stopped the code cannot be traded, which must give 11006.
        server.stop();
        Hosts.Result offline = new Hosts.Result();
        plugin.authorize(host, null, offline);
        answer(signIn(0, "code-meimei"));
        assertEquals(11006, offline.code());
    }

    /**
     * Posts a web-page share to target with the given image, plays WeChat's answer errCode and
     * checks the callback code against expected. The request's thumbnail bytes must stay under
     * 32768 bytes and decode to a bitmap no wider than 128 pixels, whatever form the image took.
     */
    private Intent share(String target, Object image, int errCode, int expected) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", "A title");
        // 300 characters of content alongside the 7-character title.
        params.put("content", String.join("", java.util.Collections.nCopies(60, "text ")));
        params.put("url", "http://a.example/p");
        params.put("target", target);
        params.put("image", image);
        Hosts.Result result = new Hosts.Result();
        assertTrue(plugin.postStatus(host, params, result));
        Intent request = request();
        answer(new Intent().putExtra("errCode", errCode));
        assertEquals(expected, result.code());
        assertEquals("http://a.example/p", request.getStringExtra("webpageUrl"));
        byte[] thumb = request.getByteArrayExtra("thumbData");
        assertTrue(thumb.length > 0 && thumb.length < 32768);
        assertTrue(BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth() <= 128);
        return request;
    }

    private static Bitmap noise(int size) {
        // A fixed seed gives the same pixels every run, and random colours compress badly, so the
        // larger images really test the thumbnail size limit.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        return bitmap;
    }

    @Test
    public void postStatusSharesAWebPageToFriendsOrGroup() throws Exception {
        // The 400-pixel PNG goes in as a file path, the 600-pixel image as a Bitmap and the
        // 200-pixel JPEG as bytes, so all three image forms are covered.
        File path = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            noise(400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent friends = share("weixin", path.getPath(), 0, 0);
        // Target weixin must be scene 0, and weixin_group scene 1.
        assertEquals(0, friends.getIntExtra("scene", -1));
        assertEquals("A title", friends.getStringExtra("title"));
        assertTrue(friends.getStringExtra("description").startsWith("text text"));

        Intent group = share("weixin_group", noise(600), -2, 11005);
        assertEquals(1, group.getIntExtra("scene", -1));
        // The group share's title must be 250 characters long, though the given title has 7 and
        // the content 300.
        assertEquals(250, group.getStringExtra("title").length());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        noise(200).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // errCode -3 must give 11007.
        share("weixin", jpeg.toByteArray(), -3, 11007);
    }

    @Test
    public void postStatusNeedsUrlAndText() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", "A title");
        Hosts.Result noUrl = new Hosts.Result();
        // A missing url and, separately, a missing title and content each give false and 11002.
        assertFalse(plugin.postStatus(host, params, noUrl));
        assertEquals(11002, noUrl.code());

        params.put("url", "http://a.example/p");
        params.remove("title");
        Hosts.Result noText = new Hosts.Result();
        assertFalse(plugin.postStatus(host, params, noText));
        assertEquals(11002, noText.code());
    }

    @Test
    public void requestUserInfoRefreshesThenGetsTheUser() throws Exception {
        KTSNSAccount account = authorize();
        Hosts.Result result = new Hosts.Result();
        plugin.requestUserInfo(host, null, result);
        KTSNSUser user = (KTSNSUser) result.await().data;
        assertEquals("o_meimei", user.getUserId());
        assertEquals("Han Meimei", user.getNickname());
        // Province and city are joined with a space, and the headimgurl ending in 0 must come back
        // ending in 132.
        assertEquals("Guangdong Shenzhen", user.getCity());
        assertEquals("http://img/meimei/132", user.getAvatarUrl());
        assertEquals(1, user.getGender());
        // The saved token differs from the one first issued, so the call refreshed the token
        // before fetching the user.
        assertFalse(account.getAccessToken().equals(plugin.account(host, null, null).getAccessToken()));
    }

    @Test
    public void requestUserInfoWithARejectedRefreshTokenFails() throws Exception {
        KTSNSAccount account = authorize();
        // The saved account gets a refresh token the server rejects; the failure must be 11006,
        // with the server's error code in the description.
        account.setRefreshToken("stale");
        KTSNSUtils.saveAccount(host, account, "weixin");
        Hosts.Result result = new Hosts.Result();
        plugin.requestUserInfo(host, null, result);
        assertEquals(11006, result.code());
        assertEquals("errorCode= 40030", result.error.description);
    }

    @Test
    public void requestUserInfoWithoutAccountAuthorizes() throws Exception {
        Hosts.Result result = new Hosts.Result();
        plugin.requestUserInfo(host, null, result);
        assertEquals("auth", request().getStringExtra("reqType"));
        answer(signIn(0, "code-meimei"));
        // Without an account the call ends after sign-in, and the result holds the KTSNSAccount,
        // not a KTSNSUser.
        assertEquals("o_meimei", ((KTSNSAccount) result.await().data).getUserId());
    }

    @Test
    public void checksReportMissingSettingsAppAndNetwork() throws Exception {
        assertTrue(plugin.checkAvailability(host, null, new Hosts.Result()));
        HashMap<String, Object> testKeys = new HashMap<String, Object>();
        testKeys.put("testKeys", new String[] {"wx_sample_app_id"});
        testKeys.put("testKeysStart", 0);
        // With the test key read from index 0, the first error must be 11002.
        assertEquals(11002, plugin.integrationError(host, testKeys).get(0).code);

        Hosts.Result friends = new Hosts.Result();
        plugin.requestFriends(host, null, friends);
        // requestFriends fails with 11008 even with the app and settings in place.
        assertEquals(11008, friends.code());

        shadowOf(host.getPackageManager()).removePackage("com.tencent.mm");
        assertFalse(plugin.checkAvailability(host, null, null));
        Hosts.Result noApp = new Hosts.Result();
        assertFalse(plugin.checkAvailability(host, null, noApp));
        assertEquals(11001, noApp.code());

        PackageInfo self = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        self.activities = Arrays.stream(self.activities).filter(a -> !a.name.endsWith("WXEntryActivity"))
                .toArray(ActivityInfo[]::new);
        Hosts.Result noEntry = new Hosts.Result();
        // With the app still removed this gives 11002, not 11001, so the entry-activity check
        // comes before the app check.
        assertFalse(plugin.checkAvailability(host, null, noEntry));
        assertEquals(11002, noEntry.code());

        self.applicationInfo.metaData.remove("WEIXIN_APPID");
        // A new plugin runs onCreate without WEIXIN_APPID in the metadata.
        KTPluginWeiXin unset = new KTPluginWeiXin();
        unset.onCreate(host);
        Hosts.Result noId = new Hosts.Result();
        assertFalse(unset.checkAvailability(host, null, noId));
        assertEquals(11002, noId.code());

        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Hosts.Result offline = new Hosts.Result();
        // The old plugin is used here; with the app and entry activity gone, authorize still
        // reports 11009, so its network check comes first.
        assertFalse(plugin.authorize(host, null, offline));
        assertEquals(11009, offline.code());
    }

    @Test
    public void describesItselfByTarget() {
        assertEquals("weixin", plugin.getName(host));
        assertEquals("sns", plugin.getCategory(host));
        assertEquals(2, plugin.getPriority(host));
        assertEquals("1.0", plugin.getVersion(host));
        assertEquals("China", plugin.region(host, null, null));
        assertEquals("local", plugin.property(host, "image.path.type"));
        assertArrayEquals(new String[] {"weixin", "weixin_group"}, plugin.shareableTargets(host, null, null));
        assertEquals(Arrays.asList("wechat_login", "wechat_share"), plugin.getAbledActions(host));

        HashMap<String, Object> params = new HashMap<String, Object>();
        assertEquals("WeChat", plugin.localizedName(host, params, null));
        // Without a size no icon is given.
        assertNull(plugin.localizedIcon(host, params, null));
        params.put("size", "medium");
        // With size medium the icon is the friends drawable; adding target weixin_group switches
        // both name and icon to the group ones.
        int friends = shadowOf(plugin.localizedIcon(host, params, null)).getCreatedFromResId();
        assertEquals(R.drawable.lanvotec_sns_icon_wx_friends_m, friends);
        params.put("target", "weixin_group");
        assertEquals("WeChat Moments", plugin.localizedName(host, params, null));
        int group = shadowOf(plugin.localizedIcon(host, params, null)).getCreatedFromResId();
        assertEquals(R.drawable.lanvotec_sns_icon_wx_group_m, group);
    }

    @Test
    public void clearAuthorizationForgetsTheAccount() throws Exception {
        authorize();
        Hosts.Result result = new Hosts.Result();
        plugin.clearAuthorization(host, null, result);
        assertEquals(0, result.code());
        assertNull(plugin.account(host, null, null));
    }
}
