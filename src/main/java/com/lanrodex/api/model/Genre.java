/*
 * Holds a genre's id, name and permalink. They are read from a JSON object whose three keys are
 * all required and written back under the same keys by toObject, and getName fulfils Nameable.
 */
package com.lanrodex.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Nameable
{
    private static final String GID = "id";
    private static final String NAME = "name";
    private static final String PERMALINK = "permalink";

    private Integer genreId;
    private String name;
    private String permalink;

    /**
     * getInt and getString throw JSONException on a missing key, and the Flick constructor lets
     * that exception propagate.
     */
    public Genre(JSONObject genreJson) throws JSONException
    {
        this.genreId = genreJson.getInt(GID);
        this.name = genreJson.getString(NAME);
        this.permalink = genreJson.getString(PERMALINK);
    }

    @Override
    public String toString()
    {
        return this.toObject().toString();
    }

    /**
     * On JSONException the trace is printed and the partly built object is returned.
     */
    public Object toObject()
    {
        JSONObject genreJson = new JSONObject();

        try
        {
            genreJson.put(GID, this.genreId);
            genreJson.put(NAME, this.name);
            genreJson.put(PERMALINK, this.permalink);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return genreJson;
    }

    public Integer getId()
    {
        return this.genreId;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    public String getPermalink()
    {
        return this.permalink;
    }
}
