/*
 * Covers three launch scenarios: first launch through splash and onboarding then a direct start
 * for a signed-in user, a failed list fetch with its retry dialog, and the main screen's sync and
 * sidebar navigation. Every test starts from a reset StandInServer. Host launches activities and
 * advances time with run(ms). The failure test points the music.host system property at an
 * unreachable port and re-runs MainApp's private initAPI by reflection, restoring both before
 * pressing retry.
 */
package com.lanrodex.arifzefen;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanrodex.api.model.Playlists;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.fragment.ArtistsFragment;
import com.lanrodex.arifzefen.fragment.BrowseFragment;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.fragment.ManageFragment;
import com.lanrodex.arifzefen.fragment.RadioFragment;
import com.lanrodex.arifzefen.fragment.SearchFragment;
import com.lanrodex.arifzefen.fragment.SettingsFragment;
import com.lanrodex.arifzefen.fragment.VideosFragment;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 6: the app's start, splash routing and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        // Runs before each test, so no test sees another's server state.
        StandInServer.ensureStarted();
        StandInServer.reset();
    }

    @Test
    public void firstLaunchFetchesListsAndRoutesThroughOnboardingThenStraightToMain() {
        // Only 50 ms, so the splash is still on top.
        Host host = new Host().launch(50);
        assertEquals("splash", "Launcher", host.top().getClass().getSimpleName());
        host.run(2000);
        assertTrue(host.top() instanceof AuthActivity);
        // Both lists are fetched while the splash shows.
        assertFalse(Global.getPlaylists(Playlists.PlaylistsType.FEATURED).list.isEmpty());
        assertFalse(Global.getPlaylists(Playlists.PlaylistsType.SUPERFEATURED).list.isEmpty());
        host.click(R.id.auth_btn_skip).run(1500);
        assertTrue(host.top() instanceof MainActivity);

        // Next launch of a signed-in user with the stored lists: no onboarding, no waiting.
        UserManager.login("listener@example.com", "listener1", null);
        // Lets the login request finish before the user is checked.
        host.run(1500);
        assertNotNull(UserManager.getUser());
        // A second launch with stored lists and a signed-in user reaches the main screen within 50
        // ms, with no onboarding.
        Host again = new Host().launch(50);
        assertTrue(again.top() instanceof MainActivity);
        // Logged out so later tests start signed out.
        UserManager.logout();
    }

    @Test
    public void failedFetchShowsRetryAndRetryEnters() throws Exception {
        // The music host is out of reach for the first fetch.
        String host = System.getProperty("music.host");
        // Port 1 on localhost is not expected to accept connections, so the fetch fails.
        System.setProperty("music.host", "http://localhost:1");
        initApi();
        Host app = new Host().launch(1500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Both lists failed: one error, so one retry.
        int shown = 0;
        // Counts only dialogs still showing; two failed lists must yield one retry dialog, not
        // two.
        for (Dialog each : ShadowDialog.getShownDialogs())
            shown += each.isShowing() ? 1 : 0;
        assertEquals(1, shown);
        // Restored before the retry so the second fetch reaches the server.
        System.setProperty("music.host", host);
        initApi();
        // The positive button is the retry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(2000);
        // Either screen is accepted after the retry.
        assertTrue(app.top() instanceof AuthActivity || app.top() instanceof MainActivity);
    }

    @Test
    public void mainScreenSyncsAndSidebarOpensEverySection() {
        Host host = new Host().launch(2000);
        // The onboarding screen may or may not appear, depending on stored state.
        if (host.top() instanceof AuthActivity)
            host.click(R.id.auth_btn_skip);
        host.run(3000);
        MainActivity main = (MainActivity) host.top();
        assertNotNull("device config synced", Global.getDeviceConfiguration());
        assertTrue(main.getFragment() instanceof HomeFragment);
        RecyclerView home = (RecyclerView) main.getFragment().getView();
        // The home list has four items once synced.
        assertEquals(4, home.getAdapter().getItemCount());
        assertFalse(Global.getDatabaseManager().getStations(0).isEmpty());
        assertFalse(Global.getDatabaseManager().getVideos().isEmpty());

        // Paired by index with pages; ending on home returns the app to its start screen.
        int[] buttons = {R.id.sidebar_radio, R.id.sidebar_videos, R.id.sidebar_artists, R.id.sidebar_browse,
                R.id.sidebar_manage, R.id.sidebar_search, R.id.sidebar_settings, R.id.sidebar_home};
        Class<?>[] pages = {RadioFragment.class, VideosFragment.class, ArtistsFragment.class, BrowseFragment.class,
                ManageFragment.class, SearchFragment.class, SettingsFragment.class, HomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // The drawer is toggled before each click so its button can be reached.
            main.toggleDrawer();
            host.click(buttons[i]).run(300);
            assertEquals(pages[i], main.getFragment().getClass());
        }
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        host.click(R.id.sidebar_radio).run(300);
        assertEquals(main.getString(R.string.fragment_radio), title.getText().toString());
        // Back from a section returns to home.
        main.onBackPressed();
        host.run(300);
        assertTrue(main.getFragment() instanceof HomeFragment);
    }

    private static void initApi() throws Exception {
        // Reflection because initAPI is not public; setAccessible lifts the check.
        Method init = MainApp.class.getDeclaredMethod("initAPI");
        init.setAccessible(true);
        init.invoke(RuntimeEnvironment.getApplication());
    }
}
