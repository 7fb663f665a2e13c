package com.lanrodex.arifzefen;

import android.support.v7.widget.RecyclerView;

import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.media.RadioPlayer;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RadioJobTest.PacedAudioTrack.class)
public class RadioJobTest {

    @org.robolectric.annotation.Implements(android.media.AudioTrack.class)
    public static class PacedAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
        @org.robolectric.annotation.RealObject android.media.AudioTrack track;
        private long frames, startedAt = -1; int calls;

        @org.robolectric.annotation.Implementation
        protected void play() { System.out.println("AT play " + this.hashCode() + " " + android.os.SystemClock.uptimeMillis()); super.play(); startedAt = android.os.SystemClock.uptimeMillis(); }

        @org.robolectric.annotation.Implementation
        protected void native_pause() { System.out.println("AT pause " + this.hashCode()); getPlaybackHeadPosition(); startedAt = -1; }

        @org.robolectric.annotation.Implementation
        protected void native_stop() { System.out.println("AT stop " + this.hashCode()); getPlaybackHeadPosition(); startedAt = -1; }

        @org.robolectric.annotation.Implementation
        protected void flush() { System.out.println("AT flush " + this.hashCode()); super.flush(); frames = 0; }

        @org.robolectric.annotation.Implementation
        protected int getPlaybackHeadPosition() {
            long now = android.os.SystemClock.uptimeMillis();
            if (startedAt >= 0) { frames += (now - startedAt) * track.getSampleRate() / 1000; startedAt = now; }
            frames = Math.min(frames, super.getPlaybackHeadPosition());
            if (++calls % 20 == 1) System.out.println("AT head " + this.hashCode() + " " + now + " " + frames + " of " + super.getPlaybackHeadPosition());
            return (int) frames;
        }
    }

    @Test
    public void probe() {
        StandInServer.ensureStarted();
        StandInServer.reset();
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(3000);
        MainActivity main = (MainActivity) host.top();
        main.toggleDrawer();
        host.click(R.id.sidebar_radio).run(500);
        RecyclerView list = (RecyclerView) main.getFragment().getView();
        System.out.println("rows " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        MainApp.addPlayerListener(new Probe());
        list.getChildAt(0).findViewById(R.id.card_left).performClick();
        for (int i = 0; i < 8; i++) {
            host.run(500);
            RadioPlayer p = MainApp.getPlayer();
            System.out.println("t" + i + " state " + p.getState() + " track " + p.getCurrentTrack() + " q " + p.getQueueSize() + " idx " + p.getCurrentIndex() + " hist " + p.getHistory().size());
        }
        host.show("radio");
    }

    static class Probe implements com.lanrodex.media.Player.OnStateUpdateListener, com.lanrodex.media.Player.OnTrackUpdateListener, com.lanrodex.media.TracksPlayer.OnQueueUpdateListener {
        public void onStateUpdate(com.lanrodex.media.Player p, com.lanrodex.media.Player.PlayState s) { System.out.println("EV " + android.os.SystemClock.uptimeMillis() + " " + System.currentTimeMillis() % 100000 + " state " + s); }
        public void onTrackUpdate(com.lanrodex.media.Player p, com.lanrodex.api.model.Track c, com.lanrodex.api.model.Track prev) { System.out.println("EV " + android.os.SystemClock.uptimeMillis() + " track " + c.getId() + " prev " + (prev == null ? null : prev.getId() + "/" + prev.getEndReason())); }
        public void onQueueUpdate(com.lanrodex.media.TracksPlayer p, java.util.List<com.lanrodex.api.model.Track> l, boolean now) { System.out.println("EV " + android.os.SystemClock.uptimeMillis() + " queue " + l.size() + " " + now); }
    }
}
