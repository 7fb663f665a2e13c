/*
 * Extends Flick with an ordered list of episodes and the id of the currently selected episode.
 * Episodes come from the JSON episodes array or from a caller's list. toObject adds the episodes
 * and the active id to the Flick JSON. getActiveEpisode resolves the stored id against the list
 * and switches to the first episode when nothing matches, so reading the active episode can change
 * the stored id.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Series extends Flick {
    // Constants
    private static final String EPISODES = "episodes";
    private static final String ACTIVE_EP = "active_episode";
    // Variables
    private ArrayList<Episode> episodes;
    private Integer activeEpisodeId;

    /**
     * Create a Series reference with a flick ID and title.
     */
    public Series(Integer flickId, String title) {
        // Only the id and title are set, with no episodes.
        super(flickId, null, null, title, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null);
        this.episodes = new ArrayList<>();
    }

    /**
     * Construct a Series from the verbose params
     */
    public Series(Integer flickId, Flick.Type type, Boolean isActive, String permalink, String name,
                  String nameAm, String story, String storyAm, String rating,
                  Integer viewerRating, Integer viewCount, String bannerUrl, String posterUrl,
                  List<Person> actors, List<Person> directors, List<Person> producers,
                  List<Flick.Video> contentVideos, List<Flick.Video> previewVideos,
                  List<Genre> genres, String releaseDate, List<Episode> episodes) {
        // Flick takes releaseDate and genres before actors, which is a different order from this
        // constructor's parameters.
        super(flickId, type, isActive, permalink, name, nameAm, story, storyAm, rating,
                viewerRating, viewCount, bannerUrl, posterUrl, releaseDate, genres,
                actors, directors, producers, contentVideos, previewVideos);
        // The caller's episodes are copied into a list this object owns; null gives an empty list.
        this.episodes = new ArrayList<>();
        if (episodes != null) {
            this.episodes.addAll(episodes);
        }
    }

    /**
     * Construct a Series from a JSON object
     */
    @SuppressWarnings("unused")
    public Series(JSONObject obj) throws JSONException {
        super(obj);
        episodes = new ArrayList<>();
        // Both keys are optional: a missing or JSON-null value leaves the episodes empty or the
        // active id null.
        if (obj.has(EPISODES) && !obj.isNull(EPISODES)) {
            JSONArray episodesArray = obj.getJSONArray(EPISODES);
            for (int j = 0; j < episodesArray.length(); j++) {
                episodes.add(new Episode(episodesArray.getJSONObject(j)));
            }
        }
        if (obj.has(ACTIVE_EP) && !obj.isNull(ACTIVE_EP)) {
            activeEpisodeId = obj.getInt(ACTIVE_EP);
        }
    }

    @Override
    public Object toObject() {
        // The cast needs Flick's toObject to return a JSONObject; any other type throws
        // ClassCastException here.
        JSONObject json = (JSONObject) super.toObject();
        try {
            JSONArray episodesArray = new JSONArray();
            for (Episode episode : episodes) {
                episodesArray.put(episode.toObject());
            }
            json.put(EPISODES, episodesArray);
            // A null active id removes the key, so the JSON constructor reads it back as null.
            json.put(ACTIVE_EP, activeEpisodeId);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the live list, so a caller's changes alter this series and what toObject writes.
     */
    public List<Episode> getEpisodes() {
        return episodes;
    }

    /**
     * Converts episodes the same way as toObject, but without wrapping them in the Flick fields.
     */
    public JSONArray getEpisodesJson() {
        JSONArray episodesJson = new JSONArray();
        for (Episode episode : episodes) {
            episodesJson.put(episode.toObject());
        }
        return episodesJson;
    }

    public Integer getActiveEpisodeId() {
        return activeEpisodeId;
    }

    public void setActiveEpisodeId(Integer activeEpisodeId) {
        this.activeEpisodeId = activeEpisodeId;
    }

    /**
     * Returns null only when there are no episodes. Otherwise a stored id that matches no episode,
     * including null, selects the first episode and saves its id: with episodes 4 and 9 and active
     * id 7, this returns episode 4 and sets the id to 4.
     */
    public Episode getActiveEpisode() {
        if (Util.isEmpty(episodes)) {
            return null;
        }
        for (Episode episode : episodes) {
            if (episode.getId().equals(activeEpisodeId)) {
                return episode;
            }
        }
        // No match: fall back to the first episode
        activeEpisodeId = episodes.get(0).getId();
        return episodes.get(0);
    }
}
