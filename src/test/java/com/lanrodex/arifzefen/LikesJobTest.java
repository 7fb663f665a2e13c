/*
 * A Robolectric test of likes and dislikes, built on the ListenerApp helpers. It checks each
 * change in three places: the server's thumbs, read back through PlaylistAPI.getLikes; the local
 * thumbs playlists in the database; and the track row's like count and menu title. Changes come
 * first from the track row's menu, then from the player's thumb buttons once a user sync has
 * reported back. Last, a thumb set straight through RadioAPI must come back into the local
 * database with the user sync that runs when the main screen returns.
 */
package com.lanrodex.arifzefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Thumb;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: likes from the track menu and the player's thumbs, and the likes sync. */
@RunWith(RobolectricTestRunner.class)
public class LikesJobTest extends ListenerApp {

    @Test
    public void likesFollowTheTrackMenuThePlayerAndTheSync() throws Exception {
        start();
        open(R.id.home_pager_more, "Top Hits This Week");
        // The row's tag carries its Track, which is kept for the local checks after the rows are
        // rebuilt.
        Track nightBus = (Track) tagged(R.id.track_row, "Night Bus").getTag();

        // The track menu: like, then unlike
        menu(tagged(R.id.track_row, "Night Bus"), R.id.menu_track_like);
        host.run(1500);
        assertEquals("1", await(PlaylistAPI.getLikes()).getLikesPlaylist().joinSongIds());
        assertTrue(liked(true, nightBus));
        View row = tagged(R.id.track_row, "Night Bus");
        // The shown count rises by one, from 13 to 14; the unlike below brings it back to 13.
        assertEquals("14", ((TextView) row.findViewById(R.id.track_like)).getText().toString());
        assertEquals(host.top().getString(R.string.track_menu_unlike),
                ((Toolbar) row).getMenu().findItem(R.id.menu_track_like).getTitle().toString());
        // The same menu item now unlikes, as its title above shows.
        menu(row, R.id.menu_track_like);
        host.run(1500);
        assertEquals("", await(PlaylistAPI.getLikes()).getLikesPlaylist().joinSongIds());
        assertFalse(liked(true, nightBus));
        assertEquals("13", ((TextView) tagged(R.id.track_row, "Night Bus").findViewById(R.id.track_like)).getText().toString());

        // The player's thumbs on the playing track, once the main screen's user sync is back
        boolean[] synced = {false};
        // A lambda can only capture an effectively final local, so the flag lives in a one-element
        // array.
        SyncManager.addUserListener(() -> synced[0] = true);
        tagged(R.id.track_row, "Night Bus").performClick();
        // Night Bus stays the player's track, paused, while the test waits for the sync.
        MainApp.getPlayer().pause();
        until(() -> synced[0]);
        host.click(R.id.player_thumb_up).run(1000);
        assertEquals("1", await(PlaylistAPI.getLikes()).getLikesPlaylist().joinSongIds());
        assertTrue(liked(true, nightBus));
        // A thumb down both removes the like and adds a dislike, on the server and locally.
        host.click(R.id.player_thumb_dn).run(1000);
        Thumb thumbs = await(PlaylistAPI.getLikes());
        assertEquals("", thumbs.getLikesPlaylist().joinSongIds());
        assertEquals("1", thumbs.getDislikesPlaylist().joinSongIds());
        assertTrue(liked(false, nightBus) && !liked(true, nightBus));

        // A like from another device comes back with the user sync when the main screen returns
        Track mercato = Global.getDatabaseManager().getTrack(2);
        // The thumb is set through the API only, as another device would set it, so the local
        // database does not know about it yet.
        await(RadioAPI.setTrackThumb(mercato, null, Track.ThumbStatus.UP));
        open(R.id.home_pager_more, "Top Hits This Week");
        // Returning to the main screen starts the user sync, which brings the like and the new
        // count of 27 into the database.
        back();
        until(() -> liked(true, mercato) && Global.getDatabaseManager().getTrack(2).getLikesCount() == 27);
    }

    /**
     * Reads the local thumbs playlist, the likes when up is true and the dislikes otherwise.
     */
    private static boolean liked(boolean up, Track track) {
        Playlist thumbs = Global.getDatabaseManager().getThumbsPlaylist(up);
        return thumbs.hasTrack(track);
    }
}
