/*
 * Each start command and each finished task call executeNext, which runs the head of the shared
 * TrackDownloadQueue unless a task is already running. Success or failure clears the running flag,
 * removes the head and moves on; success also records the track as downloaded and posts a progress
 * toast. The service stops itself once the queue is empty.
 */
package com.lanrodex.arifzefen.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.offline.OfflineTrackStatus;

/**
 * Track Download Service runs the queued track downloads one at a time and marks finished
 * tracks as downloaded.
 */
public class TrackDownloadService extends Service implements TrackDownloadTask.Callback {

    private static final String TAG = "TrackDownloadService";


    TrackDownloadQueue queue;
    private boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the same queue instance OfflineManager gets from the application, so tasks added
        // there are seen here.
        queue = ((MainApp) getApplication()).getTrackDownloadQueue();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();

        // START_STICKY asks the system to restart the service after it is killed, which calls
        // executeNext again.
        return START_STICKY;
    }

    @Override
    public void onSuccess(final Track track) {
        running = false;
        // The head is removed first, so queue.size() in the toast counts downloads still waiting.
        // With 3 queued, finishing the first shows the plural toast with 2.
        queue.remove();

        Log.e(TAG, "FINISHED DOWNLOADING " + track.getName());

        track.setDownloaded(true);
        OfflineTrackStatus.markTrackAsDownloaded(track.getId(), null);
        final Context context = getBaseContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable toastRunnable = new Runnable() {
            @Override
            public void run() {
                if (queue.size() > 0) {
                    if (track.getName() != null) {
                        if (queue.size() == 1) {
                            MainApp.showToastLong(context.getString(R.string.toast_ol_download_complete_track_s, track.getName()));
                        } else {
                            MainApp.showToastLong(context.getString(R.string.toast_ol_download_complete_track_p, track.getName(), queue.size()));
                        }
                    } else {
                        if (queue.size() == 1) {
                            MainApp.showToastLong(context.getString(R.string.toast_ol_download_complete_remaining_s));
                        } else {
                            MainApp.showToastLong(context.getString(R.string.toast_ol_download_complete_remaining_p, queue.size()));
                        }
                    }
                } else {
                    MainApp.showToastLong(context.getString(R.string.toast_ol_download_complete_all));
                }
            }
        };
        // Posted to the main looper so the toast is shown on the UI thread. The queue size is read
        // when the runnable runs.
        mainHandler.post(toastRunnable);

        executeNext();
    }

    @Override
    public void onFailure(Track track) {
        // The failed task leaves the queue, so the downloads behind it still run; the
        // missing-files dialog offers the track again.
        running = false;
        queue.remove();
        executeNext();
    }

    /**
     * Runs the head task without removing it; the task leaves the queue in onSuccess or
     * onFailure. The service stops itself when the queue is empty.
     */
    private void executeNext() {

        if(running) {
            return;
        }

        TrackDownloadTask task = queue.peek();
        if (task != null) {
            // Set before execute, so start commands that arrive during the download return early
            // instead of starting a second task.
            running = true;
            task.execute(this);
        } else {
            Log.i(TAG, "Service stopping!");
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
