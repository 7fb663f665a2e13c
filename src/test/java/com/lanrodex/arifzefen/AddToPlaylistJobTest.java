package com.lanrodex.arifzefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.ManageAddFragment;
import com.lanrodex.arifzefen.fragment.PlaylistFragment;
import com.lanrodex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 19: adding tracks to a playlist, or creating one. */
@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistJobTest extends ListenerApp {

    @Override
    protected void beforeLaunch() throws Exception {
        // Runs before the launch, so the app starts with this list already on the server.
        await(PlaylistAPI.createListenerPlaylist(new Playlist("Road Trip", "7")));
    }

    @Test
    public void createsAListFromATrackAndAddsAListsTracksToAnother() throws Exception {
        start();
        open(R.id.playlist_more, "Rainy Day");

        // A track's "save": a typed name creates a list
        menu(tagged(R.id.track_row, "Grey Sky"), R.id.menu_track_save);
        host.run(1000);
        // The form offers the existing lists. Typing a name and saving creates "Rainy Mix",
        // holding only track 13, as the second list on the server.
        assertTrue(host.show("save track").contains("Road Trip"));
        ((EditText) host.top().findViewById(R.id.manage_add_name)).setText("Rainy Mix");
        save();
        // After the save the app is back on the playlist view.
        assertTrue(fragment() instanceof PlaylistFragment);
        List<Playlist> lists = serverLists();
        assertEquals("Rainy Mix", lists.get(1).getTitle());
        assertEquals("13", lists.get(1).joinSongIds());

        // The list's "save as": the tracks go to the checked list
        menu(host.top().findViewById(R.id.toolbar), R.id.menu_playlist_save);
        host.run(1000);
        assertTrue(host.show("save list").contains("Rainy Mix"));
        ((View) tagged(View.NO_ID, "Road Trip").getParent()).performClick();
        save();
        assertEquals("7,13,14,15,9,24", serverLists().get(0).joinSongIds());
        lists = Global.getDatabaseManager().getListenerPlaylists();
        assertEquals(2, lists.size());
        assertEquals("7,13,14,15,9,24", lists.get(0).joinSongIds());

        // A track this device does not hold: the form opens with an empty header.
        ViewActivity.startManageAddFragment(host.top(), 9999, null);
        host.run(1000);
        assertTrue(fragment() instanceof ManageAddFragment);
        assertTrue(host.show("no track").contains("Road Trip"));
    }

    private void save() {
        // Presses save in the open fragment's toolbar, then runs the app for 2000 before the
        // caller checks the result.
        menu(fragment().getView().findViewById(R.id.toolbar), R.id.menu_playlist_save);
        host.run(2000);
    }
}
