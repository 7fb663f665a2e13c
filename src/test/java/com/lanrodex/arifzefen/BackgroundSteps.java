package com.lanrodex.arifzefen;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Steps of the tests of the background jobs (26-29): a new user starts the app against the
 * stand-in server (reset first, then given what the test sets there) and skips onboarding.
 */
public abstract class BackgroundSteps {

    protected Host host;

    protected static void server() {
        StandInServer.ensureStarted();
        StandInServer.reset();
    }

    /** Starts the app, skips onboarding and waits until the main screen has synced. */
    protected MainActivity start() {
        host = new Host().launch(50);
        until(() -> host.top() instanceof AuthActivity);
        host.click(R.id.auth_btn_skip);
        until(() -> host.top() instanceof MainActivity && Global.getPreferences().contains("actions_list"));
        return (MainActivity) host.top();
    }

    /** Runs the app until the condition holds (at most 15 s). */
    protected void until(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            host.run(100);
        assertTrue(done.getAsBoolean());
    }

    /** Scrolls a list to the position and answers the row shown there. */
    protected RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(200);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The dialog on screen, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown under root. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE)
            return texts;
        if (root instanceof TextView && ((TextView) root).length() > 0)
            texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }
}
