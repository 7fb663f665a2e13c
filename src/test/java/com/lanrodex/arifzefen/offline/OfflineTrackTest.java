package com.lanrodex.arifzefen.offline;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Runs before every test, so each one starts with the server up and its state reset, whatever
     * an earlier test changed.
     */
    @Before
    public void server() {
        StandInServer.ensureStarted();
        StandInServer.reset();
    }

    @Test
    public void purchaseIsDownloadedEncryptedPlaysFromItsFileAndIsRevoked() throws Exception {
        // Skips the sign-in screen to reach the main screen, then signs in; each run(ms) lets the
        // app's background work proceed for that long.
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(2000);
        UserManager.login("listener@example.com", "listener1", null);
        host.run(2000);
        final Track track = Global.getDatabaseManager().getTrack(16);
        // The flag is true here, where the track ends up in the offline purchase list; the
        // subscription test below passes false.
        OfflineManager.downloadTrack(track, host.top(), true);
        // Before the service runs, the new entry already expires in the future (epoch ms, not days).
        waitFor(() -> OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null) != null);
        assertTrue(OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null).getExpirationDate() > System.currentTimeMillis());
        assertTrue(Global.getDatabaseManager().getOfflinePurchasePlaylist().hasTrack(track));

        // Polls at most 40 times, 100 ms apart (about four seconds), for the download to finish;
        // the assertions below fail if it did not.
        for (int i = 0; i < 40 && !OfflineTrackStatus.isTrackDownloaded(track); i++)
            host.run(100);
        File file = new File(app.getFilesDir(), TrackDownloadTask.getFilename(track));
        byte[] wav = read(new URL(StandInServer.ensureStarted() + "/json/v4/getSongRadio.php?song_id=16").openStream());
        byte[] stored = Files.readAllBytes(file.toPath());
        // A stored file at least as long as the source but not byte-equal to it shows that the
        // content was transformed, not truncated or copied as it was.
        assertTrue("stored encrypted, not left empty", stored.length >= wav.length && !Arrays.equals(wav, stored));
        assertTrue(OfflineTrackStatus.isTrackDownloaded(track));

        OfflineTrackStatus.updateTrackOfflineStatus(track);
        MainApp.getPlayer().setTracksQueue(new ArrayList<>(Arrays.asList(track)));
        for (int i = 0; i < 40 && !MainApp.getPlayer().isPlaying(); i++)
            host.run(50);
        // Exactly one cache file with the "d60c-" prefix whose bytes equal the served audio shows
        // that playback restored the stored file to its plain form.
        File[] plain = app.getCacheDir().listFiles((dir, name) -> name.startsWith("d60c-"));
        assertEquals(1, plain.length);
        assertArrayEquals(wav, Files.readAllBytes(plain[0].toPath()));
        assertTrue(MainApp.getPlayer().isPlaying());
        MainApp.getPlayer().stop();

        // The server turns the track's offline use off: the next content sync revokes it (a user
        // who has only a purchase list).
        StandInServer.setOfflineEnabled(16, false);
        SyncManager.sync();
        waitFor(() -> !file.exists());
        assertFalse(file.exists());
        assertNull(OfflineTrackStatus.getOfflineTrackStatusForTrack(16, null));
        host.run(1500); // the change reaches the server, then the app reads the lists back
        SyncManager.syncUser();
        host.run(1500);
        assertFalse("the server's list", Global.getDatabaseManager().getOfflinePurchasePlaylist().hasTrack(track));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredCopyAndLaterDownloadsStillRun() throws Exception {
        UserManager.login("listener@example.com", "listener1", null);
        waitFor(() -> UserManager.getUser() != null);
        final TrackDownloadQueue queue = app.getTrackDownloadQueue();
        // A stored copy of a track that the server no longer has (it answers 404) is downloaded
        // again, and another track after it.
        final File stored = new File(app.getFilesDir(), TrackDownloadTask.getFilename("999"));
        // Three marker bytes stand for the earlier copy; they must survive the failed download
        // unchanged, so a failure must neither truncate nor delete the file.
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        queue.downloadTrack(new Track(999, 0));
        queue.downloadTrack(new Track(18, 0));
        // Robolectric drives the service lifecycle by hand: create, then a single start command
        // with start id 1.
        Robolectric.buildService(TrackDownloadService.class).create().startCommand(0, 1);
        waitFor(() -> queue.size() == 0);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
        assertTrue(new File(app.getFilesDir(), TrackDownloadTask.getFilename("18")).exists());
    }

    @Test
    public void missingFilesOfASubscriptionOpenItsList() throws Exception {
        UserManager.login("listener@example.com", "listener1", null);
        waitFor(() -> UserManager.getUser() != null);
        Host host = new Host().launch(3000);
        // A subscriber's offline track (no purchases), whose file is gone.
        Track track = Global.getDatabaseManager().getTrack(16);
        OfflineManager.downloadTrack(track, host.top(), false);
        for (int i = 0; i < 40 && !OfflineTrackStatus.isTrackDownloaded(track); i++)
            host.run(100);
        // The file is removed while its status entry stays recorded, which is what makes the track
        // count as missing.
        assertTrue(new File(app.getFilesDir(), TrackDownloadTask.getFilename(track)).delete());

        host.run(1100); // past the second in which the track was added
        // With 0 as the cool-off argument, the call returns true here, and the dialog it shows is
        // the latest one.
        assertTrue(OfflineManager.showMissingOfflineTracksDialogWithCooloff(host.top(), 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(1500);
        assertTrue(host.top() instanceof ViewActivity);
        // The opened view gets its list as JSON in the "playlist_json" extra; the parsed title
        // identifies the offline list.
        assertEquals("My Offline", new Playlist(new JSONObject(host.top().getIntent().getStringExtra("playlist_json"))).getTitle());
    }

    /**
     * Polls the condition at most 100 times, each round sleeping 30 ms for background threads and
     * advancing the main looper by 50 ms; it returns quietly on timeout, so callers assert
     * afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it; read returns -1 at the end, and
     * the > 0 test also stops on a zero-byte read.
     */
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
