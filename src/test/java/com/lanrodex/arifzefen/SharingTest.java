/*
 * Checks each ShareManager entry point and the sidebar's share, rate and feedback items against
 * the intents they start. Activities registered with the ShadowPackageManager decide which apps
 * resolve each intent; checkShare polls for the chooser, then checks each per-app send intent
 * against a short link fetched from the shortener at R.string.share_url. For the sidebar,
 * checkActivities(true) makes the Robolectric application resolve each started intent against
 * registered activities, so removing the store's filter changes which rate URL is used. started()
 * pops intents in start order, so each check must follow exactly one start.
 */
package com.lanrodex.arifzefen;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.lanrodex.api.API;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.DatabaseManager;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: sharing a track, tracks, an artist and a station (short link from the stand-in's
 * shortener, the cover through the FileProvider, one send intent per sharing app, Facebook apps
 * the short link only); the sidebar's share, rate and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Shared by the helpers, which read strings, files and the package manager from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharesTracksArtistStationAndTheAppRatesAndSendsFeedback() throws Exception {
        // Reset clears server state left by earlier tests.
        StandInServer.ensureStarted();
        StandInServer.reset();
        // Skips sign-in and runs long enough for the main screen to finish loading.
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(3000);
        MainActivity main = (MainActivity) host.top();
        // The share, mail, store and browser apps a phone has.
        phoneApp("com.facebook.katana", filter(Intent.ACTION_SEND, null, "text/plain"));
        // Takes any SEND type, so it matches what the first package's text/plain filter does not,
        // such as image sends.
        phoneApp("com.example.chat", filter(Intent.ACTION_SEND, null, "*/*"));
        // The mailto scheme is what the feedback intent resolves to.
        phoneApp("com.example.mail", filter(Intent.ACTION_SENDTO, "mailto", null));
        // The market scheme is the store's rating link; removing this filter below forces the web
        // fallback.
        phoneApp("com.example.store", filter(Intent.ACTION_VIEW, "market", null));
        phoneApp("com.example.browser", filter(Intent.ACTION_VIEW, "https", null));

        DatabaseManager db = Global.getDatabaseManager();
        // Expected long links are base URL plus path with names unencoded; encoding happens only
        // in shortLink.
        String base = API.getInstance().getBaseMusicUrl();
        ShareManager.shareTrack(main, db.getTrack(7));
        checkShare(base + "/song/7/Mountain Wind", main.getString(R.string.share_track_message, "Mountain Wind", "Dawit Alemu"));
        // Several ids are joined with a comma and followed by the list's title.
        ShareManager.shareTracks(main, db.getTracks(Arrays.asList(7, 8)), "Road Songs", null, false);
        checkShare(base + "/song/7,8/Road Songs", main.getString(R.string.share_tracks_message, "Road Songs", 2));
        ShareManager.shareArtist(main, db.getArtist(6));
        checkShare(base + "/artist/6", main.getString(R.string.share_artist_message, "Abel Kassa"));
        ShareManager.shareStation(main, db.getStation(2));
        checkShare(base + "/station/2", main.getString(R.string.share_station_message, "Highland Pop"));

        // The sidebar: share the app, rate it (store, or the web page without a store), feedback.
        main.toggleDrawer();
        host.click(R.id.sidebar_share);
        // The sidebar share goes through a chooser, so the message is in the wrapped EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).checkActivities(true);
        host.click(R.id.sidebar_rate);
        assertEquals(main.getString(R.string.rate_url_native, app.getPackageName()), started().getDataString());
        // Without the store's filter no activity takes the market link, so rating must use the web
        // URL.
        packages().clearIntentFilterForActivity(new ComponentName("com.example.store", "com.example.store.Main"));
        host.click(R.id.sidebar_rate);
        assertEquals(main.getString(R.string.rate_url_web, app.getPackageName()), started().getDataString());
        // Turned off again before feedback so the next start is recorded no matter what resolves
        // it.
        shadowOf(app).checkActivities(false);
        host.click(R.id.sidebar_feedback);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(main.getString(R.string.feedback_address), mail.getDataString());
        assertEquals(main.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The chooser: one explicit send per sharing app, with the stand-in's short link. */
    private void checkShare(String link, String body) throws Exception {
        Intent chooser = null;
        // Up to 500 rounds of 20 ms sleep plus a main-looper idle, about 10 s, since the short
        // link must be fetched before the chooser starts.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no chooser for " + link, chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Initial intents plus the main EXTRA_INTENT give one send per matching app; only two
        // registered filters take SEND, hence 2.
        List<Intent> sends = new ArrayList<>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            sends.add((Intent) p);
        sends.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(2, sends.size());
        String shortLink = shortLink(link);
        for (Intent send : sends) {
            // The package matched by this prefix gets the bare short link and no image.
            if (send.getComponent().getPackageName().startsWith("com.facebook")) {
                assertEquals(shortLink, send.getStringExtra(Intent.EXTRA_TEXT));
                assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                // Other apps get the message, ": " and the short link, plus the cover as a stream.
                assertEquals(body + ": " + shortLink, send.getStringExtra(Intent.EXTRA_TEXT));
                Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
                assertEquals(app.getString(R.string.fileprovider_id), cover.getAuthority());
                // The URI's last segment must name a non-empty file under files/images, the
                // FileProvider's share folder.
                assertTrue(new File(app.getFilesDir(), "images/" + cover.getLastPathSegment()).length() > 0);
            }
        }
    }

    /** What the stand-in's shortener answers for the link. */
    private String shortLink(String link) throws Exception {
        // The long link is URL-encoded into the shortener URL format.
        URL url = new URL(app.getString(R.string.share_url, URLEncoder.encode(link, "utf-8")));
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The \A delimiter makes the Scanner return the whole response as one token; the link
            // is data.url in the JSON.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data").getString("url");
        }
    }

    private Intent started() {
        // Each call removes the next started intent, so calls consume starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowPackageManager packages() {
        return shadowOf(app.getPackageManager());
    }

    private void phoneApp(String packageName, IntentFilter filter) {
        // Each app gets one activity named after its package with ".Main".
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit startActivity intents carry it and only
        // match filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        if (type != null)
            filter.addDataType(type);
        return filter;
    }
}
