package com.lanrodex.arifzefen;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanrodex.api.model.Artist;

import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.adapter.ArtistIndexAdapter;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.ArtistsFragment;
import com.lanrodex.arifzefen.view.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: artists A-Z with pinned section headers; the artist page; its albums. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class ArtistJobsTest extends BrowseSteps {

    /** Job 10: one section per first letter, the pinned header follows the scroll, a row opens. */
    @Test
    @Config(qualifiers = "h400dp") // a shorter screen, so that the list scrolls past "A"
    public void artistsAtoZWithPinnedHeaders() throws Exception {
        start();
        PinnedHeaderListView list = artists();
        assertEquals(Arrays.asList("A", "D", "H", "M", "S", "Y"), Arrays.asList(((SectionIndexer) list.getAdapter()).getSections()));
        // Each texts list is read depth first, so a row that opens a section lists its letter
        // before the name and the track count. Because row 1 already starts "D", section "A" holds
        // one row here.
        assertEquals(Arrays.asList("A", "Abel Kassa", "3 tracks"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("D", "Dawit Alemu", "6 tracks"), texts(list.getChildAt(1)));
        // headerView is private to PinnedHeaderListView, so reflection reads the header view that
        // is drawn over the rows.
        Field field = PinnedHeaderListView.class.getDeclaredField("headerView");
        field.setAccessible(true);
        TextView header = (TextView) field.get(list);
        assertEquals("A", header.getText().toString());
        assertEquals(0, header.getTop());

        // The alpha value below is 24/64: after 40 pixels, 24 of the 64-pixel header stay on
        // screen.
        list.scrollListBy(40); // the last row of "A" pushes its header up
        assertEquals("A", header.getText().toString());
        assertEquals(-40, header.getTop());
        assertEquals(0.375f, header.getAlpha(), 0.01f);
        // The list has now scrolled 80 pixels in total, past the single "A" row and its divider
        // (64 + 1 = 65), so the pinned letter switches to "D".
        list.scrollListBy(40);
        assertEquals("D", header.getText().toString());
        assertEquals(-15, header.getTop()); // 64 + 1 (divider) + 64 - 80 - 64

        // Only rows that are laid out can be found, which is why the short screen still has to
        // show "Selam Tesfaye".
        tapTo(child(list, "Selam Tesfaye"), ViewActivity.class);
        assertEquals("Selam Tesfaye", title());

        // Names that start with no letter of the index give no section, and no pinned header.
        ArtistIndexAdapter adapter = (ArtistIndexAdapter) list.getAdapter();
        // The adapter is fed directly here, with no sync, so the next check sees only these two
        // artists.
        adapter.setArtists(Arrays.asList(new Artist(1, "abebe", null, null, null, false, true, 1),
                new Artist(2, "7 Seas", null, null, null, false, true, 1)));
        // The pinned header is recomputed for position 0 right away instead of waiting for a
        // scroll.
        list.configureHeaderView(0);
        assertEquals(0, adapter.getPinnedHeaderState(0));
    }

    /** Job 11: bio and links, all tracks, albums, share, play. */
    @Test
    public void artistPageBioLinksTracksAlbumsShareAndPlay() {
        start();
        tapTo(child(artists(), "Selam Tesfaye"), ViewActivity.class);
        // The artist page's rows, as the checks below read them, are: 0 bio and links, 1 "All
        // tracks", 2 the album count, 3 the album cards.
        RecyclerView list = (RecyclerView) host.find(R.id.detail_list);
        View info = row(list, 0).itemView;
        assertEquals(Arrays.asList("Singer and krar player from Addis Ababa, known for warm ballads.", "Web page", "Events"), texts(info));
        info.findViewById(R.id.artist_page).performClick();
        // getNextStartedActivity pops the intent recorded by the most recent startActivity, so
        // each link click is checked on its own.
        assertEquals("https://selam.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        info.findViewById(R.id.artist_events).performClick();
        assertEquals("https://selam.example/events", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("All tracks", "6 tracks", "Play"), texts(row(list, 1).itemView));
        assertEquals(Arrays.asList("2 albums"), texts(row(list, 2).itemView));
        assertTrue(texts(row(list, 3).itemView).containsAll(Arrays.asList("Addis Nights", "Blue Nile")));

        ((Toolbar) host.find(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The chooser is not started at once. Each pass advances the main looper by 100 ms and
        // sleeps 20 ms of real time for work off the main thread. The loop gives up after 100
        // passes.
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000L);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The chooser wraps the send intent, and the shared text sits in that inner intent's
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Listen to Selam Tesfaye"));

        // Row 1 opens its own ViewActivity. Going back from it leaves the artist page on top
        // again, with its title.
        tapTo(row(list, 1).itemView, ViewActivity.class);
        until(() -> "All tracks by Selam Tesfaye".equals(title()));
        host.top().onBackPressed();
        until(() -> "Selam Tesfaye".equals(title()));

        // River Song is for sale: the dialog's okay plays the other five, then the page closes.
        host.click(R.id.detail_play).run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Playing closes the artist page, so MainActivity comes back on top. The queue then holds
        // five of the six tracks, without River Song.
        until(() -> host.top() instanceof MainActivity);
        assertEquals(Arrays.asList("Blue Water", "Lake Tana", "Mercato Lights", "Night Bus", "Slow Dance"), queue());
    }

    /** An album of several tracks shows and plays all of them, its first track included. */
    @Test
    public void albumCardPlaysEveryTrackOfTheAlbum() {
        start();
        tapTo(child(artists(), "Selam Tesfaye"), ViewActivity.class);
        RecyclerView list = (RecyclerView) host.find(R.id.detail_list);
        // card() searches the left, centre and right card ids in turn, so the album is found
        // whatever its slot in the three-card row.
        View album = card(row(list, 3).itemView, "Addis Nights");
        assertEquals(Arrays.asList("Addis Nights", "3 tracks", "More"), texts(album));
        // A tap on an album card plays without opening a list, and the artist page then closes.
        album.performClick();
        until(() -> host.top() instanceof MainActivity);
        assertEquals(Arrays.asList("Mercato Lights", "Night Bus", "Slow Dance"), queue());
    }

    /**
     * Opens the artists section from the drawer; the fragment's root view holds the
     * PinnedHeaderListView as its first child.
     */
    private PinnedHeaderListView artists() {
        ViewGroup root = (ViewGroup) ((ArtistsFragment) open(R.id.sidebar_artists)).getView();
        return (PinnedHeaderListView) root.getChildAt(0);
    }
}
