/*
 * Runs each FlickAPI call against StandInServer and waits for its Promise through ok(), which
 * pumps the main looper until a final status arrives. The results become a category map, which
 * DatabaseManager.setFlicks stores and getFlicks reads back. rows() reduces the flicks on both
 * sides to the columns the table keeps, so stored and read-back flicks compare as strings.
 */
package com.lanrodex.api;

import android.app.Application;
import android.os.Looper;

import com.lanrodex.api.model.Flick;
import com.lanrodex.api.model.Movie;
import com.lanrodex.api.model.Person;
import com.lanrodex.api.model.Series;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.common.manager.DatabaseManager;
import com.lanrodex.stub.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 30: each FlickAPI call against the movie endpoint of the stand-in; the flicks it returns
 * stored with setFlicks and read back with getFlicks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlickStoreTest {

    @Test
    public void eachCallIsStoredAndReadBack() throws Exception {
        StandInServer.ensureStarted();
        // Resetting after ensureStarted starts each run from the server's initial data, which the
        // expected names and numbers below depend on.
        StandInServer.reset();
        API.createInstance(null, null, null, "4.1", 41, "android", "robolectric", false, "test-device");

        // The LinkedHashMap copy keeps insertion order, so the key set prints as [Movies, Series].
        // The later puts append Drama and Details after those keys.
        Map<String, List<Flick>> store = new LinkedHashMap<>(ok(FlickAPI.getFeatured()));
        assertEquals("[Movies, Series]", store.keySet().toString());
        // With Order.NAME the expected rows come alphabetically, Mercato before The Long Rain.
        List<Movie> drama = ok(FlickAPI.getMovies("drama", FlickAPI.Order.NAME));
        assertEquals("Mercato", drama.get(0).getName());
        assertEquals("The Long Rain", drama.get(1).getName());
        Movie movie = ok(FlickAPI.getMovieDetails(drama.get(0)));
        assertEquals(121, (int) movie.getDuration());
        Series series = ok(FlickAPI.getSeriesDetails(ok(FlickAPI.getSeries()).get(0)));
        assertEquals("Power Cut", series.getEpisodes().get(1).getName());
        Person actor = ok(FlickAPI.getPersonDetails(movie.getActors().get(0)));
        assertEquals("Stage and screen actress.", actor.getBiography());
        assertEquals("ትዕግስት ኃይሌ", actor.getNameAm());
        // Written with toObject, a person, an active movie and a series made from an id and a
        // title read back; equal flicks are one entry in a set.
        Person again = new Person((JSONObject) actor.toObject());
        assertEquals(Arrays.asList("Tigist Haile", "ትዕግስት ኃይሌ"), Arrays.asList(again.getName(), again.getNameAm()));
        assertTrue(new Movie((JSONObject) movie.toObject()).isActive());
        assertEquals(0, new Series(10, "Piazza Stories").getEpisodesJson().length());
        assertTrue(((JSONObject) new Series(10, "Piazza Stories").toObject()).has("episodes"));
        // The detailed movie and the listed drama.get(0) count as one set entry, so Flick equality
        // ignores the fields that only the details call fills.
        assertEquals(1, new HashSet<Flick>(Arrays.asList(movie, drama.get(0))).size());

        store.put("Drama", new ArrayList<Flick>(drama));
        List<Flick> details = new ArrayList<>(Arrays.asList(movie, series));
        details.addAll(series.getEpisodes());
        store.put("Details", details);
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        assertTrue(db.setFlicks(store));

        Map<String, List<Flick>> back = db.getFlicks();
        assertEquals(store.keySet(), back.keySet());
        // Row lists compare in order, so each category must come back in the order it was stored.
        for (String category : store.keySet())
            assertEquals(category, rows(store.get(category)), rows(back.get(category)));
        // Asking for ids 10 and 3 is expected to return the series first, then the movie.
        assertEquals(rows(Arrays.asList(series, movie)), rows(db.getFlicks(Arrays.asList(10, 3))));
    }

    /** The fields the flicks table keeps. */
    private static List<String> rows(List<? extends Flick> flicks) {
        List<String> rows = new ArrayList<>();
        for (Flick f : flicks)
            rows.add(Arrays.asList(f.getId(), f.getType(), f.isActive(), f.getPermalink(), f.getName(), f.getNameAm(),
                    f.getStory(), f.getStoryAm(), f.getRating(), f.getViewerRating(), f.getViewCount(), f.getBannerUrl(),
                    f.getPosterUrl(), Util.formatDate(f.getReleaseDate()), f instanceof Movie ? ((Movie) f).getDuration() : "-")
                    .toString());
        return rows;
    }

    /** Waits (10 s at most) for the call's result to be delivered on the main looper. */
    private static <T> T ok(Promise<T> promise) throws InterruptedException {
        final List<Promise.Status> delivered = new ArrayList<>();
        // The listener runs inside a delivery, so getStatus answers that delivery's snapshot, not
        // a later value.
        promise.addListener(p -> delivered.add(p.getStatus()));
        // At most 500 rounds of 20 ms each gives the 10 s limit. idle() runs the deliveries posted
        // to the main looper.
        for (int i = 0; i < 500 && !delivered.contains(Promise.Status.SUCCESS)
                && !delivered.contains(Promise.Status.FAILURE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Outside a delivery getStatus reads the latest value. A timeout leaves it PENDING or
        // LOADING, and the assertion then fails with the promise's error message.
        assertEquals(promise.getErrorMessage(), Promise.Status.SUCCESS, promise.getStatus());
        return promise.getModel();
    }
}
