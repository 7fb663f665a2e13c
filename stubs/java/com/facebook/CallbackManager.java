package com.facebook;

import android.content.Intent;

/**
 * Stands in for the Facebook SDK's CallbackManager: the screen that started a login forwards its
 * activity results here, and the callback registered for that request code handles the result.
 */
public class CallbackManager {

    private int requestCode;
    private Callback callback;

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * A second registration replaces the first.
     */
    public void registerCallback(int requestCode, Callback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * Returns false for results of other requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != this.requestCode) {
            return false;
        }
        return callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }
}
