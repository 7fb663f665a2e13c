/*
 * Runs a sleep timer held entirely in static state. startTimer sets the remaining seconds and runs
 * a tick at once. Each tick counts down by one, notifies listeners and reposts itself on Global's
 * handler after Constant.DELAY_MS_TIMER. At zero the tick pauses the player, notifies finish, logs
 * an analytics event and stops reposting. cancelTimer only raises a flag that the next tick acts
 * on; cancelTimers removes pending ticks without notifying anyone.
 */
package com.lanrodex.arifzefen.utility;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class TimerUtil {
    private static int TimerSeconds;
    private static boolean CancelTimer;
    private static Runnable TimerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimerText();
        }
    };

    private static final ArrayList<OnTimerTickListener> TimerListeners = new ArrayList<>();

    public static void startTimer(int seconds) {
        CancelTimer = false;
        TimerSeconds = seconds;
        // The first tick runs on the caller's thread. For example, startTimer(3) reports 2
        // immediately, then 1 and 0 on later ticks, and the fourth tick finishes; startTimer(0)
        // pauses at once.
        updateTimerText();
    }

    public static void cancelTimer() {
        // Nothing is notified here; onTimerCancel fires only when the already scheduled tick runs,
        // and that tick does not reschedule itself.
        CancelTimer = true;
        TimerSeconds = 0;
    }

    public static void cancelTimers() {
        Global.getHandler().removeCallbacks(TimerRunnable);
    }

    private static void updateTimerText() {
        if (CancelTimer) {
            // Iterating over a copy lets callbacks add or remove listeners without a
            // ConcurrentModificationException.
            for (OnTimerTickListener listener : new ArrayList<>(TimerListeners)) {
                listener.onTimerCancel();
            }

            return;
        }

        if (TimerSeconds == 0) {
            RadioPlayer player = MainApp.getPlayer();
            if (player != null) {
                player.pause();
            }

            for (OnTimerTickListener listener : new ArrayList<>(TimerListeners)) {
                listener.onTimerFinish();
            }

            HashMap<String, String> params = Analytics.getParams();
            if (player != null) {
                Track track = player.getCurrentTrack();
                if (track != null) {
                    // The track id is added only when both a player and its current track exist.
                    params.put("track_id", track.getId().toString());
                }
            }
            params.put("source", "nowplaying_sleep_timer");
            params.put("action", "pause");
            Analytics.logEvent("track_action", params);

            return;
        }

        TimerSeconds --;

        for (OnTimerTickListener listener : new ArrayList<>(TimerListeners)) {
            listener.onTimerTick(TimerSeconds);
        }
        
        Global.getHandler().postDelayed(TimerRunnable, Constant.DELAY_MS_TIMER);
    }

    /**
     * Registration is synchronized on the class, but the tick reads the list through an
     * unsynchronized copy.
     */
    public static synchronized void addListener(OnTimerTickListener listener) {
        if (listener != null) {
            TimerListeners.add(listener);
        }
    }

    public static synchronized void removeListener(OnTimerTickListener listener) {
        if (listener != null) {
            TimerListeners.remove(listener);
        }
    }

    public interface OnTimerTickListener {
        void onTimerTick(int seconds);
        void onTimerFinish();
        void onTimerCancel();
    }
}
