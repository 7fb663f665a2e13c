package com.lanrodex.arifzefen;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.media.RadioPlayer;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Steps of the player job tests: the app started against the stand-in server, a list or a station
 * played as a user starts it, and the audio the player's ExoPlayer writes to the device's output.
 */
abstract class PlayerSteps implements ShadowAudioTrack.OnAudioDataWrittenListener {

    Host host;
    MainActivity main;
    /** Bytes of audio written to the output. */
    volatile int audio;

    /** Starts the app (signed in, or past onboarding) and waits for the synced home screen. */
    MainActivity start(boolean signedIn) {
        StandInServer.ensureStarted();
        StandInServer.reset();
        ShadowAudioTrack.addAudioDataListener(this);
        host = new Host();
        if (signedIn) {
            UserManager.login("listener@example.com", "listener1", null);
            until(() -> UserManager.getUser() != null);
        }
        host.launch(50);
        if (!signedIn) {
            until(() -> host.top() instanceof AuthActivity);
            host.click(R.id.auth_btn_skip);
        }
        until(() -> host.top() instanceof MainActivity && !Global.getDatabaseManager().getStations(0).isEmpty()
                && Global.getPreferences().contains("device_configuration"));
        host.run(500);
        return main = (MainActivity) host.top();
    }

    /** Taps the home screen's featured "Rainy Day" (plays at once) and waits until it plays. */
    void playRainyDay() {
        RecyclerView lists = ((HomeListAdapter.FeaturedViewHolder) row((RecyclerView) main.getFragment().getView(), 2)).getListView();
        row(lists, 2).itemView.performClick();
        until(() -> player().isPlaying() && audio > 0);
    }

    /** Scrolls the list to the position and answers the row once it is shown. */
    RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        audio += audioData.length;
    }

    void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            host.run(50);
        assertTrue(done.getAsBoolean());
    }

    static RadioPlayer player() {
        return MainApp.getPlayer();
    }

    static String current() {
        Track track = player().getCurrentTrack();
        return track == null ? null : track.getName();
    }

    static List<String> names(List<Track> tracks) {
        List<String> names = new ArrayList<>();
        for (Track track : tracks)
            names.add(track.getName());
        return names;
    }

    /** The view with the id inside the view with the given parent id. */
    View view(int parent, int id) {
        return main.findViewById(parent).findViewById(id);
    }

    String text(int parent, int id) {
        return ((TextView) view(parent, id)).getText().toString();
    }

    /** The view under root with the id that shows the text. */
    static View find(View root, int id, String text) {
        if (root.getId() == id && texts(root).contains(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE)
            return texts;
        if (root instanceof TextView)
            texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }

    /**
     * The device's audio output: it plays the written frames at their pace on the clock, where
     * Robolectric's would report every written frame as played at once.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;
        private long frames;
        private long startedAt = -1;

        @Override
        @Implementation
        protected void play() {
            super.play();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            getPlaybackHeadPosition();
            startedAt = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            frames = 0;
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (startedAt >= 0) {
                frames += (now - startedAt) * track.getSampleRate() / 1000;
                startedAt = now;
            }
            frames = Math.min(frames, super.getPlaybackHeadPosition());
            return (int) frames;
        }
    }
}
