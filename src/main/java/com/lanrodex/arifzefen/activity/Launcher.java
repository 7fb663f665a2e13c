/*
 * Splash entry point. It enters the app once featured and super-featured playlists are cached,
 * fetching them first if either cached list is empty. For a signed-out user it opens the auth
 * screen after a delay, limited by an impression count from the device configuration; otherwise it
 * goes straight to MainActivity. When the auth screen returns, onActivityResult opens MainActivity
 * and finishes. A fetch failure shows a dialog that cannot be dismissed and whose only button
 * retries the whole check.
 */
package com.lanrodex.arifzefen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;

import org.json.JSONException;

public class Launcher extends Activity
{
    /**
     * Preference key counting how many times the auth screen has been shown.
     */
    private static final String KEY_AUTH_IMPRESSION_COUNT = "onboardingImpressionCount";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (!ContextUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // Enter app when ready for use.
        enterAppWhenReadyForUse();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request and result codes are ignored, so skipping and finishing auth both lead here.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void enterAppWhenReadyForUse() {
        Playlists featuredPlaylists = Global.getPlaylists(Playlists.PlaylistsType.FEATURED);
        Playlists superFeaturedPlaylists = Global.getPlaylists(Playlists.PlaylistsType.SUPERFEATURED);

        // The network is skipped only when both cached lists are non-empty.
        if (!Util.isEmpty(featuredPlaylists.list) && !Util.isEmpty(superFeaturedPlaylists.list)){
            enterApp();
        } else {
            PromiseListener<Playlists> listener = new PromiseListener<Playlists>() {
                // Both requests share this listener, so the app is entered after two successes. An
                // empty response is not persisted but still counts. A retry builds a new listener
                // with the count at 0. Only its first failure shows the error, so one retry
                // requests each list once.
                final int maxSyncNeeded = 2;
                int syncCount = 0;
                boolean failed = false;
                @Override
                public void onPromiseUpdate(Promise<Playlists> promise) {
                    switch (promise.getStatus()) {
                        case SUCCESS:
                            Playlists playlists = promise.getModel();
                            if (playlists != null && !Util.isEmpty(playlists.list)) {
                                // persists the playlists
                                Global.persistPlaylists(playlists);
                            }
                            syncCount++;
                            if (syncCount >= maxSyncNeeded) {
                                enterApp();
                            }
                            break;
                        case FAILURE:
                            if (!failed) {
                                failed = true;
                                showError();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // If getFeatured throws, getSuperFeatured is never requested and the error dialog
            // appears.
            try {
                //load featured
                PlaylistAPI.getFeatured("").addListener(listener);
                // load superfeatured
                PlaylistAPI.getSuperFeatured("").addListener(listener);
            } catch (JSONException e){
                showError();
            }
        }
    }

    private void enterApp() {
        Device device = Global.getDeviceConfiguration();
        int maximumOnboardingImpressionCount = 0;
        // Without a stored device configuration the limit stays 0, which means no limit.
        if (device != null){
            maximumOnboardingImpressionCount = device.maximumOnboardingImpressionCount;
        }
        int authImpressionCount = Global.getPreferences().getInt(KEY_AUTH_IMPRESSION_COUNT, 0);

        // The auth screen is shown with no user when there is no limit, or while the shown count
        // is below the limit. With a limit of 3 it shows on counts 0 to 2, which is three
        // launches.
        if (UserManager.getUser() == null && (maximumOnboardingImpressionCount == 0 || authImpressionCount < maximumOnboardingImpressionCount)) {
            // The count is stored when the decision is made, before the delayed screen opens. With
            // a limit of 3, a stored count of 2 is written as 3, so the next launch skips auth.
            Global.editPreferences(new Global.SharedPreferencesEditorInterface() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putInt(KEY_AUTH_IMPRESSION_COUNT, authImpressionCount + 1);
                }
            });
            // Launcher stays open during the delay so that it receives the auth screen's result.
            Global.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing opens once the user has left the splash.
                    if (isFinishing()) return;
                    AuthActivity.startAuthActivity(Launcher.this, false, 0);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }, Constant.DELAY_MS_SPLASH);
        } else { //skip auth
            startActivity(new Intent(this, MainActivity.class));
            // Passing 0 for both animations gives an immediate switch.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void showError() {
        try {
            // No dialog is built once the activity is no longer valid.
            if (!ContextUtil.isActivityValid(this)) return;
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setMessage(R.string.dialog_title_app_load_error_message)
                    .setPositiveButton(R.string.dialog_cta_text_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry checks the cache again first, so lists saved by an earlier
                            // partial success are not requested again.
                            enterAppWhenReadyForUse();
                        }
                    })
                    .show();
            // The event is logged only after the dialog is shown; any exception skips both.
            Analytics.logEvent("app_startup_sync_error_first_launch");
        } catch (Exception e){
            //ignore
        }
    }
}
