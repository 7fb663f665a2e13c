package com.lanrodex.arifzefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistsJobTest extends ListenerApp {

    @Test
    public void explore() throws Exception {
        start();
        host.show("main");
        sidebar(R.id.sidebar_manage);
        host.show("manage");
        host.click(R.id.more_left);
        host.run(500);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            System.out.println("== window " + v);
    }
}
