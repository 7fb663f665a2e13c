package com.lanrodex.arifzefen.manager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.arifzefen.BackgroundSteps;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.media.Player;
import com.lanrodex.stub.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 26: banners, action-triggered interstitials, the native ad in the full player. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest extends BackgroundSteps {

    private static final String NATIVE_BODY = "A placeholder ad stands here.";

    @Test
    public void bannersInterstitialsAndNativeAd() throws Exception {
        server();
        // An interstitial at the 2nd entering of a screen, and at the 2nd leaving of one.
        JSONArray actions = StandInServer.interactions();
        actions.put(0, action(25));
        actions.put(1, action(26));
        StandInServer.device().put("nowPlayingCardAdShowAfterActive", 1000).put("nowPlayingCardAdHideAfterInactive", 300);
        MainActivity main = start();
        assertEquals(Collections.singletonList("Ad"), texts(main.findViewById(R.id.view_ad)));
        RecyclerView rows = (RecyclerView) main.getFragment().getView();

        // A list plays in the full player (paused at once: its tracks last 2 s): its page shows
        // the native ad after the show delay, and after a skip the ad hides after the hide delay.
        row(((HomeListAdapter.FeaturedViewHolder) row(rows, 2)).getListView(), 2).itemView.performClick();
        until(() -> MainApp.getPlayer().getState() == Player.PlayState.PLAYING);
        host.click(R.id.player_play);
        until(() -> adPage() != null);
        View page = adPage();
        assertTrue(texts(page).containsAll(Arrays.asList("Ad", NATIVE_BODY, "Open")));
        host.click(R.id.player_skip);
        until(() -> page.findViewById(R.id.ad_placeholder).getVisibility() != View.VISIBLE);

        // The view screen (2nd entering): its banner and its interstitial over it.
        row(((HomeListAdapter.FeaturedViewHolder) row(rows, 2)).getListView(), 4).itemView.performClick(); // LIST
        until(() -> host.top() instanceof ViewActivity && dialog() != null);
        ViewActivity view = (ViewActivity) host.top();
        assertSame(view, dialog().getOwnerActivity());
        assertEquals(Collections.singletonList("Ad"), texts(view.findViewById(R.id.view_ad)));
        dialog().onBackPressed();
        host.run(200);

        // Closing it (2nd leaving): the main screen's interstitial shows over the main screen.
        view.onBackPressed();
        until(() -> host.top() == main && dialog() != null);
        assertSame(main, dialog().getOwnerActivity());
        assertEquals(Collections.singletonList("Ad"), texts(dialog().getWindow().getDecorView()));
        dialog().onBackPressed();
        host.run(200);

        // The video screen: its player and banner.
        row(((HomeListAdapter.VideoViewHolder) row(rows, 3)).getListView(), 0).itemView.performClick();
        until(() -> host.top() instanceof VideoActivity);
        host.run(300);
        assertTrue(host.top().findViewById(R.id.video_view).isShown());
        assertEquals(Collections.singletonList("Ad"), texts(host.top().findViewById(R.id.view_ad)));
        host.top().finish();
        until(() -> host.top() == main);
    }

    /** Type 1 (interstitial) after two interactions of the type, with no delays. */
    private static JSONObject action(int interaction) throws Exception {
        return new JSONObject().put("type", 1).put("interaction", new JSONObject().put(String.valueOf(interaction), 2))
                .put("delay_any", 0).put("repeat_delay", 0).put("priority", 1);
    }

    private RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(200);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The page of the full player's pager that shows the native ad, or null. */
    private View adPage() {
        ViewGroup pager = (ViewGroup) host.find(R.id.player_pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (texts(pager.getChildAt(i)).contains(NATIVE_BODY))
                return pager.getChildAt(i);
        return null;
    }
}
