package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Stands in for the Facebook SDK's LoginManager, whose login screen needs Facebook's app or site.
 * Here every login succeeds at once: the starting fragment gets the activity result the login
 * screen would return, and the callback registered through its CallbackManager receives a
 * LoginResult with a new token. The Graph stand-in then answers with the account in
 * com/facebook/account.properties.
 */
public class LoginManager {

    /**
     * The request code the login screen's result comes back under.
     */
    private static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString())));
                return true;
            }
        });
    }

    /**
     * The result reaches the fragment's onActivityResult on the main thread, after this returns.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent());
            }
        });
    }

    /**
     * The stand-in keeps no session, so there is nothing to end.
     */
    public void logOut() {
    }
}
