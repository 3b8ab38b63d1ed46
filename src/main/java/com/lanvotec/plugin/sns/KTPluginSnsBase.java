/*
 * Declares the contract every social-network plugin implements: description queries, the
 * authorize, post, user-info and sign-out jobs, account and availability checks, and the action
 * lists. Jobs report through a KTPluginExecutor.Callback rather than a return value. params is a
 * raw HashMap that callers may pass as null, as the example does. The example calls onCreate with
 * the host before any job.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The jobs that a social-network plugin offers its host.
 */
public abstract class KTPluginSnsBase {

    public abstract void onCreate(Context context);

    public abstract Object property(Context context, String name);

    public abstract String getName(Context context);

    public abstract String getCategory(Context context);

    public abstract int getPriority(Context context);

    public abstract String getVersion(Context context);

    /**
     * The boolean returns at once; in the example, the callback fires only after the other app's
     * answer has been played.
     */
    public abstract boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback);

    /**
     * A plugin without friends answers that the job is not found.
     */
    public void requestFriends(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Fails at once, on the caller's thread, with error 11008 whose description is
        // requestFriends; a null callback makes this a no-op.
        KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.pluginNotFoundError("requestFriends"));
    }

    public abstract void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract String localizedName(Context context);

    public abstract String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract String region(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback);

    public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> testKeys);

    public abstract String getDisabledActions(Context context);

    /**
     * The example prints this list as each plugin's enabled actions.
     */
    public abstract ArrayList<String> getAbledActions(Context context);
}
