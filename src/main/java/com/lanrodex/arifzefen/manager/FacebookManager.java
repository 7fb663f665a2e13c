/*
 * Signs users in with Facebook and hands their profile to UserManager. init must run first: it
 * initializes the SDK, creates the static CallbackManager and registers the login callback. login
 * then starts the read-permission flow from a fragment. The host must forward activity results
 * through onActivityResult so the CallbackManager can deliver the outcome. On success a Graph "me"
 * request fetches the profile, which goes to UserManager.facebook with the caller's listener, and
 * the picture URL is stored separately.
 */
package com.lanrodex.arifzefen.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.manager.UserManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class FacebookManager {
    private static final String TAG = "FacebookManager";
    /**
     * These read permissions are requested on every login call.
     */
    private static final Collection<String> ReadPermissions = Arrays.asList("public_profile", "email");
    /**
     * Set by init; onActivityResult uses it directly, so calling that before init throws a
     * NullPointerException.
     */
    private static CallbackManager callbackManager;

    public static void init(final Context context, final PromiseListener<User> listener) {
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Uses the login's access token to fetch the user's profile from the Graph API.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                try {
                                    // A request error is rethrown as its exception so it lands in
                                    // the catch below, where it is only logged.
                                    FacebookRequestError error = response.getError();
                                    if (error != null) {
                                        throw error.getException();
                                    } else {
                                        // optString with a null default turns missing fields into
                                        // null. getString("id") throws if the id is absent, so
                                        // UserManager.facebook is never called without an id.
                                        UserManager.facebook(
                                                new User(jsonObject.optString("email", null),
                                                        jsonObject.optString("name", null),
                                                        jsonObject.optString("gender", null),
                                                        jsonObject.optString("birthday", null),
                                                        jsonObject.getString("id"),
                                                        jsonObject.optString("link", null),
                                                        "0", "0"),
                                                listener);

                                        // Runs after the user has been passed on, so if the
                                        // picture object is missing, the sign-in already started
                                        // stands and the exception is only logged.
                                        UserManager.setProfilePictureUrl(
                                                jsonObject
                                                        .getJSONObject("picture")
                                                        .getJSONObject("data")
                                                        .getString("url"));
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage(), ex.getCause());
                                }
                            }
                        });

                        Bundle params = new Bundle();
                        // The picture is requested at the profile_size dimension in pixels; for
                        // example, 120 px gives "picture.width(120).height(120)".
                        int profileDimensionSize = context.getResources().getDimensionPixelSize(R.dimen.profile_size);
                        params.putString("fields", "id,link,email,name,gender,birthday,picture.width("
                                + profileDimensionSize
                                + ").height("
                                + profileDimensionSize
                                + ")");

                        request.setParameters(params);
                        // Parameters must be set before executeAsync, which runs the request in
                        // the background and calls onCompleted with the result.
                        request.executeAsync();
                    }

                    // If the user cancels the login flow
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Login errors are only logged; the listener passed to init is not
                        // notified.
                        Log.e(TAG, exception.getMessage(), exception.getCause());
                    }
                });
    }

    public static void login(Fragment fragment) {
        // The outcome of this flow arrives only through results forwarded to onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(fragment, ReadPermissions);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
