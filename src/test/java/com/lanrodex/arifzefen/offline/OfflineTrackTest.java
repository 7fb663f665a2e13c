package com.lanrodex.arifzefen.offline;

import android.os.Looper;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: a purchased track is listed on the server, downloaded encrypted, played from its file, revoked. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTrackTest {

    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StandInServer.ensureStarted();
        StandInServer.reset();
    }

    @Test
    public void purchaseIsDownloadedEncryptedPlaysFromItsFileAndIsRevoked() throws Exception {
        System.out.println("T@ start " + System.currentTimeMillis());
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(2000);
        System.out.println("T@ 53 " + System.currentTimeMillis());
        UserManager.login("listener@example.com", "listener1", null);
        System.out.println("T@ 54 " + System.currentTimeMillis());
        host.run(2000);
        System.out.println("T@ 55 " + System.currentTimeMillis());
        final Track track = Global.getDatabaseManager().getTrack(16);
        System.out.println("T@ 56 " + System.currentTimeMillis());
        OfflineManager.downloadTrack(track, host.top(), true);
        System.out.println("T@ 57 " + System.currentTimeMillis());
        // Before the service runs: the new entry expires in the future (it held a day count).
        waitFor(() -> OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null) != null);
        System.out.println("T@ 59 " + System.currentTimeMillis());
        assertTrue(OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null).getExpirationDate() > System.currentTimeMillis());
        System.out.println("T@ 60 " + System.currentTimeMillis());
        assertTrue(Global.getDatabaseManager().getOfflinePurchasePlaylist().hasTrack(track));
        System.out.println("T@ 61 " + System.currentTimeMillis());

        host.run(2000);
        System.out.println("T@ 63 " + System.currentTimeMillis());
        File file = new File(app.getFilesDir(), TrackDownloadTask.getFilename(track));
        System.out.println("T@ 64 " + System.currentTimeMillis());
        byte[] wav = read(new URL(StandInServer.ensureStarted() + "/json/v4/getSongRadio.php?song_id=16").openStream());
        System.out.println("T@ 65 " + System.currentTimeMillis());
        byte[] stored = Files.readAllBytes(file.toPath());
        System.out.println("T@ 66 " + System.currentTimeMillis());
        assertTrue("encrypted, not empty", stored.length >= wav.length && !Arrays.equals(wav, stored));
        System.out.println("T@ 67 " + System.currentTimeMillis());
        assertTrue(OfflineTrackStatus.isTrackDownloaded(track));
        System.out.println("T@ 68 " + System.currentTimeMillis());

        OfflineTrackStatus.updateTrackOfflineStatus(track);
        System.out.println("T@ 70 " + System.currentTimeMillis());
        MainApp.getPlayer().setTracksQueue(new ArrayList<>(Arrays.asList(track)));
        System.out.println("T@ 71 " + System.currentTimeMillis());
        host.run(1000);
        System.out.println("T@ 72 " + System.currentTimeMillis());
        File[] plain = app.getCacheDir().listFiles((dir, name) -> name.startsWith("d60c-"));
        System.out.println("T@ 73 " + System.currentTimeMillis());
        assertEquals(1, plain.length);
        System.out.println("T@ 74 " + System.currentTimeMillis());
        assertArrayEquals(wav, Files.readAllBytes(plain[0].toPath()));
        System.out.println("T@ 75 " + System.currentTimeMillis());
        assertTrue(MainApp.getPlayer().isPlaying());
        System.out.println("T@ 76 " + System.currentTimeMillis());

        // The sync's revocation for a user who has only a purchase list.
        assertTrue(OfflineManager.deleteOfflineTrackFile(track, MainActivity.BASE_DIR, true, true));
        System.out.println("T@ 79 " + System.currentTimeMillis());
        assertFalse(file.exists());
        System.out.println("T@ 80 " + System.currentTimeMillis());
        assertNull(OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null));
        System.out.println("T@ 81 " + System.currentTimeMillis());
        SyncManager.syncUser();
        System.out.println("T@ 82 " + System.currentTimeMillis());
        host.run(1500);
        System.out.println("T@ 83 " + System.currentTimeMillis());
        assertFalse("the server's list", Global.getDatabaseManager().getOfflinePurchasePlaylist().hasTrack(track));
        System.out.println("T@ 84 " + System.currentTimeMillis());
    }

    @Test
    public void laterDownloadsStartAfterAFailedOne() throws Exception {
        UserManager.login("listener@example.com", "listener1", null);
        waitFor(() -> UserManager.getUser() != null);
        final TrackDownloadQueue queue = app.getTrackDownloadQueue();
        final int[] runs = {0};
        queue.add(new TrackDownloadTask(new Track(16, 0), app.getFilesDir()) {
            @Override
            public void execute(Callback callback) {
                if (runs[0]++ == 0)
                    callback.onFailure(track); // e.g. no network at first
                else
                    super.execute(callback);
            }
        });
        ServiceController<TrackDownloadService> service = Robolectric.buildService(TrackDownloadService.class).create().startCommand(0, 1);
        final File later = new File(app.getFilesDir(), TrackDownloadTask.getFilename("18"));
        queue.downloadTrack(new Track(18, 0));
        service.startCommand(0, 2);
        waitFor(() -> queue.size() == 0);
        assertTrue(later.exists());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
