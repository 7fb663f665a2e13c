/*
 * Stores two lists for the current user, one marked as the offline list by playlistType 1, then
 * stores edited copies with the same ids. It checks that each edit replaced the earlier copy
 * instead of adding another. The offline list is read through getOfflineSubscriptionPlaylist and
 * is not counted among getListenerPlaylists, which leaves one ordinary list.
 */
package com.lanrodex.common.manager;

import static org.junit.Assert.assertEquals;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.User;
import com.lanrodex.common.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's lists kept by DatabaseManager.setListenerPlaylist (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class ListenerPlaylistStoreTest {

    @Test
    public void storingAnEditedListReplacesTheCopyWithItsId() throws Exception {
        // A current user is set before anything is stored.
        UserManager.setUser(new User(1, "listener@example.com", "Sample Listener", User.Gender.FEMALE,
                "1990", null, null, "100", "30"));
        DatabaseManager db = Global.getDatabaseManager();
        db.setListenerPlaylist(list("{playlistId:1001,title:'Road Trip',songIds:'7,8'}"), false);
        db.setListenerPlaylist(list("{playlistId:1002,title:'My Offline',songIds:'1,2',playlistType:1}"), false);

        // A track added to one list, a track deleted from the offline one
        db.setListenerPlaylist(list("{playlistId:1001,title:'Road Trip',songIds:'7,8,9'}"), false);
        db.setListenerPlaylist(list("{playlistId:1002,title:'My Offline',songIds:'2',playlistType:1}"), false);

        assertEquals(1, db.getListenerPlaylists().size());
        // songIds is a comma-separated string, and joinSongIds returns it in the same form.
        assertEquals("7,8,9", db.getListenerPlaylists().get(0).joinSongIds());
        assertEquals("2", db.getOfflineSubscriptionPlaylist().joinSongIds());
    }

    private static Playlist list(String json) throws Exception {
        return new Playlist(new JSONObject(json));
    }
}
