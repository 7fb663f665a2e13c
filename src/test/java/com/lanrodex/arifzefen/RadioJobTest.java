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
public class RadioJobTest {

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
        list.getChildAt(0).findViewById(R.id.card_left).performClick();
        for (int i = 0; i < 20; i++) {
            host.run(500);
            RadioPlayer p = MainApp.getPlayer();
            System.out.println("t" + i + " state " + p.getState() + " track " + p.getCurrentTrack() + " q " + p.getQueueSize() + " idx " + p.getCurrentIndex() + " hist " + p.getHistory().size());
        }
        host.show("radio");
    }
}
