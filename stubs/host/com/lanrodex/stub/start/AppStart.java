package com.lanrodex.stub.start;

import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in server on this machine, then the app from its launcher activity
 * under Robolectric (`mvn -B -Pstart test`), showing each screen it reaches. On the onboarding
 * screen it presses skip, as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        StandInServer.ensureStarted();
        Host host = new Host().phoneApps().launch(50);
        host.show("splash");
        host.run(4000);
        if (host.top() instanceof AuthActivity) {
            host.show("onboarding");
            host.click(R.id.auth_btn_skip).run(1000);
        }
        host.run(6000).show("main");
    }
}
