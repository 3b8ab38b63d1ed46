/*
 * Defines the success-or-failure callback that a plugin job reports through, a no-op adapter to
 * extend, and two dispatch helpers that skip a null callback so callers may pass none.
 */
package com.lanvotec.plugin;

/**
 * How a plugin hands the result of a job to its host.
 */
public class KTPluginExecutor {

    public interface Callback {
        void onExecutionSuccess(Object data);

        void onExecutionFailure(KTPluginError error);
    }

    public static class CallbackAdapter implements Callback {
        @Override
        public void onExecutionSuccess(Object data) {
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
        }
    }

    /**
     * Calls the callback directly on the caller's thread; nothing is posted elsewhere.
     */
    public static void dispatchExecutionSuccess(Callback callback, Object data) {
        if (callback != null) {
            callback.onExecutionSuccess(data);
        }
    }

    public static void dispatchExecutionFailure(Callback callback, KTPluginError error) {
        if (callback != null) {
            callback.onExecutionFailure(error);
        }
    }
}
