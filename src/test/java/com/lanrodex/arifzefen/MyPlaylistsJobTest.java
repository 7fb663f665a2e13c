/*
 * Drives the signed-in listener through the manage screen, where one list, "Road Trip" with song
 * ids 7 and 8, is created on the server before launch. The test then opens that card's popup again
 * for each of Tracks, Play, Share, Rename and Delete; popup only taps the item, so each step runs
 * the app itself afterwards. Rename and delete are checked on the server through serverLists as
 * well as on screen. All steps share one running app, so the order matters: the delete looks the
 * card up by the title the rename gave it.
 */
package com.lanrodex.arifzefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewParent;
import android.widget.EditText;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.activity.ViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 18: My playlists, with each card's popup menu. */
@RunWith(RobolectricTestRunner.class)
public class MyPlaylistsJobTest extends ListenerApp {

    @Override
    protected void beforeLaunch() throws Exception {
        // beforeLaunch runs after the sign-in has completed, so the list is created as the
        // listener and the synced manage screen already holds it.
        await(PlaylistAPI.createListenerPlaylist(new Playlist("Road Trip", "7,8")));
    }

    @Test
    public void managesTheUsersPlaylists() throws Exception {
        start();
        sidebar(R.id.sidebar_manage);
        List<String> texts = host.show("manage");
        // "Liked songs" must be the first text on screen and "Road Trip" must come after it; the
        // text list is the failure message.
        assertTrue(texts.toString(), texts.indexOf("Liked songs") == 0 && texts.indexOf("Road Trip") > 0);

        tagged(R.id.more_center, "Road Trip").performClick();
        // popup answers whether every popup item showed its icon; the Tracks item opens the list
        // in a ViewActivity once the app has run.
        assertTrue("icons", popup("Tracks"));
        host.run(1000);
        assertTrue(host.top() instanceof ViewActivity);
        assertTrue(host.show("tracks").containsAll(Arrays.asList("Road Trip", "Mountain Wind", "Long Road")));
        back();

        tagged(R.id.more_center, "Road Trip").performClick();
        popup("Play");
        // The list holds ids 7 and 8, so Play queues exactly two tracks.
        assertEquals(2, MainApp.getPlayer().getQueue().size());
        MainApp.getPlayer().pause();

        tagged(R.id.more_center, "Road Trip").performClick();
        popup("Share");
        assertTrue(dialog() instanceof ProgressDialog);
        host.run(2000);

        tagged(R.id.more_center, "Road Trip").performClick();
        popup("Rename");
        host.run(500);
        AlertDialog rename = (AlertDialog) dialog();
        EditText name = rename.findViewById(R.id.manage_name_edit);
        // An empty name is refused: the dialog stays open and the rename error is set on the
        // enclosing TextInputLayout.
        name.setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewParent layout = name.getParent();
        // Walks up until an ancestor is a TextInputLayout; with none, getParent ends at null and
        // the loop throws.
        while (!(layout instanceof TextInputLayout))
            layout = layout.getParent();
        assertEquals(host.top().getString(R.string.manage_rename_error), ((TextInputLayout) layout).getError());
        assertTrue(rename.isShowing());
        name.setText("Long Road Trip");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
        // Index 0 is the listener's only list.
        assertEquals("Long Road Trip", serverLists().get(0).getTitle());
        assertTrue(host.show("renamed").contains("Long Road Trip"));

        // tagged matches tags by contains, so this also finds the card by its new title.
        tagged(R.id.more_center, "Long Road Trip").performClick();
        popup("Delete");
        host.run(500);
        // tap presses the confirm button and idles only the main looper.
        tap(AlertDialog.BUTTON_POSITIVE);
        host.run(1000);
        assertTrue(serverLists().isEmpty());
        assertFalse(host.show("deleted").contains("Long Road Trip"));
    }
}
