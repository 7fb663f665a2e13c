/*
 * Models a cast or crew member read from JSON, where all nine keys are required, and written back
 * by toObject under the same keys. Flick uses it for its actors, directors and producers, and
 * getName fulfils Nameable.
 */
package com.lanrodex.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Person implements Nameable
{
    private static final String PID = "id";
    private static final String IS_ACTIVE = "isActive";
    private static final String PERMALINK = "permalink";
    private static final String NAME = "name";
    private static final String NAME_AM = "nameAm";
    private static final String BIOGRAPHY = "bio";
    private static final String BIOGRAPHY_AM = "bioAm";
    private static final String GENDER = "gender";
    private static final String PICTURE_URL = "picUrl";
    private static final String CREATED_AT = "createdAt";
    private static final String UPDATED_AT = "updatedAt";

    private Integer personId;
    private String name;
    private String nameAm;
    /**
     * The gender reuses User.Gender: it is parsed from a string and written back with its
     * toString.
     */
    private User.Gender gender;
    private String biography;
    private String biographyAm;
    private String pictureUrl;
    private Boolean isActive;
    private String permalink;

    /**
     * Any missing key makes getInt, getString or getBoolean throw JSONException, which also fails
     * the Flick parse that encloses this person.
     */
    public Person(JSONObject personJson) throws JSONException
    {
        this.personId = personJson.getInt(PID);
        this.name = personJson.getString(NAME);
        this.nameAm = personJson.getString(NAME_AM);
        this.gender = User.Gender.parse(personJson.getString(GENDER));
        this.biography = personJson.getString(BIOGRAPHY);
        this.biographyAm = personJson.getString(BIOGRAPHY_AM);
        this.pictureUrl = personJson.getString(PICTURE_URL);
        // Reads isActive with getBoolean, unlike Flick, which compares its active flag to the
        // string "1".
        this.isActive = personJson.getBoolean(IS_ACTIVE);
        this.permalink = personJson.getString(PERMALINK);
    }

    @Override
    public String toString()
    {
        return this.toObject().toString();
    }

    /**
     * Null fields, including a null gender, are left out of the output, because put with a null
     * value removes the key.
     */
    public Object toObject()
    {
        JSONObject personJson = new JSONObject();

        try
        {
            personJson.put(PID, this.personId);
            personJson.put(NAME, this.name);
            personJson.put(NAME_AM, this.nameAm);
            personJson.put(GENDER, this.gender != null ? this.gender.toString() : null);
            personJson.put(BIOGRAPHY, this.biography);
            personJson.put(BIOGRAPHY_AM, this.biographyAm);
            personJson.put(PICTURE_URL, this.pictureUrl);
            personJson.put(IS_ACTIVE, this.isActive);
            personJson.put(PERMALINK, this.permalink);
        }
        catch (JSONException e)
        {
            // On JSONException the trace is printed and the partly built object is returned.
            e.printStackTrace();
        }

        return personJson;
    }

    public Integer getId()
    {
        return this.personId;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    public String getNameAm()
    {
        return this.nameAm;
    }

    public User.Gender getGender()
    {
        return this.gender;
    }

    public String getBiography()
    {
        return this.biography;
    }

    public String getBiographyAm()
    {
        return this.biographyAm;
    }

    public String getPictureUrl()
    {
        return this.pictureUrl;
    }

    /**
     * Never null, because the only constructor fills this from the primitive that getBoolean
     * returns.
     */
    public Boolean isActive()
    {
        return this.isActive;
    }

    public String getPermalink()
    {
        return this.permalink;
    }
}
