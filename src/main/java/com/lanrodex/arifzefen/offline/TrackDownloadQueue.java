/*
 * Holds pending track downloads in an in-memory Tape task queue and starts TrackDownloadService
 * whenever a track is added. A parallel list of track ids lets add drop a second task for a track
 * already waiting, and remove keeps that list in step with the head of the queue. The service
 * peeks at the head and removes it when the download finishes or fails.
 */
package com.lanrodex.arifzefen.offline;

import android.content.Context;
import android.content.Intent;

import com.lanrodex.api.model.Track;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.ArrayList;
import java.util.List;

public class TrackDownloadQueue extends TaskQueue<TrackDownloadTask> {

    private final Context context;

    /**
     * Ids of the queued tasks; add and remove change this list together with the queue.
     */
    private List<Integer> queuedTrackIds;

    public TrackDownloadQueue(ObjectQueue<TrackDownloadTask> queue, Context context) {
        super(queue);
        this.context = context;
        this.queuedTrackIds = new ArrayList<>();
        // If tasks are already queued, start the service to process them.
        if (size() > 0) startService();
    }

    public void downloadTrack(Track track) {
        TrackDownloadTask task = new TrackDownloadTask(track, context.getFilesDir());
        add(task);
        startService();
    }

    @Override
    public void add(TrackDownloadTask entry) {
        if (!queuedTrackIds.contains(entry.getTrackId())) {
            super.add(entry);
            queuedTrackIds.add(entry.getTrackId());
        }
    }

    @Override
    public void remove() {
        TrackDownloadTask entry = peek();
        if (entry != null) {
            super.remove();
            queuedTrackIds.remove(entry.getTrackId());
        }
    }

    private void startService() {
        context.startService(new Intent(context, TrackDownloadService.class));
    }

    public static TrackDownloadQueue create(Context context) {
        ObjectQueue<TrackDownloadTask> fileQueue = new InMemoryObjectQueue<>();
        return new TrackDownloadQueue(fileQueue, context);
    }
}
