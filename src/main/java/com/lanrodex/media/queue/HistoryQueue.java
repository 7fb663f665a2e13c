/*
 * Keeps an ordered record of tracks that drops a track whose id equals the id of the most recent
 * entry, so playing the same track again does not repeat it. set replaces the whole history, and
 * multi-add and removal throw exceptions.
 */
package com.lanrodex.media.queue;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Track;

import java.util.List;

public class HistoryQueue extends TracksQueue {

    public Track last() {
        return empty() ? null : tracks.get(size() - 1);
    }

    @Override
    public boolean add(Track track) {
        if (track == null || !Util.isId(track.getId())) return false;

        if (!empty()) {
            // Compares the unboxed int values of the ids. The method returns true even when the
            // duplicate is dropped.
            if (last().getId().intValue() != track.getId().intValue()) {
                tracks.add(track);
            }
        } else {
            tracks.add(track);
        }

        return true;
    }

    @Override
    public boolean set(List<Track> tracks) {
        if (Util.isEmpty(tracks)) return false;

        this.tracks.clear();
        this.tracks.addAll(tracks);

        return true;
    }

    @Override
    public boolean add(List<Track> tracks) {
        throw new UnsupportedOperationException("Adding multiple Tracks unsupported");
    }

    @Override
    public boolean remove(int index) {
        throw new UnsupportedOperationException("Removing a Track unsupported");
    }
}
