/*
 * Covers the video section and search through BrowseSteps helpers. The video test checks the list
 * order, that the VideoActivity's ExoPlayer plays the stream under music.host and closes at its
 * end, and that leaving releases the player. The search test types into search_text, reads the
 * ViewPager's three pages, plays a track, opens an artist, and checks that a "@cmd:" command
 * changes DebugMode only after the device configuration's enableTestMode is set.
 */
package com.lanrodex.arifzefen;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.VideosFragment;
import com.lanrodex.common.DebugMode;
import com.lanrodex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 14 and 15: videos and video playback; search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class VideoSearchJobsTest extends BrowseSteps {

    /** Job 14: the list, newest first; a video plays the stand-in's stream to its end; back. */
    @Test
    public void videosListAndPlayback() {
        start();
        RecyclerView list = (RecyclerView) ((VideosFragment) open(R.id.sidebar_videos)).getView();
        List<String> titles = new ArrayList<>();
        // Reads every adapter position through row(), not only the attached children.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.title)).getText().toString());
        // Newest first.
        assertEquals(Arrays.asList("Meskel Square", "Highland Road (Live)", "Addis Nights (Official Video)"), titles);

        tapTo(row(list, 1).itemView, VideoActivity.class);
        PlayerView video = (PlayerView) host.find(R.id.video_view);
        // Waits until the activity has attached a player and it is playing.
        until(() -> video.getPlayer() != null && video.getPlayer().isPlaying());
        // The stream URL is the music host plus /video/stream/ and the video id.
        assertEquals(System.getProperty("music.host") + "/video/stream/b3Rt8nXc1Qe",
                video.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        until(() -> host.top() instanceof MainActivity); // the end closes the video

        tapTo(row(list, 0).itemView, VideoActivity.class);
        // The player is kept before leaving, since the view is gone afterwards.
        Player player = ((PlayerView) host.find(R.id.video_view)).getPlayer();
        back();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState()); // released
    }

    /** Job 15: three tabs of local results; a track plays, an artist opens; test-mode commands. */
    @Test
    public void searchTracksAndArtistsInThreeTabs() {
        MainActivity main = start();
        open(R.id.sidebar_search);
        ViewPager pager = (ViewPager) host.find(R.id.search_pager);
        TabLayout tabs = (TabLayout) host.find(R.id.search_tabs);
        assertEquals(Arrays.asList("All", "Artists", "Songs"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        EditText text = (EditText) main.findViewById(R.id.search_text);
        // Three characters return results; two do not, as checked below.
        text.setText("mer");
        host.run(500);
        pager.setCurrentItem(1); // all three pages are built
        host.run(300);
        List<List<String>> pages = new ArrayList<>();
        // The pager's child order need not match tab order, so containsAll compares pages
        // regardless of order.
        for (int i = 0; i < pager.getChildCount(); i++)
            pages.add(texts(pager.getChildAt(i)));
        assertEquals(3, pages.size());
        // The All page lists the track section, then the artist section, each with its count
        // heading.
        assertTrue(pages.containsAll(Arrays.asList(
                Arrays.asList("1 track", "Mercato Lights", "Selam Tesfaye", "26", "1 artist", "Meron Bekele", "3 tracks"),
                Arrays.asList("Meron Bekele", "3 tracks"), Arrays.asList("Mercato Lights", "Selam Tesfaye", "26"))));
        text.setText("me"); // too short: no results
        host.run(500);
        // The placeholder appears among the pager's texts.
        assertTrue(texts(pager).contains(main.getString(R.string.search_empty)));
        // Results are brought back so the rows below can be tapped.
        text.setText("mer");
        host.run(500);

        find(pager, R.id.track_row, "Mercato Lights").performClick();
        // Playback starts asynchronously, so the current track is awaited.
        until(() -> MainApp.getPlayer().getCurrentTrack() != null);
        assertEquals("Mercato Lights", MainApp.getPlayer().getCurrentTrack().getName());
        // An artist row opens a ViewActivity titled with the artist's name.
        tapTo(find(pager, R.id.artist_row, "Meron Bekele"), ViewActivity.class);
        assertEquals("Meron Bekele", title());
        back();

        // Test-mode commands only when the device config enables test mode.
        int toasts = ShadowToast.shownToastCount();
        text.setText("@cmd:forcebuy gp");
        // The command runs on the editor's Done action, not as the text changes.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(300);
        // With test mode off, the value stays FORCE_DISABLED and no toast is added.
        assertEquals(DebugMode.PAYMENT_METHOD_FORCE_DISABLED, DebugMode.forcedPaymentMethodForced());
        assertEquals(toasts, ShadowToast.shownToastCount());
        Global.getDeviceConfiguration().enableTestMode = true;
        // The same text is sent again, now with test mode on.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(300);
        assertEquals(DebugMode.PAYMENT_METHOD_FORCED_GOOGLE_PLAY, DebugMode.forcedPaymentMethodForced());
        assertEquals("Payment method forced to Google Play", ShadowToast.getTextOfLatestToast());
    }
}
