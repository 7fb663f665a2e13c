/*
 * Holds the signed-in user in one static Promise and mirrors it into the app's shared preferences.
 * getUser rebuilds the user from preferences when the promise has no model; setUser writes or
 * clears those keys, updates the API's user id and calls the save listener. login, register and
 * facebook each swap in a new promise from UserAPI, attach a listener that saves the user on
 * success, then attach the caller's listener. Listeners added through addUserListener stay on
 * whichever promise object was current when they were added.
 */
package com.lanrodex.common.manager;

import android.content.SharedPreferences;

import com.lanrodex.api.API;
import com.lanrodex.api.UserAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.common.Global;

public class UserManager {

    private static Promise<User> _UserPromise = new Promise<User>();
    private static OnSaveListener saveListener;

    public static User getUser() {
        // Preferences are read only while the promise has no model, such as at startup or after
        // logout; otherwise the cached model is returned.
        if (_UserPromise.getModel() == null) {

            final SharedPreferences sharedPref = Global.getPreferences();

            // Without USER_EXISTS nothing is restored and the method returns null.
            if (sharedPref.getBoolean(KEY.USER_EXISTS, false)) {
                // Missing keys fall back to 0 or null, except the download duration, which
                // defaults to the string "10".
                final User userModel = new User(
                        sharedPref.getInt(KEY.USER_ID, 0),
                        sharedPref.getString(KEY.USER_EMAIL, null),
                        sharedPref.getString(KEY.USER_NAME, null),
                        User.Gender.parse(sharedPref.getString(KEY.USER_GENDER, null)),
                        sharedPref.getString(KEY.USER_BIRTHYEAR, null),
                        sharedPref.getString(KEY.USER_FACEBOOK_ID, null),
                        sharedPref.getString(KEY.USER_FACEBOOK_URL, null),
                        sharedPref.getString(KEY.USER_OL_TRACK_COUNT, null),
                        sharedPref.getString(KEY.USER_OL_DOWNLOAD_DURATION, "10") //default
                );
                // Restoring also sets the API's user id and marks the promise SUCCESS, matching
                // the state after a login.
                API.getInstance().setUserId(userModel.getId());
                _UserPromise.setModel(userModel);
                _UserPromise.setStatus(Promise.Status.SUCCESS);
            }
        }
        return _UserPromise.getModel();
    }

    public static void setUser(final User user) {

        final SharedPreferences.Editor editor = Global.getPreferences().edit();
        // Gender, birth year, track count and download duration are converted with toString, so
        // each must be non-null.
        if (user != null) {

            editor.putBoolean(KEY.USER_EXISTS, true);
            editor.putInt(KEY.USER_ID, user.getId());
            editor.putString(KEY.USER_NAME, user.getName());
            editor.putString(KEY.USER_EMAIL, user.getEmail());
            editor.putString(KEY.USER_GENDER, user.getGender().toString());
            editor.putString(KEY.USER_BIRTHYEAR, user.getBirthYear().toString());
            editor.putString(KEY.USER_FACEBOOK_ID, user.getFacebookId());
            editor.putString(KEY.USER_FACEBOOK_URL, user.getFacebookUrl());
            editor.putString(KEY.USER_OL_TRACK_COUNT, user.getOlTrackCount().toString());
            editor.putString(KEY.USER_OL_DOWNLOAD_DURATION, user.getOlDownloadDuration().toString());

            editor.apply();

            API.getInstance().setUserId(user.getId());

        } else {

            // With USER_EXISTS removed, the next getUser finds no saved user.
            editor.remove(KEY.USER_EXISTS);
            editor.remove(KEY.USER_ID);
            editor.remove(KEY.USER_NAME);
            editor.remove(KEY.USER_EMAIL);
            editor.remove(KEY.USER_GENDER);
            editor.remove(KEY.USER_BIRTHYEAR);
            editor.remove(KEY.USER_FACEBOOK_ID);
            editor.remove(KEY.USER_FACEBOOK_URL);
            editor.remove(KEY.USER_OL_TRACK_COUNT);
            editor.remove(KEY.USER_OL_DOWNLOAD_DURATION);

            editor.apply();

            API.getInstance().setUserId(0);
            // Emptying the model makes getUser read preferences again rather than return the old
            // user.
            _UserPromise.setModel(null);
            _UserPromise.setStatus(Promise.Status.PENDING);
        }
        // Runs for both saving and clearing; on logout the listener receives null.
        if (saveListener != null) {
            saveListener.onSave(user);
        }
    }

    public static String getProfilePictureUrl() {
        return Global.getPreferences().getString(KEY.USER_FACEBOOK_IMAGE_URL, null);
    }

