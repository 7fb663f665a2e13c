/*
 * Holds the tracks to play, a current position and a played flag for each track. add(Track), set
 * and remove change the tracks and played lists together, and clear() and set() also reset the
 * position to INDEX_NONE. Callers move the position with setIndex() and mark the current track
 * with setPlayed().
 */
package com.lanrodex.media.queue;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayingQueue extends TracksQueue {

    public static final int INDEX_FIRST = 0;

    /**
     * Played flags read by hasPlayed() at the same index as the track.
     */
    private final ArrayList<Boolean> played = new ArrayList<>();

    protected int trackIndex = INDEX_NONE;

    public boolean valid() {
        return trackIndex > INDEX_NONE && trackIndex < size();
    }

    public Track track() {
        return valid() ? tracks.get(trackIndex) : null;
    }

    public int index() {
        return trackIndex;
    }

    public int nextIndex() {
        return index() + 1;
    }

    /**
     * Stores the index without checks. valid() and track() guard reads against out-of-range
     * values.
     */
    public void setIndex(int index) {
        this.trackIndex = index;
    }

    public void clear() {
        this.tracks.clear();
        this.played.clear();

        trackIndex = INDEX_NONE;
    }

    public void clearPlayed() {
        // Keeps the list length and only resets every flag to false.
        Collections.fill(played, false);
    }

    public boolean hasPlayed(int index) {
        return valid(index) ? played.get(index) : false;
    }

    public void setPlayed() {
        if (valid()) played.set(index(), true);
    }

    @Override
    public boolean add(Track track) {
        if (track == null || !Util.isId(track.getId())) return false;

        tracks.add(track);
        played.add(false);

        return true;
    }

    @Override
    public boolean add(List<Track> tracks) {
        if (Util.isEmpty(tracks)) return false;

        this.tracks.addAll(tracks);
        for (int i = 0; i < size(); i++) played.add(false);

        return true;
    }

    @Override
    public boolean set(List<Track> tracks) {
        if (Util.isEmpty(tracks)) return false;

        this.tracks.clear();
        played.clear();

        this.tracks.addAll(tracks);
        for (int i = 0; i < size(); i++) played.add(false);

        this.trackIndex = INDEX_NONE;

        return true;
    }

    @Override
    public boolean remove(int index) {
        // trackIndex is not shifted here, so after a removal before or at the position the same
        // index points to a different track.
        if (index > INDEX_NONE && index < size()) {
            tracks.remove(index);
            played.remove(index);
            return true;
        }
        return false;
    }
}
