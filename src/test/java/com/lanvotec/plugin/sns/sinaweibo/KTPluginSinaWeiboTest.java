/*
 * Drives the Sina Weibo plugin through its public calls under Robolectric, with a StandInServer
 * holding one user (1001) and 120 friends (2001 to 2120). The Weibo app is played by hand:
 * started() builds the KTSinaWeiboActivity the plugin launched from the host, and answerSignIn()
 * feeds that activity the sign-in result the app would return, after which the activity must
 * finish. Tests that need an account first sign in with token("1001") so later calls find it
 * saved. Calls made without an account must start the same sign-in flow before doing their work.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.Hosts;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KTPluginSinaWeiboTest {

    private Activity host;
    private KTPluginSinaWeibo plugin;
    private StandInServer server;

    /**
     * The friend ids go in both as user records and as the friends list of 1001, so requestFriends
     * can turn every id into a named user.
     */
    @Before
    public void setUp() throws Exception {
        JSONArray users = new JSONArray();
        JSONArray friends = new JSONArray();
        for (int id = 2001; id <= 2120; id++) {
            users.put(new JSONObject().put("id", id).put("name", "friend " + id));
            friends.put(id);
        }
        users.put(new JSONObject().put("id", 1001).put("name", "Li Lei").put("screen_name", "lilei")
                .put("location", "Beijing").put("gender", "m").put("profile_image_url", "http://img/1001")
                .put("friends", friends));
        server = Hosts.server(new JSONObject().put("weibo", users).toString());
        host = Hosts.host();
        // Registers com.sina.weibo so the plugin's app check passes;
        // checksReportMissingSettingsNetworkAndApp removes it again.
        Hosts.install("com.sina.weibo");
        plugin = new KTPluginSinaWeibo();
        plugin.onCreate(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the plugin's activity as Android would, and returns it with what it asked of the Weibo app. */
    private ActivityController<KTSinaWeiboActivity> started() {
        // Takes the intent the plugin started from the host and fails unless it targets
        // KTSinaWeiboActivity. It then builds that activity with the intent through setup, so
        // onCreate sees the plugin's extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KTSinaWeiboActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(KTSinaWeiboActivity.class, intent).setup();
    }

    /** Plays the Weibo app's sign-in answer to the started KTSinaWeiboActivity. */
    private Intent answerSignIn(int resultCode, Intent answer) {
        KTSinaWeiboActivity activity = started().get();
        // The activity must have asked the Weibo app for a result; that request intent is returned
        // so tests can check its package, appKey and scope.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        assertTrue(activity.isFinishing());
        return request.intent;
    }

    /**
     * A sign-in answer in the shape the plugin reads; token(null) stores a null uid extra, which
     * the plugin must treat as a failure.
     */
    private static Intent token(String uid) {
        return new Intent().putExtra("uid", uid).putExtra("access_token", "tok-" + uid).putExtra("expires_in", "3600");
    }

    @Test
    public void authorizeSavesTheAccountThatTheWeiboAppAnswers() throws Exception {
        Hosts.Result result = new Hosts.Result();
        assertTrue(plugin.authorize(host, null, result));
        // Answers with uid 1001, so the saved account must hold token tok-1001.
        Intent request = answerSignIn(Activity.RESULT_OK, token("1001"));

        assertEquals("com.sina.weibo", request.getPackage());
        assertEquals("1234567890", request.getStringExtra("appKey"));
        assertEquals("email,friendships_groups_read", request.getStringExtra("scope"));
        KTSNSAccount account = (KTSNSAccount) result.await().data;
        assertEquals("1001", account.getUserId());
        assertEquals("tok-1001", plugin.account(host, null, null).getAccessToken());
        assertEquals("sinaweibo", plugin.account(host, null, null).getSnsId());
        // The account is stored under sinaweibo only, so the weixin slot stays empty.
        assertNull(KTSNSUtils.loadAccount(host, "weixin"));
    }

    @Test
    public void authorizeFailsOnCancelMissingUidOrError() throws Exception {
        Hosts.Result cancel = new Hosts.Result();
        plugin.authorize(host, null, cancel);
        answerSignIn(Activity.RESULT_CANCELED, null);
        // code() blocks until the callback arrives; a cancelled sign-in must give 11005.
        assertEquals(11005, cancel.code());

        Hosts.Result noUid = new Hosts.Result();
        plugin.authorize(host, null, noUid);
        answerSignIn(Activity.RESULT_OK, token(null));
        assertEquals(11006, noUid.code());

        Hosts.Result error = new Hosts.Result();
        plugin.authorize(host, null, error);
        // An answer with only an error extra: its text must pass through as the error description,
        // and no account may be saved.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(11006, error.code());
        assertEquals("denied", error.error.description);
        assertNull(plugin.account(host, null, null));
    }

    @Test
    public void postStatusSharesUrlAndContentAndReportsTheAnswer() throws Exception {
        // 150 characters of content. With the url and one space in front, the text is 18 + 1 + 150
        // = 169 characters. The plugin must cut it to 140: the url, the space and the first 121
        // content characters.
        String content = String.join("", Collections.nCopies(30, "hello"));
        // Weibo answer codes 0, 1 and 2 must map to callback codes 0, 11005 and 11006, in that
        // order.
        int[] answers = {0, 1, 2};
        int[] codes = {0, 11005, 11006};
        for (int i = 0; i < answers.length; i++) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("content", content);
            params.put("url", "http://a.example/p");
            params.put("image", "/sdcard/pic.jpg");
            Hosts.Result result = new Hosts.Result();
            assertTrue(plugin.postStatus(host, params, result));
            ActivityController<KTSinaWeiboActivity> share = started();
            Intent request = shadowOf(share.get()).getNextStartedActivity();
            assertEquals("com.sina.weibo", request.getPackage());
            assertEquals(("http://a.example/p " + content).substring(0, 140), request.getStringExtra("text"));
            assertEquals("/sdcard/pic.jpg", request.getStringExtra("imagePath"));
            // Recreating the activity must not send the share request a second time, so no new
            // intent may appear.
            share.recreate();
            assertNull(shadowOf(share.get()).getNextStartedActivity());

            // The Weibo app's answer arrives through onNewIntent; it must both settle the callback
            // and finish the activity.
            share.newIntent(new Intent().putExtra("errCode", answers[i]).putExtra("errMsg", "failed"));
            assertEquals(codes[i], result.code());
            assertTrue(share.get().isFinishing());
        }
    }

    @Test
    public void postStatusWithoutContentFails() throws Exception {
        Hosts.Result result = new Hosts.Result();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", "http://a.example/p");
        // Without content the call fails at once: it returns false, the callback gets 11004, and
        // no activity is started.
        assertFalse(plugin.postStatus(host, params, result));
        assertEquals(11004, result.code());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void requestUserInfoGetsTheSignedInUser() throws Exception {
        plugin.authorize(host, null, null);
        answerSignIn(Activity.RESULT_OK, token("1001"));

        Hosts.Result result = new Hosts.Result();
        // Uses the account from the sign-in above; the record of 1001 must give gender m as 1 and
        // profile_image_url as the large avatar.
        plugin.requestUserInfo(host, null, result);
        KTSNSUser user = (KTSNSUser) result.await().data;
        assertEquals("1001", user.getUserId());
        assertEquals("Li Lei", user.getNickname());
        assertEquals("lilei", user.getScreenName());
        assertEquals("Beijing", user.getCity());
        assertEquals(1, user.getGender());
        assertEquals("http://img/1001", user.getLargeAvatarUrl());
    }

    @Test
    public void requestUserInfoWithoutTokenAuthorizesThenGetsTheUser() throws Exception {
        Hosts.Result result = new Hosts.Result();
        // With no saved account the call starts sign-in first and, once that succeeds, goes on to
        // fetch the user.
        plugin.requestUserInfo(host, null, result);
        answerSignIn(Activity.RESULT_OK, token("1001"));
        assertEquals("Li Lei", ((KTSNSUser) result.await().data).getNickname());
    }

    @Test
    public void requestFriendsPagesThroughAllFriends() throws Exception {
        plugin.authorize(host, null, null);
        answerSignIn(Activity.RESULT_OK, token("1001"));

        Hosts.Result result = new Hosts.Result();
        plugin.requestFriends(host, null, result);
        ArrayList<?> friends = (ArrayList<?>) result.await().data;
        // All 120 friends come back in one result, the last being friend 2120, so data order is
        // kept across pages.
        assertEquals(120, friends.size());
        assertEquals("friend 2120", ((KTSNSUser) friends.get(119)).getNickname());
    }

    @Test
    public void requestFriendsWithoutTokenAuthorizesThenGetsFriends() throws Exception {
        Hosts.Result result = new Hosts.Result();
        plugin.requestFriends(host, null, result);
        answerSignIn(Activity.RESULT_OK, token("1001"));
        assertEquals(120, ((ArrayList<?>) result.await().data).size());

        Hosts.Result cancel = new Hosts.Result();
        // Clearing the account makes the next requestFriends sign in again; cancelling that
        // sign-in fails the friends call with 11005.
        plugin.clearAuthorization(host, null, null);
        plugin.requestFriends(host, null, cancel);
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertEquals(11005, cancel.code());
    }

    @Test
    public void requestFriendsStartsAtPageOneAgainAfterAFailedPage() throws Exception {
        plugin.authorize(host, null, null);
        answerSignIn(Activity.RESULT_OK, token("1001"));
        // A server whose first page is full and whose second page fails.
        List<String> pages = Collections.synchronizedList(new ArrayList<String>());
        // A local HttpServer on a free port records the page number of every request. It answers
        // 50 empty users each time, with status 200 for page 1 and 500 for any other page.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Keeps only the digits after page=; a query without page= would be recorded whole.
            String page = exchange.getRequestURI().getQuery().replaceAll(".*page=(\\d+).*", "$1");
            pages.add(page);
            byte[] body = ("{\"users\":[" + String.join(",", Collections.nCopies(50, "{}")) + "]}").getBytes();
            exchange.sendResponseHeaders("1".equals(page) ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Repoints only the Weibo API; the next setUp points it back at the StandInServer.
        System.setProperty("weibo.api.host", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            for (int call = 0; call < 2; call++) {
                Hosts.Result result = new Hosts.Result();
                plugin.requestFriends(host, null, result);
                assertEquals(11006, result.code());
            }
        } finally {
            failing.stop(0);
        }
        // Each of the two calls asked for page 1, then page 2, and stopped. So after a failed page
        // the next call starts again from page 1 rather than where the last one stopped.
        assertEquals(Arrays.asList("1", "2", "1", "2"), pages);
    }

    @Test
    public void requestFriendsOfUnknownUserFails() throws Exception {
        plugin.authorize(host, null, null);
        // Uid 999 has no record in the server data, so the friends call must fail with 11006.
        answerSignIn(Activity.RESULT_OK, token("999"));
        Hosts.Result result = new Hosts.Result();
        plugin.requestFriends(host, null, result);
        assertEquals(11006, result.code());
    }

    @Test
    public void checksReportMissingSettingsNetworkAndApp() throws Exception {
        assertTrue(plugin.checkAvailability(host, null, new Hosts.Result()));
        // With the host's own settings no integration errors are reported.
        assertTrue(plugin.integrationError(host, null).isEmpty());

        HashMap<String, Object> testKeys = new HashMap<String, Object>();
        testKeys.put("testKeys", new String[] {"x", "1234567890", "sample_weibo_app_secret", "http://www.example.com/oauth"});
        testKeys.put("testKeysStart", 1);
        // Four test keys, read from index 1; the plugin must report three errors, the last with
        // 11002.
        ArrayList<KTPluginError> errors = plugin.integrationError(host, testKeys);
        assertEquals(3, errors.size());
        assertEquals(11002, errors.get(2).code);

        shadowOf(host.getPackageManager()).removePackage("com.sina.weibo");
        // A null callback is allowed here; the check still returns false.
        assertFalse(plugin.checkAvailability(host, null, null));
        Hosts.Result noApp = new Hosts.Result();
        assertFalse(plugin.authorize(host, null, noApp));
        assertEquals(11001, noApp.code());

        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Hosts.Result offline = new Hosts.Result();
        // Null params would otherwise fail for missing content with 11004. Getting 11009 shows
        // that the network check comes before the content check.
        assertFalse(plugin.postStatus(host, null, offline));
        assertEquals(11009, offline.code());

        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.remove("SINAWEIBO_APPKEY");
        // A new plugin is created so that onCreate runs with SINAWEIBO_APPKEY gone from the host's
        // metadata.
        KTPluginSinaWeibo unset = new KTPluginSinaWeibo();
        unset.onCreate(host);
        assertEquals(1, unset.integrationError(host, null).size());
        assertEquals(3, unset.integrationError(host, testKeys).size());
        Hosts.Result noKey = new Hosts.Result();
        assertFalse(unset.checkAvailability(host, null, noKey));
        assertEquals(11002, noKey.code());
    }

    @Test
    public void describesItself() {
        assertEquals("sinaweibo", plugin.getName(host));
        assertEquals("sns", plugin.getCategory(host));
        assertEquals(1, plugin.getPriority(host));
        assertEquals("1.0", plugin.getVersion(host));
        assertEquals("China", plugin.region(host, null, null));
        assertEquals("visible", plugin.property(host, "friends_hint_visibility"));
        assertEquals("Sina Weibo", plugin.localizedName(host));
        assertEquals(Arrays.asList("sinaweibo"), Arrays.asList(plugin.shareableTargets(host, null, null)));
        assertEquals("", plugin.getDisabledActions(host));
        assertEquals(Arrays.asList("weibo_login", "weibo_share", "weibo_friends"), plugin.getAbledActions(host));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("size", "medium");
        // A size alone gives an icon, but a target other than sinaweibo gives null.
        assertNotNull(plugin.localizedIcon(host, params, null));
        params.put("target", "weixin");
        assertNull(plugin.localizedIcon(host, params, null));
    }

    @Test
    public void clearAuthorizationForgetsTheAccount() throws Exception {
        plugin.authorize(host, null, null);
        answerSignIn(Activity.RESULT_OK, token("1001"));
        assertNotNull(plugin.account(host, null, null));

        Hosts.Result result = new Hosts.Result();
        // Clearing reports success through the callback with no error, so code() is 0.
        plugin.clearAuthorization(host, null, result);
        assertEquals(0, result.code());
        assertNull(plugin.account(host, null, null));
    }
}
