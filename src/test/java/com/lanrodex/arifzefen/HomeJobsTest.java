package com.lanrodex.arifzefen;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.BrowseFragment;
import com.lanrodex.arifzefen.fragment.FeaturedFragment;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.fragment.RadioFragment;
import com.lanrodex.arifzefen.fragment.VideosFragment;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8 and 9: home, the featured list, browse and one catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class HomeJobsTest extends BrowseSteps {

    /** Job 7: banner pager with dots and auto-advance; radio, featured and video strips; "more". */
    @Test
    @Config(qualifiers = "w200dp") // a narrow screen, so that the radio strip scrolls past a card
    public void homeBannersStripsAndTheirTaps() {
        MainActivity main = start();
        RecyclerView rows = (RecyclerView) ((HomeFragment) page()).getView();
        ViewPager pager = (ViewPager) host.find(R.id.home_pager);
        ViewGroup dots = (ViewGroup) host.find(R.id.home_pager_dots);
        // The dots are one image per banner page, so three children means three pages.
        assertEquals(3, dots.getChildCount());
        int item = pager.getCurrentItem();
        // Ten seconds of looper time are expected to turn exactly one page.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10)); // 20 x longAnimTime
        assertEquals(item + 1, pager.getCurrentItem());
        // The dot index wraps at three pages; for example, item 2 moves on to page 0, whose dot is
        // child 0.
        ImageView dot = (ImageView) dots.getChildAt((item + 1) % 3);
        assertEquals(R.drawable.page_dot_home_gray, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // PLAY with a track for sale opens the list; SALE goes to buying, which needs a user.
        tapTo(child(pager, "Top Hits This Week").findViewById(R.id.home_pager_image), ViewActivity.class);
        assertEquals("Top Hits This Week", title());
        back();
        // A banner for sale needs a signed-in user, so the tap opens AuthActivity and shows the
        // toast checked below.
        tapTo(child(pager, "Meskel Fire").findViewById(R.id.home_pager_image), AuthActivity.class);
        assertEquals(main.getString(R.string.toast_purchase_login_required), ShadowToast.getTextOfLatestToast());
        back();

        // Home's rows, as read here, are: 1 radio, 2 featured, 3 videos. Each strip row exposes
        // its own horizontal RecyclerView.
        RecyclerView stations = ((HomeListAdapter.RadioViewHolder) row(rows, 1)).getListView();
        assertEquals(3, stations.getAdapter().getItemCount());
        row(stations, 2).itemView.performClick();
        // Starting a station is asynchronous, so the test waits for both the station and the
        // playback.
        until(() -> MainApp.getPlayer().getStation() != null && MainApp.getPlayer().isPlaying());
        assertEquals("Rainy Season", MainApp.getPlayer().getStation().getTitle());
        until(() -> stations.computeHorizontalScrollOffset() == 0); // the strip scrolls back
        assertTrue(texts(row(stations, 0).itemView).contains("Rainy Season")); // ranked first now

        // The featured strip holds five lists; item 2 plays at once and item 4 opens a list.
        RecyclerView featured = ((HomeListAdapter.FeaturedViewHolder) row(rows, 2)).getListView();
        assertEquals(5, featured.getAdapter().getItemCount());
        row(featured, 2).itemView.performClick(); // Rainy Day: PLAY, all available
        // The queue is filled by the click itself, with no wait, and keeps the list's track order.
        assertEquals(Arrays.asList("Grey Sky", "Kiremt", "Umbrella", "Dust and Rain", "Morning Mist"), queue());
        tapTo(row(featured, 4).itemView, ViewActivity.class); // New Releases: LIST
        assertEquals("New Releases", title());
        back();

        RecyclerView videos = ((HomeListAdapter.VideoViewHolder) row(rows, 3)).getListView();
        assertEquals(3, videos.getAdapter().getItemCount());
        tapTo(row(videos, 0).itemView, VideoActivity.class);
        // The video screen receives the stream's page address in the raw_url extra.
        assertEquals("https://www.youtube.com/watch?v=c9Wm4kHs7Ty", host.top().getIntent().getStringExtra("raw_url"));
        until(() -> host.top() instanceof MainActivity); // the stream plays to its end

        // The "more" buttons swap the main screen's fragment rather than opening a new activity.
        host.click(R.id.home_video_more).run(500);
        assertTrue(page() instanceof VideosFragment);
        // The drawer brings the home fragment back, because the videos page replaced it.
        open(R.id.sidebar_home);
        host.click(R.id.home_radio_more).run(500);
        assertTrue(page() instanceof RadioFragment);
    }

    /** Job 8: the featured list from home's "more": play, open a list, a "more" button. */
    @Test
    public void featuredListPlaysAndOpensPlaylists() {
        start();
        // A later sync's banners show on the pages already built, one with no image address too.
        Playlists banners = Global.getPlaylists(Playlists.PlaylistsType.SUPERFEATURED);
        // The banner keeps its id but gets a new title and a null image address. It is then
        // persisted, so that the next read of the playlists sees it.
        banners.list.set(0, new Playlist(banners.list.get(0).getId(), null, "Fresh Hits", "", "", "7"));
        Global.persistPlaylists(banners);
        ((HomeFragment) page()).onSyncFinish();
        host.run(500);
        // The pager's existing pages must show the new title; no new home screen is built.
        assertTrue(texts(host.find(R.id.home_pager)).contains("Fresh Hits"));

        RecyclerView rows = (RecyclerView) ((HomeFragment) page()).getView();
        row(rows, 2).itemView.findViewById(R.id.home_featured_more).performClick();
        host.run(500);
        RecyclerView list = (RecyclerView) ((FeaturedFragment) page()).getView();
        // The featured page puts three cards in each row, so two rows hold the lists, and row 0
        // lists the texts of its three cards.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Morning Coffee Mix", "Slow songs for the first cup", "More", "Top Hits This Week",
                "The most liked songs", "More", "Rainy Day", "Songs for the kiremt season", "More"), texts(list.getChildAt(0)));
        card(list, "Rainy Day").performClick();
        assertEquals(Arrays.asList("Grey Sky", "Kiremt", "Umbrella", "Dust and Rain", "Morning Mist"), queue());
        tapTo(card(list, "New Releases"), ViewActivity.class);
        assertEquals("New Releases", title());
        back();
        // A card's "more" button opens the list page, even for a card whose own tap would do
        // something else.
        tapTo(more(card(list, "Morning Coffee Mix")), ViewActivity.class);
        assertEquals("Morning Coffee Mix", title());
    }

    /** Job 9: browse shows each catalog's first row; a card plays; "more" opens the catalog. */
    @Test
    public void browseCatalogsAndOneCatalog() {
        start();
        RecyclerView list = (RecyclerView) ((BrowseFragment) open(R.id.sidebar_browse)).getView();
        // Browse rows come in pairs: a label row with the catalog name, then that catalog's first
        // row of cards, so six rows cover three catalogs.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Moods"), texts(row(list, 0).itemView));
        assertEquals(Arrays.asList("Artists"), texts(row(list, 4).itemView));
        assertEquals(Arrays.asList("Best of Selam Tesfaye", "Two albums, one voice", "More"), texts(row(list, 5).itemView));
        card(row(list, 1).itemView, "Rainy Day").performClick();
        assertEquals(Arrays.asList("Grey Sky", "Kiremt", "Umbrella", "Dust and Rain", "Morning Mist"), queue());

        // The label's "more" opens the whole Albums catalog: four lists in two rows of cards.
        tapTo(row(list, 2).itemView.findViewById(R.id.label_more), ViewActivity.class); // Albums: 4 lists
        assertEquals("Albums", title());
        RecyclerView catalog = (RecyclerView) host.find(R.id.catalog_list);
        assertEquals(2, catalog.getAdapter().getItemCount());
        assertTrue(texts(catalog).containsAll(Arrays.asList("Addis Nights", "Highland Road", "Meskel Fire", "Piazza Lights")));
        card(catalog, "Highland Road").performClick();
        // Playing from the catalog closes it, so the test waits for MainActivity rather than
        // reading the queue at once.
        until(() -> host.top() instanceof MainActivity); // plays, then the catalog closes
        assertEquals(Arrays.asList("Mountain Wind", "Long Road", "Dust and Rain"), queue());
    }
}
