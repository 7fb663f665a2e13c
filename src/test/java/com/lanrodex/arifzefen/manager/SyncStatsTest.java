package com.lanrodex.arifzefen.manager;

import com.lanrodex.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The stats sync asks for the like counts changed since the last sync, in seconds. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatsTest {

    private static final String STATS = "stats/getSongStats";

    @Test
    public void lastSyncGoesOutInSeconds() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.reset();
        SyncManager.syncStats(1491839425663L); // sync_last: milliseconds
        // Polls at most 100 times, 50 ms apart, draining the main looper each time, so the request
        // has about five seconds to arrive.
        for (int i = 0; i < 100 && StandInServer.requests(STATS).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // 1491839425663 ms / 1000 = 1491839425; the 663 ms remainder is dropped, not rounded.
        assertEquals("1491839425", StandInServer.requests(STATS).get(0).getString("timestamp_seconds"));
    }
}
