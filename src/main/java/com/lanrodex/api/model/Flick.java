/*
 * Models a catalogue title that is read from server JSON and written back as JSON; the abstract
 * Flick holds the fields its subclasses share. A flick is built either from a JSONObject, where
 * most keys are required and optional ones fall back to defaults, or from explicit values, where
 * null lists become empty lists. toObject writes the fields back under the same keys the JSON
 * constructor reads, and the nested Genre, Person and Video types serialize themselves in the same
 * way. Playback position, a completion flag and a category sit beside the server fields and change
 * through setters.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, and both constructors are package-private, so instances come only from subclasses in
 * this package, such as Movie.
 */
public abstract class Flick
{
    /**
     * Key names used in both directions: the JSON constructor reads them and toObject writes them.
     */
    private static final String FID = "id";
    private static final String IS_ACTIVE = "isActive";
    private static final String PERMALINK = "permalink";
    private static final String RATING = "rating";
    private static final String RATING_VIEWER = "viewerRating";
    private static final String VIEW_COUNT = "viewCount";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String NAME_AM = "nameAm";
    private static final String STORY = "story";
    private static final String STORY_AM = "storyAm";
    private static final String URL_POSTER = "posterUrl";
    private static final String URL_BANNER = "bannerUrl";
    private static final String RELEASE_DATE = "releaseDate";
    private static final String CREATED_AT = "createdAt";
    private static final String UPDATED_AT = "updatedAt";
    private static final String GENRES = "genres";
    private static final String ACTORS = "actors";
    private static final String DIRECTORS = "directors";
    private static final String PRODUCERS = "producers";
    private static final String URLS_FLICK = "flickUrls";
    private static final String URLS_PREVIEW = "previewUrls";


    /**
     * Maps the numeric type code in the JSON to a constant; the number, not the constant's name,
     * is what goes back out.
     */
    public static enum Type
    {
        UNKNOWN(0),
        MOVIE(1),
        SERIES(2),
        EPISODE(3);

        private Integer value;

        Type(Integer value)
        {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns the one whose code equals value.
         * For example, parse(2) gives SERIES, while parse(7) or parse(null) gives UNKNOWN, because
         * Integer.equals is false for null and for any unmatched number.
         */
        public static Type parse(Integer value)
        {
            for (Type typeValue : Type.values())
            {
                if (typeValue.value.equals(value))
                {
                    return typeValue;
                }
            }

            return UNKNOWN;
        }

        public Integer value()
        {
            return this.value;
        }

        /**
         * Returns the code as text, for example "2" for SERIES, not the constant name.
         */
        @Override
        public String toString()
        {
            return this.value.toString();
        }
    }

    /**
     * Keys for the playback position and completion flag: the JSON constructor reads them when
     * present and toObject always writes them.
     */
    private static final String SEEK_TIME = "flick_seek_time";
    private static final String IS_COMPLETE = "flick_is_complete";

    /**
     * These defaults stay for flicks built from explicit values, which never set these two fields,
     * and for JSON that lacks the keys.
     */
    private Integer seekTimeMillis = 0;
    private Boolean isCompleted = false;

    /**
     * One playable stream: a URL and a numeric quality parsed from a string field.
     */
    public static class Video
    {
        private static final String URL = "url";
        private static final String QUALITY = "quality";

        private String url;
        private Integer quality;

        public Video(JSONObject videoJson) throws JSONException
        {
            this.url = videoJson.getString(URL);
            // Both keys must be present or getString throws JSONException. A quality that
            // Util.isEmpty accepts becomes 0, while a non-numeric one such as "HD" makes
            // Integer.valueOf throw NumberFormatException; "720" gives 720.
            this.quality = (!Util.isEmpty(videoJson.getString(QUALITY)))
                    ? Integer.valueOf(videoJson.getString(QUALITY)) : 0;
        }

        public String getUrl()
        {
            return this.url;
        }

