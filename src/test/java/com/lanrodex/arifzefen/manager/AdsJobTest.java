package com.lanrodex.arifzefen.manager;

import android.support.v7.widget.RecyclerView;

import com.lanrodex.arifzefen.BackgroundSteps;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.stub.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Job 26: banners and action-triggered interstitials. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest extends BackgroundSteps {

    @Test
    public void bannersAndInterstitials() throws Exception {
        server();
        // An interstitial at the 2nd entering of a screen, and at the 2nd leaving of one.
        JSONArray actions = StandInServer.interactions();
        actions.put(0, action(25));
        // Delays that are not given count as none.
        JSONObject leaving = action(26);
        leaving.remove("delay_any");
        leaving.remove("repeat_delay");
        actions.put(1, leaving);
        // An action of no type, counting an interaction this app does not know, is kept and
        // stored with the others.
        actions.put(2, new JSONObject().put("interaction", new JSONObject().put("99", 1)));
        MainActivity main = start();
        assertEquals(Collections.singletonList("Ad"), texts(main.findViewById(R.id.view_ad)));
        RecyclerView rows = (RecyclerView) main.getFragment().getView();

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

        // The video screen: its player and banner, and its own interstitial when the user leaves.
        row(((HomeListAdapter.VideoViewHolder) row(rows, 3)).getListView(), 0).itemView.performClick();
        until(() -> host.top() instanceof VideoActivity);
        VideoActivity video = (VideoActivity) host.top();
        until(() -> video.findViewById(R.id.video_view).isShown());
        assertEquals(Collections.singletonList("Ad"), texts(video.findViewById(R.id.view_ad)));
        video.onBackPressed();
        assertSame(video, dialog().getOwnerActivity());
        until(() -> host.top() == main);
    }

    /** Type 1 (interstitial) after two interactions of the type, with no delays. */
    private static JSONObject action(int interaction) throws Exception {
        return new JSONObject().put("type", 1).put("interaction", new JSONObject().put(String.valueOf(interaction), 2))
                .put("delay_any", 0).put("repeat_delay", 0).put("priority", 1);
    }
}
