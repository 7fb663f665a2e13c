/*
 * Adds a duration to the Flick fields. The JSON constructor parses a required duration string
 * through Util.parseDuration, the two value constructors pass their values straight to Flick, and
 * toObject extends the parent's JSON with the duration.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Movie extends Flick
{
    private static final String DURATION = "duration";

    private Integer duration;

    public Movie(JSONObject movieJson) throws JSONException
    {
        super(movieJson);
        this.duration = Util.parseDuration(movieJson.getString(DURATION));
    }

    // Minimal movie identified only by id and permalink
    public Movie(Integer movieId, String permalink)
    {
        // Every other field is null, so all lists come out empty, the type is null and the
        // duration is null.
        super(movieId, null, null, permalink, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * The parameter order differs from Flick's: genres and releaseDate come after the video lists
     * here, and the super call below puts them back in Flick's order.
     */
    public Movie(Integer movieId,
                 Flick.Type type,
                 Boolean isActive,
                 String permalink,
                 String name,
                 String nameAm,
                 String story,
                 String storyAm,
                 String rating,
                 Integer viewerRating,
                 Integer viewCount,
                 String bannerUrl,
                 String posterUrl,
                 List<Person> actors,
                 List<Person> directors,
                 List<Person> producers,
                 List<Video> contentVideos,
                 List<Video> previewVideos,
                 List<Genre> genres,
                 String releaseDate,
                 Integer duration)
    {
        super(movieId, type, isActive, permalink, name, nameAm, story, storyAm, rating,
                viewerRating, viewCount, bannerUrl, posterUrl, releaseDate, genres, actors,
                directors, producers, contentVideos, previewVideos);
        this.duration = duration;
    }

    @Override
    public Object toObject()
    {
        // Starts from the parent's JSON, which Flick.toObject always returns as a JSONObject, then
        // adds the duration; a null duration removes the key.
        JSONObject movieJson = (JSONObject) super.toObject();

        try
        {
            movieJson.put(DURATION, this.duration);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return movieJson;
    }

    public Integer getDuration()
    {
        return this.duration;
    }
}