        public Integer getQuality()
        {
            return this.quality;
        }

        @Override
        public String toString()
        {
            return this.toObject().toString();
        }

        /**
         * Writes the URL and quality back under the keys the constructor reads, with quality as a
         * number rather than the string it was read from.
         */
        public Object toObject()
        {
            JSONObject videoJson = new JSONObject();

            try
            {
                videoJson.put(URL, this.url);
                videoJson.put(QUALITY, this.quality);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return videoJson;
        }
    }

    private Integer flickId;
    /**
     * Null only when a value constructor was given a null type; the JSON constructor always sets a
     * constant.
     */
    private Type type;
    private Boolean isActive;
    private String permalink;
    private String name;
    private String nameAm;
    private String story;
    private String storyAm;
    /**
     * Free text; the JSON constructor sets "N/A" when the key is absent or null.
     */
    private String rating;
    private Integer viewerRating;
    private Integer viewCount;
    private String bannerUrl;
    private String posterUrl;
    /**
     * Null only when the value constructor gets a date string that Util.isEmpty rejects. A string
     * that fails to parse leaves the current time from Calendar.getInstance.
     */
    private Calendar releaseDate;
    /**
     * Every list is non-null after either constructor, so the getters and toObject can iterate
     * without null checks.
     */
    private ArrayList<Genre> genres;
    private ArrayList<Person> actors;
    private ArrayList<Person> directors;
    private ArrayList<Person> producers;
    private ArrayList<Video> contentVideos;
    private ArrayList<Video> previewVideos;
    /**
     * Neither constructor nor toObject touches this field; it is set only through setCategory, so
     * it is lost in a JSON round trip.
     */
    private String category;

    /**
     * Reads only the type code from raw JSON, for example to pick a subclass. Unlike the
     * constructor, it throws JSONException when the type key is missing.
     */
    public static Type parseType(JSONObject flickJson) throws JSONException
    {
        return Type.parse(flickJson.getInt(TYPE));
    }