    public static void setProfilePictureUrl(String url) {
        final SharedPreferences.Editor editor = Global.getPreferences().edit();
        // A null or empty url removes the key, so getProfilePictureUrl then returns null.
        if (!Util.isEmpty(url)) {
            editor.putString(KEY.USER_FACEBOOK_IMAGE_URL, url);
        } else {
            editor.remove(KEY.USER_FACEBOOK_IMAGE_URL);
        }
        editor.apply();
    }

    public static void addUserListener(final PromiseListener<User> listener) {
        if (_UserPromise != null) {
            _UserPromise.addListener(listener);
        }
    }

    public static void removeUserListener(final PromiseListener<User> listener) {
        if (_UserPromise != null) {
            _UserPromise.removeListener(listener);
        }
    }

    public static void logout() {
        setUser(null);
    }

    public static void login(final String email, final String password, final PromiseListener<User> listener) {
        try {
            // If UserAPI.login throws, the assignment never happens and the catch block reports
            // the failure on the previous promise.
            _UserPromise = UserAPI.login(email, password);
            // Added before the caller's listener; on success it saves the user and clears the
            // stored profile picture URL.
            _UserPromise.addListener(new PromiseListener<User>() {
                @Override
                public void onPromiseUpdate(Promise<User> promise) {
                    if (promise.getStatus() == Promise.Status.SUCCESS) {
                        setUser(promise.getModel());
                        setProfilePictureUrl(null);
                    }
                }
            });
            _UserPromise.addListener(listener);
        } catch (Exception e) {
            // The caller's listener is attached, then the exception and FAILURE status are set and
            // a notification is sent, so the caller learns of the failure through its listener.
            _UserPromise.addListener(listener);
            _UserPromise.setException(e);
            _UserPromise.setStatus(Promise.Status.FAILURE);
            _UserPromise.notifyUpdate();
        }
    }

    public static void register(final String email, final String name, final String password, final User.Gender gender, final String year, final PromiseListener<User> listener) {
        try {
            final User user = new User(name, email, gender, year, null, null);
            // The password is set on the model after construction and sent with it to
            // UserAPI.register.
            user.setPassword(password);
            _UserPromise = UserAPI.register(user);
            _UserPromise.addListener(new PromiseListener<User>() {
                @Override
                public void onPromiseUpdate(Promise<User> promise) {
                    if (promise.getStatus() == Promise.Status.SUCCESS) {
                        setUser(promise.getModel());
                        setProfilePictureUrl(null);
                    }
                }
            });
            _UserPromise.addListener(listener);
        } catch (Exception e) {
            // Same failure path as login; here the exception may also come from building the user.
            _UserPromise.addListener(listener);
            _UserPromise.setException(e);
            _UserPromise.setStatus(Promise.Status.FAILURE);
            _UserPromise.notifyUpdate();
        }
    }

    public static void facebook(final User user, final PromiseListener<User> listener) {
        try {
            _UserPromise = UserAPI.facebook(user);
            // Unlike login and register, this saves the user but leaves the stored profile picture
            // URL unchanged.
            _UserPromise.addListener(new PromiseListener<User>() {
                @Override
                public void onPromiseUpdate(Promise<User> promise) {
                    if (promise.getStatus() == Promise.Status.SUCCESS) {
                        setUser(promise.getModel());
                    }
                }
            });
            _UserPromise.addListener(listener);
        } catch (Exception e) {
            _UserPromise.addListener(listener);
            _UserPromise.setException(e);
            _UserPromise.setStatus(Promise.Status.FAILURE);
            _UserPromise.notifyUpdate();
        }
    }

    public static void setOnSaveListener(OnSaveListener saveListener) {
        UserManager.saveListener = saveListener;
    }

    public interface OnSaveListener {
        void onSave(User user);
    }

    /**
     * Preference keys for the saved user; renaming one leaves values already stored under the old
     * name unreachable.
     */
    private static final class KEY {
        static final String USER_EXISTS = "user-exists";
        static final String USER_ID = "user-id";
        static final String USER_NAME = "user-name";
        static final String USER_EMAIL = "user-email";
        static final String USER_GENDER = "user-gender";
        static final String USER_BIRTHYEAR = "user-birthyear";
        static final String USER_FACEBOOK_ID = "user-facebook-id";
        static final String USER_FACEBOOK_URL = "user-facebook-url";
        static final String USER_FACEBOOK_IMAGE_URL = "user-facebook-image-url";
        static final String USER_OL_TRACK_COUNT = "user-ol-track-count";
        static final String USER_OL_DOWNLOAD_DURATION = "user-ol-download-duration";
    }
}
