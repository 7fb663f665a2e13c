package com.lanrodex.arifzefen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.common.Global;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONException;
import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 24: the links the app shares (ShareManager's shapes on the music host) and push extras,
 * delivered to MainActivity on top (singleTop: onNewIntent), open the right screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void sharedLinksAndPushExtrasOpenTheirScreens() throws JSONException {
        StandInServer.ensureStarted();
        StandInServer.reset();
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(3000);
        String base = API.getInstance().getBaseMusicUrl();

        // One song and several songs (ShareManager: /song/<ids>/<name>): a list of those tracks,
        // titled with the name, or with a "title" query where the link has one.
        Playlist song = playlist(open(host, link(base + "/song/7/Mountain Wind"), "id_playlist"));
        assertEquals("7", song.joinSongIds());
        assertEquals("Mountain Wind", song.getTitle());
        Playlist songs = playlist(open(host, link(base + "/song/7,8,9/Highland Road?title=Road Trip"), "id_playlist"));
        assertEquals("7,8,9", songs.joinSongIds());
        assertEquals("Road Trip", songs.getTitle());
        // An artist: the artist page (the artist stored first); a list: the playlist page.
        assertEquals(6, open(host, link(base + "/artist/6"), "id_artist").getIntExtra("artist_id", 0));
        assertEquals("Abel Kassa", Global.getDatabaseManager().getArtist(6).getName());
        Playlist list = playlist(open(host, link(base + "/list/3"), "id_playlist"));
        assertEquals("Morning Coffee Mix", list.getTitle());
        assertEquals("10,11,12,4,5", list.joinSongIds());
        // A push: extras title, type (a numeric string) and eId.
        Intent push = new Intent(MainActivity.class.getName()).putExtra("title", "New")
                .putExtra("type", "2").putExtra("eId", "8");
        assertEquals("New Releases", playlist(open(host, push, "id_playlist")).getTitle());

        // A station: it plays.
        deliver(host, link(base + "/station/2"));
        assertEquals(2, (int) MainApp.getPlayer().getStation().getId());

        // Ids that are not numbers: the link is dropped.
        deliver(host, link(base + "/song/7,x/Mountain Wind"));
        assertTrue(host.top() instanceof MainActivity);
        deliver(host, link(base + "/artist/abel"));
        assertTrue(host.top() instanceof MainActivity);

        // An unknown id: the app's error message, no screen.
        deliver(host, link(base + "/list/99"));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(host.top().getString(R.string.push_dialog_playback_error), ShadowToast.getTextOfLatestToast());
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** What the system does for a singleTop MainActivity on top: onNewIntent. */
    private static void deliver(Host host, Intent intent) {
        assertTrue(host.top() instanceof MainActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.top(), intent);
        host.run(2000);
    }

    /** Delivers the intent, checks the screen it opened, goes back; the screen's intent. */
    private static Intent open(Host host, Intent intent, String fragmentId) {
        deliver(host, intent);
        Activity page = host.top();
        assertTrue("no screen for " + intent, page instanceof ViewActivity);
        assertEquals(fragmentId, page.getIntent().getStringExtra("fragment_id"));
        page.onBackPressed();
        host.run(500);
        return page.getIntent();
    }

    private static Playlist playlist(Intent page) throws JSONException {
        return new Playlist(new JSONObject(page.getStringExtra("playlist_json")));
    }
}
