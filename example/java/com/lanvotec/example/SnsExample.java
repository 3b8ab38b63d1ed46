/*
 * Runs both social-network plugins end to end under Robolectric against a StandInServer built from
 * example/data.json. run points the Weibo API and network host properties at the server, registers
 * the two apps' packages and builds a host Activity. It then drives each plugin in turn: onCreate,
 * describe, authorize, then the data jobs. Every job gets its own Printer, and the test waits on
 * it before starting the next, so jobs run strictly one after another. Sign-in answers from the
 * other apps are played by hand: an activity result for Weibo and an intent into WXEntryActivity
 * for WeChat, each built from the first matching entry in the data file.
 */
package com.lanvotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanvotec.example.wxapi.WXEntryActivity;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginSinaWeibo;
import com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity;
import com.lanvotec.plugin.sns.weixin.KTPluginWeiXin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host app: starts the stand-in API server with example/data.json, installs the Weibo and
 * WeChat apps, and runs each plugin's jobs, playing the other apps' answers. Run it with
 * mvn -B test -Dtest=SnsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SnsExample {

    /**
     * Built once in run and used as the Context for every plugin call and for describe.
     */
    private Activity host;

    @Test
    public void run() throws Exception {
        // Read here too, so the answers played back below use the same ids and codes the server
        // was given.
        File dataFile = new File("example/data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        // Port 0 is passed, and the server's real address is always read back through url() rather
        // than assumed.
        StandInServer server = new StandInServer(0, dataFile);
        // Both properties must be set before any plugin sends a request; the network dispatcher
        // reads lanvotec.net.host on every send and swaps in this address.
        System.setProperty("weibo.api.host", server.url());
        System.setProperty("lanvotec.net.host", server.url());
        System.out.println("Stand-in API server at " + server.url());
        // Registers bare PackageInfo entries with the shadow package manager so that it reports
        // these packages as installed.
        install("com.sina.weibo");
        install("com.tencent.mm");
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        host = Robolectric.buildActivity(Activity.class).setup().get();

        KTPluginSinaWeibo weibo = new KTPluginSinaWeibo();
        weibo.onCreate(host);
        describe(weibo);
        Printer signIn = new Printer("Weibo authorize");
        // authorize returns at once; its result reaches signIn only after the answer below is
        // played.
        weibo.authorize(host, null, signIn);
        // The Weibo app signs in the data file's first Weibo user.
        KTSinaWeiboActivity activity = Robolectric.buildActivity(KTSinaWeiboActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The uid is the id of the first entry in the data file's weibo array, so it matches a
        // user the server was given; the token and expiry are fixed strings.
        Intent answer = new Intent().putExtra("uid", data.getJSONArray("weibo").getJSONObject(0).getString("id"))
                .putExtra("access_token", "example-token").putExtra("expires_in", "86400");
        // Feeds the answer back to the activity that KTSinaWeiboActivity started for result, as if
        // that app had returned RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
        // Each await blocks for up to ten seconds and fails the run with an AssertionError if
        // neither callback came.
        signIn.await();
        Printer userInfo = new Printer("Weibo requestUserInfo");
        weibo.requestUserInfo(host, null, userInfo);
        userInfo.await();
        Printer friends = new Printer("Weibo requestFriends");
        // requestFriends is a base-class job, and a plugin that doesn't override it answers with
        // error 11008.
        weibo.requestFriends(host, null, friends);
        friends.await();

        KTPluginWeiXin weixin = new KTPluginWeiXin();
        weixin.onCreate(host);
        describe(weixin);
        Printer wxSignIn = new Printer("WeChat authorize");
        weixin.authorize(host, null, wxSignIn);
        // The WeChat app hands back the sign-in code of the data file's first WeChat user.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer echoes the state extra of the intent the plugin started, taken from the
        // application's shadow rather than the host's, and carries errCode 0 with the code of the
        // first weixin entry.
        Intent wxAnswer = new Intent().putExtra("respType", "auth").putExtra("errCode", 0)
                .putExtra("code", data.getJSONArray("weixin").getJSONObject(0).getString("code"))
                .putExtra("state", request.getStringExtra("state"));
        // Creating WXEntryActivity with this intent runs KTWeiXinRequest.onCreate, which hands the
        // intent to the WeChat API; the reply then goes to the static listener.
        Robolectric.buildActivity(WXEntryActivity.class, wxAnswer).setup();
        wxSignIn.await();
        Printer wxUserInfo = new Printer("WeChat requestUserInfo");
        weixin.requestUserInfo(host, null, wxUserInfo);
        wxUserInfo.await();

        // Stopped only after every job has answered, since the jobs' requests go to this server.
        server.stop();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Prints the plugin's localized name, name, version and enabled-actions list, all read with
     * the host as the Context.
     */
    private void describe(KTPluginSnsBase plugin) {
        System.out.println(plugin.localizedName(host) + ": name " + plugin.getName(host) + ", version "
                + plugin.getVersion(host) + ", enabled actions " + plugin.getAbledActions(host));
    }

    /** Prints what a job's callback is handed. */
    private static class Printer implements KTPluginExecutor.Callback {
        /**
         * Label put in front of every line this Printer prints.
         */
        private final String mJob;
        /**
         * A count of one: the first callback, success or failure, releases await, and later calls
         * change nothing.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);

        Printer(String job) {
            mJob = job;
        }

        @Override
        public void onExecutionSuccess(Object data) {
            System.out.println(mJob + " succeeded: " + text(data));
            mDone.countDown();
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
            System.out.println(mJob + " failed: " + error);
            mDone.countDown();
        }

        void await() throws InterruptedException {
            if (!mDone.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError(mJob + " gave no result");
            }
        }

        /**
         * Formats by runtime type: an account shows its user and network ids, a user shows
         * nickname, screen name, city and id, and a list shows its size with the first and last
         * nicknames; anything else, null included, goes through String.valueOf.
         */
        private static String text(Object data) {
            if (data instanceof KTSNSAccount) {
                KTSNSAccount account = (KTSNSAccount) data;
                return "account " + account.getUserId() + " of " + account.getSnsId();
            } else if (data instanceof KTSNSUser) {
                KTSNSUser user = (KTSNSUser) data;
                return user.getNickname() + " (" + user.getScreenName() + "), " + user.getCity() + ", id "
                        + user.getUserId();
            } else if (data instanceof List) {
                List<?> users = (List<?>) data;
                return users.size() + " friends, from " + ((KTSNSUser) users.get(0)).getNickname() + " to "
                        + ((KTSNSUser) users.get(users.size() - 1)).getNickname();
            }
            return String.valueOf(data);
        }
    }
}