    /**
     * Builds a flick from explicit values. Each list argument is copied into a new ArrayList, so
     * later changes to the caller's list don't reach this flick, and a null list becomes empty.
     */
    Flick(Integer flickId,
          Type type,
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
          String releaseDate,
          List<Genre> genres,
          List<Person> actors,
          List<Person> directors,
          List<Person> producers,
          List<Video> contentVideos,
          List<Video> previewVideos)
    {
        this.flickId = flickId;
        this.type = type;
        this.isActive = isActive;
        this.permalink = permalink;
        this.name = name;
        this.nameAm = nameAm;
        this.story = story;
        this.storyAm = storyAm;
        this.rating = rating;
        this.viewerRating = viewerRating;
        this.viewCount = viewCount;
        this.bannerUrl = bannerUrl;
        this.posterUrl = posterUrl;

        // The date must use the yyyy-MM-dd pattern. For example, "2015-06-01" sets 1 June 2015 at
        // midnight in the default time zone.
        if (!Util.isEmpty(releaseDate))
        {
            this.releaseDate = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            // On ParseException the trace is printed and releaseDate keeps the current time set
            // just above.
            try
            {
                this.releaseDate.setTime(format.parse(releaseDate));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        this.genres = new ArrayList<>();
        if (genres != null)
        {
            this.genres.addAll(genres);
        }

        this.actors = new ArrayList<>();
        if (actors != null)
        {
            this.actors.addAll(actors);
        }

        this.directors = new ArrayList<>();
        if (directors != null)
        {
            this.directors.addAll(directors);
        }

        this.producers = new ArrayList<>();
        if (producers != null)
        {
            this.producers.addAll(producers);
        }

        this.contentVideos = new ArrayList<>();
        if (contentVideos != null)
        {
            this.contentVideos.addAll(contentVideos);
        }

        this.previewVideos = new ArrayList<>();
        if (previewVideos != null)
        {
            this.previewVideos.addAll(previewVideos);
        }
    }

    /**
     * Builds a flick from server JSON. The id, isActive, permalink, both names, both stories, both
     * image URLs and releaseDate are required, and any missing one makes getInt or getString throw
     * JSONException out of the constructor.
     */
    Flick(JSONObject flickJson) throws JSONException
    {
        this.flickId = flickJson.getInt(FID);
        // A missing type key gives UNKNOWN rather than an exception.
        this.type = (flickJson.has(TYPE)) ? Type.parse(flickJson.getInt(TYPE)) : Type.UNKNOWN;
        // The server sends the active flag as the string "1"
        this.isActive = ("1".equals(flickJson.getString(IS_ACTIVE)));
        this.permalink = flickJson.getString(PERMALINK);
        this.name = flickJson.getString(NAME);
        this.nameAm = flickJson.getString(NAME_AM);
        this.story = flickJson.getString(STORY);
        this.storyAm = flickJson.getString(STORY_AM);
        // Here and below, an absent key and a JSON null are treated alike; the isNull check is
        // needed because a key holding null still passes has.
        this.rating = (!flickJson.has(RATING) || flickJson.isNull(RATING)) ? "N/A"
                : flickJson.getString(RATING);
        this.viewerRating = (!flickJson.has(RATING_VIEWER) || flickJson.isNull(RATING_VIEWER))
                ? 0 : flickJson.getInt(RATING_VIEWER);
        this.viewCount = (!flickJson.has(VIEW_COUNT) || flickJson.isNull(VIEW_COUNT))
                ? 0 : flickJson.getInt(VIEW_COUNT);
        this.bannerUrl = flickJson.getString(URL_BANNER);
        this.posterUrl = flickJson.getString(URL_POSTER);
        // Unlike in the value constructor, releaseDate is never null here: if parsing fails it
        // holds the time of construction, while a missing key throws JSONException, which the
        // ParseException catch does not handle.
        this.releaseDate = Calendar.getInstance();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try
        {
            this.releaseDate.setTime(format.parse(flickJson.getString(RELEASE_DATE)));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The lists start empty, so an absent, null or zero-length array leaves an empty list
        // rather than null.
        this.genres = new ArrayList<>();
        this.actors = new ArrayList<>();
        this.directors = new ArrayList<>();
        this.producers = new ArrayList<>();
        this.contentVideos = new ArrayList<>();
        this.previewVideos = new ArrayList<>();
        
        // Each element must be an object, or getJSONObject throws JSONException and the whole
        // flick fails to build; the same holds for the five arrays that follow.
        if (flickJson.has(GENRES) && !flickJson.isNull(GENRES))
        {
            JSONArray array = flickJson.getJSONArray(GENRES);
            for (int i = 0; i < array.length(); i++)
            {
                this.genres.add(new Genre(array.getJSONObject(i)));
            }
        }

        if (flickJson.has(ACTORS) && !flickJson.isNull(ACTORS))
        {
            JSONArray array = flickJson.getJSONArray(ACTORS);
            for (int i = 0; i < array.length(); i++)
            {
                this.actors.add(new Person(array.getJSONObject(i)));
            }
        }

        if (flickJson.has(DIRECTORS) && !flickJson.isNull(DIRECTORS))
        {
            JSONArray array = flickJson.getJSONArray(DIRECTORS);
            for (int i = 0; i < array.length(); i++)
            {
                this.directors.add(new Person(array.getJSONObject(i)));
            }
        }

        if (flickJson.has(PRODUCERS) && !flickJson.isNull(PRODUCERS))
        {
            JSONArray array = flickJson.getJSONArray(PRODUCERS);
            for (int i = 0; i < array.length(); i++)
            {
                this.producers.add(new Person(array.getJSONObject(i)));
            }
        }

        // The flickUrls array fills contentVideos and the previewUrls array fills previewVideos.
        if (flickJson.has(URLS_FLICK) && !flickJson.isNull(URLS_FLICK))
        {
            JSONArray array = flickJson.getJSONArray(URLS_FLICK);
            for (int i = 0; i < array.length(); i++)
            {
                this.contentVideos.add(new Video(array.getJSONObject(i)));
            }
        }

        if (flickJson.has(URLS_PREVIEW) && !flickJson.isNull(URLS_PREVIEW))
        {
            JSONArray array = flickJson.getJSONArray(URLS_PREVIEW);
            for (int i = 0; i < array.length(); i++)
            {
                this.previewVideos.add(new Video(array.getJSONObject(i)));
            }
        }

        // Both playback keys are optional; without them the field defaults of 0 and false stay.
        if (flickJson.has(SEEK_TIME) && !flickJson.isNull(SEEK_TIME))
        {
            this.seekTimeMillis = flickJson.getInt(SEEK_TIME);
        }

        if (flickJson.has(IS_COMPLETE) && !flickJson.isNull(IS_COMPLETE))
        {
            this.isCompleted = flickJson.getBoolean(IS_COMPLETE);
        }
    }

    /**
     * Equality rests on the id alone. Both ids must pass Util.isId, so a flick whose id fails that
     * check equals no other flick, and two different subclasses with the same id compare equal
     * because only instanceof Flick is tested.
     */
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Flick))
        {
            return false;
        }

        Flick flick = (Flick) object;

        return (Util.isId(this.flickId) && Util.isId(flick.getId()) && this.flickId.equals(flick.getId()));
    }

