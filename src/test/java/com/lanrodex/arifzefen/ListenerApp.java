package com.lanrodex.arifzefen;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ListMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests for a signed-in user, on a phone of 360 x 800 dp: the seeded
 * listener signs in through UserManager.login, then the app starts from its launcher against the
 * stand-in server.
 */
@Config(qualifiers = "w360dp-h800dp")
public abstract class ListenerApp {

    protected Host host;

    /** Signs the seeded listener in, starts the app and waits for the main screen. */
    protected Host start() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.reset();
        // A mail app on the phone, for the share steps
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(mail);
        packages.addIntentFilterForActivity(mail, send);
        host = new Host();
        UserManager.login("listener@example.com", "listener1", null);
        until(() -> UserManager.getUser() != null);
        beforeLaunch();
        host.launch(3000);
        until(() -> host.top() instanceof MainActivity);
        return host.run(2000);
    }

    /** What the user's account holds on the server before the app starts. */
    protected void beforeLaunch() throws Exception {
    }

    /** Runs the app until the condition holds (at most 15 s). */
    protected void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            host.run(100);
        }
    }

    /** Waits for the promise of an app API call and returns its model. */
    protected <T> T await(Promise<T> promise) throws Exception {
        until(() -> promise.getStatus() == Promise.Status.SUCCESS);
        return promise.getModel();
    }

    /** The user's lists as the server holds them. */
    protected List<Playlist> serverLists() throws Exception {
        return await(PlaylistAPI.getListenerPlaylists("")).list;
    }

    /** Clicks a sidebar entry of the main screen. */
    protected void sidebar(int id) {
        ((MainActivity) host.top()).getSidebarLayout().findViewById(id).performClick();
        host.run(1000);
    }

    /** The fragment shown on the top screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment() {
        if (host.top() instanceof MainActivity)
            return (T) ((MainActivity) host.top()).getFragment();
        return (T) ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.view_fragment);
    }

    /** The dialog on screen, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the alert dialog on screen; the app only handles the tap. */
    protected static void tap(int button) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the top screen with this id whose tag (a model) names the text. */
    protected View tagged(int id, String text) {
        return first(host.top().getWindow().getDecorView(),
                v -> v.getId() == id && v.getTag() != null && v.getTag().toString().contains(text));
    }

    /** Taps an item of the toolbar or row menu, as a user would (the caller lets the app run on). */
    protected static void menu(View toolbar, int itemId) {
        ((Toolbar) toolbar).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Presses back on the top screen. */
    protected void back() {
        host.top().onBackPressed();
        host.run(1000);
    }

    /** Opens the playlist page of a list through its "more" button on the home screen. */
    protected void open(int moreId, String title) {
        tagged(moreId, title).performClick();
        host.run(1500);
    }

    /**
     * Taps the item with this title in the popup menu on screen, as a user would (the caller lets
     * the app run on), and tells whether every item of the popup shows its icon.
     */
    protected boolean popup(String title) {
        host.run(300);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = null;
        for (int i = windows.size() - 1; list == null; i--)
            list = (ListView) first(windows.get(i), v -> v instanceof ListView && ((ListView) v).getChildCount() > 0);
        boolean icons = true;
        int position = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            ListMenuItemView item = (ListMenuItemView) list.getChildAt(i);
            icons &= item.showsIcon() && item.getItemData().getIcon() != null;
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle()))
                position = i;
        }
        list.performItemClick(list.getChildAt(position), position, 0);
        return icons;
    }

    private static View first(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }
}
