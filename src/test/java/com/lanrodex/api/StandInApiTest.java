package com.lanrodex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Flick;
import com.lanrodex.api.model.Movie;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Series;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Sync;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.stub.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The API classes against the stand-in server (stubs/host): each call's answer is read by the
 * app's own parsers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInApiTest {

    @Before
    public void setUp() {
        // Registered users, created playlists and thumbs stay on the server between calls, so the
        // server is cleared before each test; otherwise an email registered in one test would be
        // refused as taken in another.
        StandInServer.reset();
        // Creates the API singleton before any call is made; signUp later sets the user id on this
        // same instance.
        API.createInstance(null, null, null, "4.1", 41, "android", "robolectric", false, "test-device");
    }

    /** Waits (10 s at most) for the result to be delivered on the main looper. */
    private static <T> T await(Promise<T> promise, Promise.Status expected) throws InterruptedException {
        // Collects each status delivered to the listener. The loop checks this list rather than
        // promise.getStatus(), so it stops only once a final status has actually been delivered.
        final List<Promise.Status> delivered = new ArrayList<>();
        promise.addListener(p -> delivered.add(p.getStatus()));
        // Polls at most 500 times with a 20 ms sleep, about 10 s in all, and stops as soon as
        // SUCCESS or FAILURE has been delivered.
        for (int i = 0; i < 500 && !delivered.contains(Promise.Status.SUCCESS)
                && !delivered.contains(Promise.Status.FAILURE); i++) {
            Thread.sleep(20);
            // Deliveries are posted to the main looper, which Robolectric does not run by itself,
            // so each round idles it to run the queued listener calls.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The promise's error message is the assertion message, so an unexpected outcome reports
        // the server's reason along with the status actually reached.
        assertEquals(promise.getErrorMessage(), expected, promise.getStatus());
        // Answers the parsed model; the callers that await FAILURE ignore it.
        return promise.getModel();
    }

    private static <T> T ok(Promise<T> promise) throws InterruptedException {
        return await(promise, Promise.Status.SUCCESS);
    }

    /** Registers a new listener and sends the following calls as that user. */
    private static User signUp(String email) throws Exception {
        User user = new User(email, "Test Listener", User.Gender.FEMALE, "1990", null, null);
        user.setPassword("secret1");
        // The id comes from the server's answer, not from the local User, and is set on the API so
        // that the following playlist, radio and stats calls are made as this listener.
        User registered = ok(UserAPI.register(user));
        API.getInstance().setUserId(registered.getId());
        return registered;
    }

    @Test
    public void playlistCallsReadTheCatalogueAndKeepTheListenersLists() throws Exception {
        assertEquals(5, ok(PlaylistAPI.getFeatured("")).list.size());
        assertEquals(Playlist.PlaylistAction.SALE, ok(PlaylistAPI.getSuperFeatured("")).list.get(1).getPrimaryAction());
        Catalog catalog = ok(PlaylistAPI.getBrowseCollection("{}")).catalogs.get(0);
        assertEquals(3, catalog.getPlaylists().size());
        assertEquals(221, ok(PlaylistAPI.getVideos("")).getList().get(0).getDuration());

        signUp("lists@example.com");
        // Songs are given as a comma-separated id string; getSongsList later answers them as a
        // list of integers.
        Playlist draft = new Playlist("Road trip", "1,2");
        draft.setOfflineSubscriptionList();
        Playlist created = ok(PlaylistAPI.createListenerPlaylist(draft));
        // A newly created listener list gets a server-assigned id above 1000, and keeps the
        // offline flag set on the draft.
        assertTrue(created.getId() > 1000);
        assertTrue(created.isOfflineSubscriptionList());
        // The track is appended after the existing ids, so 1,2 becomes 1,2,3.
        Playlist grown = ok(PlaylistAPI.addTrackToPlaylist(created, new Track(3, 0)));
        assertEquals(Arrays.asList(1, 2, 3), grown.getSongsList());
        assertEquals(created.getId(), ok(PlaylistAPI.getListenerPlaylists("")).list.get(0).getId());

        // After deletion the listener's lists are empty again, which also shows that the created
        // list was the only one.
        ok(PlaylistAPI.deleteListenerPlaylist(created));
        assertTrue(ok(PlaylistAPI.getListenerPlaylists("")).list.isEmpty());
    }

    @Test
    public void radioGivesTheNextPortionEachTimeAndThumbsReachTheLikes() throws Exception {
        signUp("radio@example.com");
        Station station = ok(RadioAPI.getRadioStations()).get(0);
        // Consecutive calls for one station answer the next portion each time, so the first tracks
        // of the two portions differ while both carry the station's id.
        List<Track> first = ok(RadioAPI.getRadioPlaylist(station));
        List<Track> next = ok(RadioAPI.getRadioPlaylist(station));
        assertEquals(station.getId(), first.get(0).getStationId());
        assertNotEquals(first.get(0).getId(), next.get(0).getId());
        // Equal stations and tracks (the same id) are one entry in a set.
        assertEquals(1, new HashSet<>(Arrays.asList(station, ok(RadioAPI.getRadioStations()).get(0))).size());
        // A Track built with only the same id is found in the set, so equality and hashing go by
        // id.
        assertTrue(new HashSet<>(first).contains(new Track(first.get(0).getId(), 0)));

        // A thumb up on a station track puts it in the listener's likes playlist, which then holds
        // exactly that one id.
        ok(RadioAPI.setTrackThumb(next.get(0), station, Track.ThumbStatus.UP));
        Playlist likes = ok(PlaylistAPI.getLikes()).getLikesPlaylist();
        assertEquals(Arrays.asList(next.get(0).getId()), likes.getSongsList());
    }

    @Test
    public void registeredUserSignsInAndATakenEmailIsRefused() throws Exception {
        User registered = signUp("auth@example.com");
        // Signing in with the registered email and password answers the same user id and the name
        // given at sign-up.
        User signedIn = ok(UserAPI.login("auth@example.com", "secret1"));
        assertEquals(registered.getId(), signedIn.getId());
        assertEquals("Test Listener", signedIn.getName());

        User again = new User("auth@example.com", "Other", User.Gender.MALE, "1985", null, null);
        again.setPassword("other1");
        // Registering an email that is already taken fails; only the status is checked.
        await(UserAPI.register(again), Promise.Status.FAILURE);
        assertEquals(3, ok(UserAPI.device()).maximumOnboardingImpressionCount);
    }

    @Test
    public void wrongPasswordFailsWithTheServersReason() throws Exception {
        Promise<User> promise = UserAPI.login("listener@example.com", "not-the-password");
        await(promise, Promise.Status.FAILURE);
        // The promise's error message carries the server's text unchanged.
        assertEquals("The password is wrong.", promise.getErrorMessage());
    }

    @Test
    public void annotationsSyncWhatChangedSinceTheTimestamp() throws Exception {
        // A timestamp of 0 asks for everything: 24 tracks, 6 artists and 2 actions.
        Sync all = ok(AnnotationAPI.sync(0));
        assertEquals(24, all.getTracks().size());
        assertEquals(6, all.getArtists().size());
        assertEquals(2, all.getActions().size());
        // the catalogue changed tracks 21-24 and artist 6 in July 2017
        Sync later = ok(AnnotationAPI.sync(1498867200000L));
        // With a later timestamp only the changed entries come back, the first of them track 21,
        // together with a single artist.
        assertEquals(21, (int) later.getTracks().get(0).getId());
        assertEquals(1, later.getArtists().size());

        // Tracks come back in the order the ids were asked for, 5 before 2, not sorted by id.
        List<Track> tracks = ok(AnnotationAPI.getAnnotationForTrackIds(Arrays.asList(5, 2))).getTracks();
        assertEquals(Arrays.asList(5, 2), Arrays.asList(tracks.get(0).getId(), tracks.get(1).getId()));
        assertEquals("Selam Tesfaye", ok(AnnotationAPI.getAnnotationForArtist(1)).getName());
    }

    @Test
    public void statsCountTheLikesChangedSinceTheLastSync() throws Exception {
        signUp("stats@example.com");
        // Reads track 7's current count first, so the check below does not depend on the
        // catalogue's starting value.
        int before = ok(AnnotationAPI.getAnnotationForTrackIds(Arrays.asList(7))).getFirstTrack().getLikesCount();
        // A null station is accepted here, for a thumb given outside the radio.
        ok(RadioAPI.setTrackThumb(new Track(7, 0), null, Track.ThumbStatus.UP));
        // the app passes its last sync time in milliseconds
        List<Track> counts = ok(StatsAPI.getLikesCount(new Date().getTime() - 60000));
        assertEquals(1, counts.size());
        assertEquals(7, (int) counts.get(0).getId());
        assertEquals(before + 1, (int) counts.get(0).getLikesCount());
    }

    @Test
    public void licensingIsRefusedAndPushRegistrationAccepted() throws Exception {
        // Push registration succeeds, while the licensing check for 1 fails with a non-empty
        // reason.
        ok(DeviceAPI.register("push-token", DeviceAPI.FLAG_PRODUCTION));
        Promise<Boolean> licence = DeviceAPI.checkLicensing(1);
        await(licence, Promise.Status.FAILURE);
        assertFalse(licence.getErrorMessage().isEmpty());
    }

    @Test
    public void purchaseReportIsAccepted() throws Exception {
        assertTrue(ok(PurchaseAPI.notifyPurchase("tx-1", PurchaseAPI.AssetType.TRACK, 4, "2.99", "ETB",
                PurchaseAPI.TransactionStatus.SMS_SENT, "0911000000", "et_track_4", 1)));
    }

    @Test
    public void flickCallsReadMoviesSeriesAndPeople() throws Exception {
        // Featured flicks come grouped by section name, each list holding the matching subclass of
        // Flick.
        Map<String, List<Flick>> featured = ok(FlickAPI.getFeatured());
        assertTrue(featured.get("Movies").get(0) instanceof Movie);
        assertTrue(featured.get("Series").get(0) instanceof Series);

        Movie best = ok(FlickAPI.getMovies(null, FlickAPI.Order.RATING)).get(0);
        assertEquals("coffee-for-two", best.getPermalink());
        // The list entry is passed back to fetch its details, which add the duration and the
        // actors; the first actor is then fetched the same way.
        Movie details = ok(FlickAPI.getMovieDetails(best));
        assertEquals(95, (int) details.getDuration());
        assertEquals("Samuel Getachew", ok(FlickAPI.getPersonDetails(details.getActors().get(0))).getName());

        Series series = ok(FlickAPI.getSeries()).get(0);
        // A series from the list is passed back for its details, which carry its two episodes.
        assertEquals(2, ok(FlickAPI.getSeriesDetails(series)).getEpisodes().size());
    }
}