    /**
     * Equal flicks share an id and therefore this hash; a null id hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return this.flickId == null ? 0 : this.flickId.hashCode();
    }

    @Override
    public String toString()
    {
        return this.toObject().toString();
    }

    /**
     * Writes every server field plus the two playback keys, but not the category. JSONObject.put
     * with a null value removes the key, so null fields are left out; for example, a null type
     * leaves no type key and reads back as UNKNOWN. On JSONException the trace is printed and the
     * object built so far is returned.
     */
    public Object toObject()
    {
        JSONObject flickJson = new JSONObject();

        try
        {
            flickJson.put(FID, this.flickId);
            // Both written as the server sends them, the type's number and the active flag's string
            // "1", which the JSON constructor reads back.
            flickJson.put(TYPE, this.type == null ? null : this.type.value());
            // A null isActive is written as "0" and so reads back as false.
            flickJson.put(IS_ACTIVE, Boolean.TRUE.equals(this.isActive) ? "1" : "0");
            flickJson.put(PERMALINK, this.permalink);
            flickJson.put(NAME, this.name);
            flickJson.put(NAME_AM, this.nameAm);
            flickJson.put(STORY, this.story);
            flickJson.put(STORY_AM, this.storyAm);
            flickJson.put(RATING, this.rating);
            flickJson.put(RATING_VIEWER, this.viewerRating);
            flickJson.put(VIEW_COUNT, this.viewCount);
            flickJson.put(URL_BANNER, this.bannerUrl);
            flickJson.put(URL_POSTER, this.posterUrl);
            flickJson.put(RELEASE_DATE, this.releaseDate == null ? null : Util.formatDate(this.releaseDate));

            // Each list goes out as an array, which is empty for an empty list, so reading it back
            // passes the has and isNull checks and the loop runs zero times.
            JSONArray array = new JSONArray();
            for (Genre genre : this.genres)
            {
                array.put(genre.toObject());
            }
            flickJson.put(GENRES, array);

            array = new JSONArray();
            for (Person actor : this.actors)
            {
                array.put(actor.toObject());
            }
            flickJson.put(ACTORS, array);

            array = new JSONArray();
            for (Person director : this.directors)
            {
                array.put(director.toObject());
            }
            flickJson.put(DIRECTORS, array);

            array = new JSONArray();
            for (Person producer : this.producers)
            {
                array.put(producer.toObject());
            }
            flickJson.put(PRODUCERS, array);

            array = new JSONArray();
            for (Video video : this.contentVideos)
            {
                array.put(video.toObject());
            }
            flickJson.put(URLS_FLICK, array);

            array = new JSONArray();
            for (Video video : this.previewVideos)
            {
                array.put(video.toObject());
            }
            flickJson.put(URLS_PREVIEW, array);

            flickJson.put(SEEK_TIME, this.seekTimeMillis);
            flickJson.put(IS_COMPLETE, this.isCompleted);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return flickJson;
    }

    public Integer getId()
    {
        return this.flickId;
    }

    public Type getType()
    {
        return this.type;
    }

    public Boolean isActive()
    {
        return this.isActive;
    }

    public String getPermalink()
    {
        return this.permalink;
    }

    public String getName()
    {
        return this.name;
    }

    public String getNameAm()
    {
        return this.nameAm;
    }

    public String getStory()
    {
        return this.story;
    }

    public String getStoryAm()
    {
        return this.storyAm;
    }

    public String getRating()
    {
        return this.rating;
    }

    public Integer getViewerRating()
    {
        return this.viewerRating;
    }

    public Integer getViewCount()
    {
        return this.viewCount;
    }

    public String getBannerUrl()
    {
        return this.bannerUrl;
    }

    public String getPosterUrl()
    {
        return this.posterUrl;
    }

    public Calendar getReleaseDate()
    {
        return this.releaseDate;
    }

    /**
     * Returns the backing list itself, not a copy, so a caller's changes alter this flick and its
     * later JSON; the other list getters behave the same way.
     */
    public List<Genre> getGenres()
    {
        return this.genres;
    }

    /**
     * Builds the same array that toObject writes under the genres key; the other Json getters do
     * likewise for their own lists.
     */
    public JSONArray getGenresJson()
    {
        JSONArray array = new JSONArray();
        for(Genre genre : this.genres)
        {
            array.put(genre.toObject());
        }
        return array;
    }

    public List<Person> getActors()
    {
        return this.actors;
    }

    public JSONArray getActorsJson()
    {
        JSONArray array = new JSONArray();
        for(Person actor : this.actors)
        {
            array.put(actor.toObject());
        }
        return array;
    }

    public List<Person> getDirectors()
    {
        return this.directors;
    }

    public JSONArray getDirectorsJson()
    {
        JSONArray array = new JSONArray();
        for(Person director : this.directors)
        {
            array.put(director.toObject());
        }
        return array;
    }

    public List<Person> getProducers()
    {
        return this.producers;
    }

    public JSONArray getProducersJson()
    {
        JSONArray array = new JSONArray();
        for(Person producer : this.producers)
        {
            array.put(producer.toObject());
        }
        return array;
    }

    public List<Video> getContentVideos()
    {
        return this.contentVideos;
    }

    public JSONArray getContentVideosJson()
    {
        JSONArray array = new JSONArray();
        for (Video video : this.contentVideos)
        {
            array.put(video.toObject());
        }
        return array;
    }

    public List<Video> getPreviewVideos()
    {
        return this.previewVideos;
    }

    public JSONArray getPreviewVideosJson()
    {
        JSONArray array = new JSONArray();
        for (Video video : this.previewVideos)
        {
            array.put(video.toObject());
        }
        return array;
    }

    public Integer getSeekTimeMillis()
    {
        return this.seekTimeMillis;
    }

    public void setSeekTimeMillis(Integer seekTimeMillis)
    {
        this.seekTimeMillis = seekTimeMillis;
    }

    public Boolean isCompleted()
    {
        return this.isCompleted;
    }

    /**
     * Setter for the completion flag, named like its getter; because the parameter is primitive,
     * it cannot set null.
     */
    public void isCompleted(boolean completed)
    {
        this.isCompleted = completed;
    }

    public String getCategory()
    {
        return this.category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }
}
