/*
 * A plain error record handed to KTPluginExecutor.Callback.onExecutionFailure. toString gives the
 * code and description, for example KTPluginError 11008: requestFriends for the base plugin's
 * default requestFriends.
 */
package com.lanvotec.plugin;

import android.content.Context;

/**
 * An error handed to a plugin's callback: a numeric code (11001 to 11009) with a description,
 * a failure reason and a recovery suggestion.
 */
public class KTPluginError {

    /**
     * Public and mutable, and nothing here checks the documented range.
     */
    public int code;
    public String description;
    public String failureReason;
    public String recoverySuggestion;

    /**
     * @param source what the error came from: a Context, an exception or nothing.
     */
    public KTPluginError(int code, String description, String failureReason, String recoverySuggestion,
            Object source) {
        this.code = code;
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
    }

    /**
     * Code 11004, with an empty failure reason and recovery suggestion.
     */
    public static KTPluginError requiredPramsMissedError(Context context) {
        return new KTPluginError(11004, "Required parameters are missing", "", "", context);
    }

    /**
     * Code 11008; the description carries the caller's text, such as a job name.
     */
    public static KTPluginError pluginNotFoundError(String description) {
        return new KTPluginError(11008, description, "", "", null);
    }

    @Override
    public String toString() {
        return "KTPluginError " + code + ": " + description;
    }
}
