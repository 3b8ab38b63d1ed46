/*
 * Gives the Robolectric tests of the SNS plugins a shared setup. host() builds a fully started
 * Activity. install() registers a package so a plugin finds its app. server() writes JSON test
 * data to a temporary file, starts a StandInServer on it and points the weibo.api.host and
 * lanvotec.net.host system properties at it. Result is the callback the tests hand to plugin
 * calls; a test reads data or error only after await() or code(), which block until the first
 * success or failure arrives.
 */
package com.lanvotec.plugin.sns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The host app's part in the tests: its activity, the other apps, the stand-in server. */
public class Hosts {

    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the shadow PackageManager learns of the package, so a test can undo this with
        // removePackage.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the stand-in API server with this data and points both settings at it. */
    public static StandInServer server(String json) throws Exception {
        File data = File.createTempFile("standin", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), json);
        StandInServer server = new StandInServer(0, data);
        // System properties are JVM-wide and nothing here restores them, so each test's setUp
        // overwrites both and a test that repoints one is undone at the next setUp.
        System.setProperty("weibo.api.host", server.url());
        System.setProperty("lanvotec.net.host", server.url());
        return server;
    }

    /** A callback that remembers its one result, whichever thread it comes on. */
    public static class Result implements KTPluginExecutor.Callback {
        /**
         * Released by the first answer of either kind; the latch also makes data or error written
         * before countDown visible to the thread returning from await.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        public Object data;
        public KTPluginError error;

        @Override
        public void onExecutionSuccess(Object data) {
            this.data = data;
            mDone.countDown();
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
            this.error = error;
            mDone.countDown();
        }

        public Result await() throws InterruptedException {
            if (!mDone.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no result");
            }
            return this;
        }

        public int code() throws InterruptedException {
            await();
            // A success gives 0 because error stays null; with no answer at all, await() throws
            // first.
            return error == null ? 0 : error.code;
        }
    }
}
