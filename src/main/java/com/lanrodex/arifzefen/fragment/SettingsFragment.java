/*
 * Builds the settings screen. It shows the signed-in user's name and email, or hides the account
 * section when no one is signed in, plus the app version. It also offers a button that opens the
 * system notification settings for this app and a sign-out button. populate redraws the screen on
 * every resume and after sign-out. Every click logs a "settings_action" event.
 */
package com.lanrodex.arifzefen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment
        implements View.OnClickListener {

    private static final String TAG = "SettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.settings_signout).setOnClickListener(this);
        view.findViewById(R.id.settings_notifications).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is redrawn on each resume, so account changes made on other screens show when
        // the user returns.
        populate(getView());
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> data = Analytics.getParams();
        switch (view.getId()) {
        case R.id.settings_notifications:
            Intent intent = new Intent();
            Activity context = getActivity();
            // With no activity attached, the break leaves the switch, so the event is still logged
            // without an action.
            if (context == null)
                break;

            try {
                // Android 8.0 and later use the platform's package extra. Versions 5.0 to 7.1 pass
                // the package name and uid under plain string keys. Earlier versions open the app
                // details screen through a "package:" URI built from the package name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                } else {
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                }
                // If starting the activity throws, for example because no screen handles the
                // intent, the error is swallowed and the event is still logged.
                context.startActivity(intent);
            } catch (Exception e) {
                // no settings screen to open; ignore
            }

            data.put("action", "notficiation");
            break;

        case R.id.settings_signout:
            // Sign-out only acts for a signed-in user, but the signout event is logged either way.
            if (UserManager.getUser() != null) {
                // The user is logged out first. Then the stored offline playlist and the user's
                // playlists are cleared, and only then are the views redrawn, so they read the
                // cleared state.
                UserManager.logout();
                OfflineTrackStatus.removeOfflinePlaylistFromSharedPrefs();
                Global.removeUserPlaylists();

                populate(getView());
                ((MainActivity) getActivity()).getPlayerLayout().onUserFinish();
                ((MainActivity) getActivity()).getSidebarLayout().refresh();
            }

            data.put("action", "signout");
            break;
        }

        Analytics.logEvent("settings_action", data);
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_settings;
    }

    private void populate(View view) {
        // UserManager.getUser() is called again for each field instead of being kept in a local
        // variable.
        if (UserManager.getUser() != null) {
            ((TextView) view.findViewById(R.id.settings_name))
                    .setText(UserManager.getUser().getName());

            ((TextView) view.findViewById(R.id.settings_email))
                    .setText(UserManager.getUser().getEmail());

            view.findViewById(R.id.settings_account_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.settings_account_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.settings_account_label).setVisibility(View.GONE);
            view.findViewById(R.id.settings_account_layout).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.settings_version))
                .setText(getString(R.string.settings_version,
                        API.getInstance().getAppVersion(),
                        API.getInstance().getAppVersionCode()));
    }
}
