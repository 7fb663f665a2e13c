/*
 * Base for track lists backed by one ArrayList, with shared bounds checks. Subclasses decide how
 * tracks are added, removed and replaced.
 */
package com.lanrodex.media.queue;

import com.lanrodex.api.model.Track;

import java.util.ArrayList;
import java.util.List;

public abstract class TracksQueue {

    public static final int INDEX_NONE = -1;

    protected final ArrayList<Track> tracks = new ArrayList<>();

    public List<Track> list() {
        // Returns the backing list itself, so changes made through it skip the subclass checks.
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public boolean empty() {
        return tracks.isEmpty();
    }

    public boolean valid(int index) {
        return index > INDEX_NONE && index < size();
    }

    public int lastIndex() {
        // Is INDEX_NONE (-1) when the queue is empty.
        return size() - 1;
    }

    public Track get(int index) {
        return valid(index) ? tracks.get(index) : null;
    }

    public abstract boolean add(Track track);

    public abstract boolean add(List<Track> tracks);

    public abstract boolean remove(int index);

    public abstract boolean set(List<Track> tracks);
}
