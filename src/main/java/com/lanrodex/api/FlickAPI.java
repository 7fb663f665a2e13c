/*
 * Builds requests for the flick handler on the movie endpoint, which BaseAPI sends without the
 * HMAC header, and turns the returned JSON into Movie, Series and Person models. The list methods
 * map JSON arrays one element at a time, getFeatured builds a map from category key to a mixed
 * list, and the detail methods require a positive id and a permalink before asking for a full
 * record. Every method returns its Promise at once, and the model is set only in the success
 * listener.
 */
package com.lanrodex.api;

import com.lanrodex.api.model.Flick;
import com.lanrodex.api.model.Movie;
import com.lanrodex.api.model.Person;
import com.lanrodex.api.model.Series;
import com.lanrodex.api.promise.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickAPI extends BaseAPI {

    private static final String KEY_HANDLER_FLICK = "flick";

    private static final String KEY_METHOD_FEATURED = "getMoviesAndSeries";

    private static final String KEY_METHOD_MOVIES = "getMovies";
    private static final String KEY_FLICK_GENRE = "genre";
    private static final String KEY_FLICK_ORDER = "order";

    private static final String KEY_FLICK_ID = "id";
    private static final String KEY_FLICK_PERMALINK = "permalink";
    private static final String KEY_METHOD_MOVIE_DETAILS = "getMovieDetails";

    private static final String KEY_METHOD_SERIES = "getSeries";

    private static final String KEY_METHOD_SERIES_DETAILS = "getSeriesDetails";

    private static final String KEY_METHOD_PERSON_DETAILS = "getPersonDetails";

    /**
     * Sort orders paired with their wire values; toString gives the value sent as the order
     * parameter.
     */
    public enum Order {
        NAME("name"), VIEWS("viewCount"), RATING("viewerRating"), RELEASE("releaseDate");

        private String value;

        Order(String value) {
            this.value = value;
        }

        /**
         * Matches the wire value exactly, case included. Unknown input, null included, falls back
         * to RELEASE rather than throwing, unlike ImageType.parse.
         */
        public static Order parse(String value) {
            for (Order order : Order.values()) {
                if (order.value.equals(value)) {
                    return order;
                }
            }
            return RELEASE;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public static Promise<Map<String, List<Flick>>> getFeatured() throws JSONException {
        final Promise<Map<String, List<Flick>>> promise = new Promise<>();
        // Passes no extra parameters, so only the common ones are sent.
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_FEATURED, null, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        JSONObject data = (JSONObject) body.getData();
                        // A LinkedHashMap keeps the categories in the order data.keys() yields
                        // them.
                        Map<String, List<Flick>> map = new LinkedHashMap<>();
                        Iterator<String> iterator = data.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Every value must be an array of objects. A value that is not an
                            // array makes getJSONArray throw, which fails the whole promise.
                            JSONArray jsonArray = data.getJSONArray(key);
                            List<Flick> flicks = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Flick flick;
                                // Any type other than MOVIE is built as a Series, so each element
                                // becomes one of the two.
                                if (Flick.parseType(jsonObject) == Flick.Type.MOVIE) {
                                    flick = new Movie(jsonObject);
                                } else {
                                    flick = new Series(jsonObject);
                                }
                                flicks.add(flick);
                            }
                            map.put(key, flicks);
                        }
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(map);
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<List<Movie>> getMovies(String genre, Order order) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        // Genre and order are optional; an empty genre or a null order is left out of the
        // parameters entirely.
        if (!Util.isEmpty(genre))
            params.put(KEY_FLICK_GENRE, genre);
        if (order != null)
            params.put(KEY_FLICK_ORDER, order.toString());

        final Promise<List<Movie>> promise = new Promise<>();
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_MOVIES, params, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        List<Movie> list = new ArrayList<>();
                        // Expects an array, and each element becomes one Movie in the same order.
                        JSONArray data = (JSONArray) body.getData();
                        for (int i = 0; i < data.length(); i++) {
                            list.add(new Movie(data.getJSONObject(i)));
                        }
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(list);
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<List<Series>> getSeries() throws JSONException {
        // Unlike getMovies, this method takes no filter.
        final Promise<List<Series>> promise = new Promise<>();
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_SERIES, null, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        List<Series> list = new ArrayList<>();
                        JSONArray data = (JSONArray) body.getData();
                        for (int i = 0; i < data.length(); i++) {
                            list.add(new Series(data.getJSONObject(i)));
                        }
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(list);
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<Movie> getMovieDetails(Movie movie) throws JSONException {
        // Checked before any request: the movie must be non-null, with a positive id and a
        // non-empty permalink. Both values are sent, the id as a decimal string.
        if (movie == null || movie.getId() <= 0 || Util.isEmpty(movie.getPermalink()))
            throw new IllegalArgumentException("Movie is required");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_FLICK_ID, movie.getId().toString());
        params.put(KEY_FLICK_PERMALINK, movie.getPermalink());

        final Promise<Movie> promise = new Promise<>();
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_MOVIE_DETAILS, params, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        // A new Movie is built from the returned data object; the movie passed in
                        // is not updated.
                        promise.setModel(new Movie((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<Series> getSeriesDetails(Series series) throws JSONException {
        // Uses the same checks and parameters as getMovieDetails, sent with the series details
        // method name.
        if (series == null || series.getId() <= 0 || Util.isEmpty(series.getPermalink()))
            throw new IllegalArgumentException("Series is required");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_FLICK_ID, series.getId().toString());
        params.put(KEY_FLICK_PERMALINK, series.getPermalink());

        final Promise<Series> promise = new Promise<>();
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_SERIES_DETAILS, params, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Series((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<Person> getPersonDetails(Person person) throws JSONException {
        // Applies the same validation to a person, whose id and permalink select the record.
        if (person == null || person.getId() <= 0 || Util.isEmpty(person.getPermalink()))
            throw new IllegalArgumentException("Person is required");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_FLICK_ID, person.getId().toString());
        params.put(KEY_FLICK_PERMALINK, person.getPermalink());

        final Promise<Person> promise = new Promise<>();
        sendRequest(true, KEY_HANDLER_FLICK, KEY_METHOD_PERSON_DETAILS, params, promise,
                new Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        // Builds a new Person from the returned data object rather than filling in
                        // the one passed in.
                        promise.setModel(new Person((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

}
