package com.lanrodex.arifzefen.manager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Device;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.arifzefen.BackgroundSteps;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the self-update prompt on Home and its three buttons. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateJobTest extends BackgroundSteps {

    @Test
    public void promptOnHomeAndItsButtons() throws Exception {
        server();
        // The device config (stored by an earlier start) asks for a newer version than this one.
        StandInServer.device().put("minimmAndroidAppVersionCode", API.getInstance().getAppVersionCode() + 1);
        Global.persistDeviceConfiguration(new Device(StandInServer.device()));
        host = new Host().launch(50);
        until(() -> host.top() instanceof AuthActivity);
        host.click(R.id.auth_btn_skip);
        until(() -> host.top() instanceof MainActivity && dialog() instanceof AlertDialog);
        MainActivity main = (MainActivity) host.top();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.dialog_self_update_title)));

        // Update now: progress while the download is tried; its host is a placeholder, so it fails
        // and the progress closes.
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && dialog() == null);

        // Google Play (the prompt of a later check) opens the store page of this app, and ends the
        // check, with nothing downloaded.
        Promise<?> check = AppSelfUpdateManager.downloadApk(main, "unused");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.lanrodex.arifzefen", store.getDataString());
        assertNull(dialog());
        assertEquals(Promise.Status.SUCCESS, check.getStatus());

        // Not now closes the prompt and ends the check; it does nothing else.
        check = AppSelfUpdateManager.downloadApk(main, "unused");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(dialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Promise.Status.SUCCESS, check.getStatus());
    }
}
