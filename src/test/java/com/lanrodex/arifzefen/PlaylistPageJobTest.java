/*
 * Walks the playlist page as the signed-in listener: first the public "Top Hits This Week" from
 * the home pager, then the own list "Road Trip" with song ids 7, 8 and 9, created before launch.
 * It drives the buy label, the track row menu, the page toolbar's queue, share and play, and a
 * track deletion checked on the server and in the local database, then recreates the page. menu
 * only fires the item, so each tap is followed by a run of the app. Later steps rely on what
 * earlier ones leave behind, such as the player's queue and pages closed with back.
 */
package com.lanrodex.arifzefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.ArtistFragment;
import com.lanrodex.arifzefen.fragment.ManageAddFragment;
import com.lanrodex.arifzefen.fragment.PlaylistFragment;
import com.lanrodex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 12: the playlist page. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPageJobTest extends ListenerApp {

    @Override
    protected void beforeLaunch() throws Exception {
        // Three songs, so deleting "Long Road" (id 8) leaves "7,9".
        await(PlaylistAPI.createListenerPlaylist(new Playlist("Road Trip", "7,8,9")));
    }

    @Test
    public void playsQueuesSharesAndEditsLists() throws Exception {
        start();
        open(R.id.home_pager_more, "Top Hits This Week");
        // The page shows the title, the count "6 tracks" and the track names.
        assertTrue(host.show("top hits").containsAll(Arrays.asList("Top Hits This Week", "6 tracks", "Bonfire", "Night Bus")));
        // The buy label of the track for sale: the licence check refuses, the dialog offers a retry
        TextView buy = (TextView) tagged(R.id.track_buy, "Bonfire");
        // The label is shown, with text, on the row of the track for sale.
        assertTrue(buy.isShown() && buy.getText().length() > 0);
        buy.performClick();
        until(() -> dialog() instanceof AlertDialog);
        tap(DialogInterface.BUTTON_NEUTRAL);

        // The track menu
        View row = tagged(R.id.track_row, "Night Bus");
        // The row is passed where menu expects a toolbar, since menu casts it to Toolbar; the
        // album item opens the album's page, "Addis Nights".
        menu(row, R.id.menu_track_album);
        host.run(1000);
        assertEquals("Addis Nights", ((PlaylistFragment) fragment()).getTitle());
        back();
        menu(row, R.id.menu_track_artist);
        host.run(1000);
        assertTrue(fragment() instanceof ArtistFragment);
        back();
        menu(row, R.id.menu_track_save);
        host.run(1000);
        assertTrue(fragment() instanceof ManageAddFragment);
        back();
        menu(row, R.id.menu_track_share);
        // Share first puts up a progress dialog; the app then runs 2 s before the next menu tap.
        assertTrue(dialog() instanceof ProgressDialog);
        host.run(2000);
        // Nothing has played yet: the track plays at once and the page closes
        menu(row, R.id.menu_track_add);
        MainApp.getPlayer().pause();
        assertEquals("Night Bus", MainApp.getPlayer().getCurrentTrack().getName());
        host.run(1000);
        // The top activity's name is the failure message if the page is still open.
        assertFalse(host.top().toString(), host.top() instanceof ViewActivity);

        // The toolbar: add to queue (the track for sale is left out), share, play
        open(R.id.home_pager_more, "Top Hits This Week");
        menu(host.top().findViewById(R.id.toolbar), R.id.menu_playlist_queue);
        tap(DialogInterface.BUTTON_NEUTRAL);
        // After the neutral tap a toast confirms the queueing, and the queue then holds six
        // tracks.
        assertEquals(host.top().getString(R.string.toast_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(6, MainApp.getPlayer().getQueue().size());
        host.run(1000);
        open(R.id.home_pager_more, "Top Hits This Week");
        menu(host.top().findViewById(R.id.toolbar), R.id.menu_playlist_share);
        assertTrue(dialog() instanceof ProgressDialog);
        host.run(2000);
        host.click(R.id.detail_play);
        tap(DialogInterface.BUTTON_NEUTRAL);
        MainApp.getPlayer().pause();
        // After Play and its neutral tap the queue holds 5, the page's six tracks less the one for
        // sale.
        assertEquals(5, MainApp.getPlayer().getQueue().size());
        host.run(1000);

        // Deleting a track of an own list
        sidebar(R.id.sidebar_manage);
        tagged(R.id.more_center, "Road Trip").performClick();
        popup("Tracks");
        host.run(1500);
        menu(tagged(R.id.track_row, "Long Road"), R.id.menu_track_delete);
        host.run(1500);
        // The deletion reaches both the server and the local database: "7,8,9" becomes "7,9".
        assertEquals("7,9", serverLists().get(0).joinSongIds());
        assertEquals("7,9", Global.getDatabaseManager().getListenerPlaylists().get(0).joinSongIds());
        assertFalse(host.show("deleted").contains("Long Road"));

        // Recreated (turned, or restored), the page keeps one copy of its fragment.
        ActivityController<ViewActivity> page = Robolectric.buildActivity(ViewActivity.class, host.top().getIntent()).setup();
        page.recreate();
        int pages = 0;
        for (Fragment each : page.get().getSupportFragmentManager().getFragments())
            pages += each instanceof PlaylistFragment ? 1 : 0;
        assertEquals(1, pages);
    }
}
