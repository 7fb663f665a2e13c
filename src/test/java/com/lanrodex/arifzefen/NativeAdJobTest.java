package com.lanrodex.arifzefen;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 26: the native ad in the full player shows and hides on the device config's schedule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class NativeAdJobTest extends BackgroundSteps {

    private static final String BODY = "A placeholder ad stands here.";

    @Test
    public void nativeAdShowsAndHidesOnSchedule() throws Exception {
        server();
        RecyclerView rows = (RecyclerView) start().getFragment().getView();
        row(((HomeListAdapter.FeaturedViewHolder) row(rows, 2)).getListView(), 2).itemView.performClick(); // Rainy Day

        // On a first launch the player reads no device config yet and keeps its defaults: the ad
        // shows 5 s after playing starts, and a page before the playing one hides it 2 s after a
        // track change. Paused at once, the playing page shows the ad.
        until(() -> MainApp.getPlayer().getState() == Player.PlayState.PLAYING);
        host.click(R.id.player_play);
        until(() -> adPage() != null);
        View page = adPage();
        assertTrue(texts(page).containsAll(Arrays.asList("Ad", BODY, "Open")));
        // Played on to the next track (2 s each) and paused as it starts, the page before hides its ad.
        MainApp.addPlayerListener((Player.OnStateUpdateListener) (player, state) -> {
            if (state == Player.PlayState.PLAYING && player.getHistory().size() == 2)
                new Handler(Looper.getMainLooper()).post(player::pause);
        });
        host.click(R.id.player_play);
        until(() -> page.findViewById(R.id.ad_placeholder).getVisibility() != View.VISIBLE);
        assertEquals(2, MainApp.getPlayer().getHistory().size());
    }

    /** The page of the full player's pager that shows the native ad, or null. */
    private View adPage() {
        ViewGroup pager = (ViewGroup) host.find(R.id.player_pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (texts(pager.getChildAt(i)).contains(BODY))
                return pager.getChildAt(i);
        return null;
    }
}
