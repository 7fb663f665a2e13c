/*
 * Represents a station as six fixed fields, read from and written to JSON under the same keys.
 * Identity is the station id alone, since equals and hashCode both use only it, so stations from
 * different responses compare equal when their ids match.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Groupable {

    // Constants
    private final static String SID = "stationId";
    private final static String TITLE = "stationName";
    private final static String SUBTITLE = "stationSubtitle";
    private final static String DESCRIPTION = "stationDescription";
    private final static String URL_ALBUM_ART = "stationAlbumArtUrl";
    private final static String URL_ALBUM_ART_WIDE = "stationWideAlbumArtUrl";
    // Variables
    private Integer stationId;
    private String title;
    private String subtitle;
    private String description;
    private String albumArtUrl;
    private String albumArtWideUrl;

    /**
     * A station's unique identifier is its id, so we should only
     * compare the ids to check for equality.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Station)) {
            return false;
        }
        Station s = (Station) o;
        // Both ids must pass isId; otherwise the result is false, even for two stations with null
        // ids.
        return Util.isId(stationId) &&
                Util.isId(s.getId()) &&
                stationId.equals(s.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals: stations that are equal by id share a hash, and a
        // null id hashes to 0.
        return stationId == null ? 0 : stationId.hashCode();
    }

    @Override
    public String toString() {
        return toObject().toString();
    }

    /**
     * Instantiate a Station from the JSON response.
     */
    public Station(JSONObject obj) throws JSONException {
        // getInt and getString throw JSONException when a key is missing, so all six keys are
        // required and a partial station is never built.
        stationId = obj.getInt(SID);
        title = obj.getString(TITLE);
        subtitle = obj.getString(SUBTITLE);
        description = obj.getString(DESCRIPTION);
        albumArtUrl = obj.getString(URL_ALBUM_ART);
        albumArtWideUrl = obj.getString(URL_ALBUM_ART_WIDE);
    }

    /**
     * Instantiate a Station from all of the values
     */
    public Station(Integer stationId, String title, String subtitle, String description,
                   String albumArtUrl, String albumArtWideUrl) {
        this.stationId = stationId;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.albumArtUrl = albumArtUrl;
        this.albumArtWideUrl = albumArtWideUrl;
    }

    /**
     * Convert a Station to a valid JSON object.
     */
    public Object toObject() {
        // Null fields are left out of the output because org.json's put removes a key whose value
        // is null, so a station with nulls does not read back through the JSON constructor.
        JSONObject obj = new JSONObject();
        try {
            obj.put(SID, stationId);
            obj.put(TITLE, title);
            obj.put(SUBTITLE, subtitle);
            obj.put(DESCRIPTION, description);
            obj.put(URL_ALBUM_ART, albumArtUrl);
            obj.put(URL_ALBUM_ART_WIDE, albumArtWideUrl);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return obj;
    }

    @Override
    public Integer getId() { return stationId; }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getAlbumArtWideUrl() {
        return albumArtWideUrl;
    }
}
