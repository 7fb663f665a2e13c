package com.lanrodex.arifzefen;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import com.lanrodex.api.API;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.common.Global;
import com.lanrodex.common.stats.Analytics;
import com.lanrodex.stub.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: the device's location and its region on the requests; the batched stats collector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class AnalyticsLocationJobTest extends BackgroundSteps {

    private static final String DEVICE = "auth/deviceAuthorization";

    @Test
    public void locationRegionOnRequestsAndEventBatches() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location addisAbaba = new Location(LocationManager.GPS_PROVIDER);
        addisAbaba.setLatitude(9.03);
        addisAbaba.setLongitude(38.74);
        addisAbaba.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, addisAbaba);

        // The device's location is stored, mapped to its region (Ethiopia: 7) and sent with the
        // requests from then on: the main screen's sync when the user comes back to it.
        RecyclerView rows = (RecyclerView) start().getFragment().getView();
        until(() -> API.getInstance().getRegion() == 7);
        assertEquals("9.03", Global.getPreferences().getString("device_lat", null));
        RecyclerView featured = ((HomeListAdapter.FeaturedViewHolder) row(rows, 2)).getListView();
        int syncs = StandInServer.requests(DEVICE).size();
        row(featured, 4).itemView.performClick(); // New Releases: opens the list
        until(() -> host.top() instanceof ViewActivity);
        host.top().onBackPressed();
        until(() -> StandInServer.requests(DEVICE).size() > syncs);
        JSONObject sync = StandInServer.requests(DEVICE).get(syncs);
        assertEquals("7", sync.getString("region"));
        assertEquals("9.03", sync.getString("latitude"));
        assertEquals("38.74", sync.getString("longitude"));

        // A list plays and the user likes its track in the full player: an event for the collector.
        row(featured, 2).itemView.performClick();
        until(() -> MainApp.getPlayer().getHistory().size() > 0);
        host.run(500);
        host.click(R.id.player_thumb_up);

        // The collector sends the event at once (none sent yet) to its host, the stand-in here;
        // the batch reaches it and leaves the queue. The next event waits in the queue (within
        // the hour after a send, and fewer than 11 queued).
        until(() -> sentBatches() == 1);
        assertEquals(1, thumbsReceived());
        assertFalse(queued().contains("trackThumb"));
        host.click(R.id.player_thumb_up);
        host.run(500);
        assertEquals(1, count(queued(), "\"trackThumb\""));
        assertEquals(1, thumbsReceived());
    }

    private static String queued() {
        return Analytics.SharedInstance().toString();
    }

    /** The batches that were answered, as the collector logged them. */
    private static int sentBatches() {
        int batches = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            if (item.msg.startsWith("Events sent"))
                batches++;
        return batches;
    }

    /** The thumb events that the stand-in collector received. */
    private static int thumbsReceived() {
        int thumbs = 0;
        for (JSONObject event : StandInServer.events())
            if ("trackThumb".equals(event.optString("event")))
                thumbs++;
        return thumbs;
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
