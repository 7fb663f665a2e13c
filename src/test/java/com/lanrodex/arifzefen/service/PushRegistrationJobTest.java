package com.lanrodex.arifzefen.service;

import com.lanrodex.api.API;
import com.lanrodex.arifzefen.BackgroundSteps;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.stub.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 27: RegIntentService registers the device at start and again after a user signs in. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobTest extends BackgroundSteps {

    private static final String REGISTER = "device/registerForNotification";

    @Test
    public void registersAtStartAndAfterSignIn() throws Exception {
        server();
        start();
        until(() -> StandInServer.requests(REGISTER).size() == 1);
        JSONObject atStart = StandInServer.requests(REGISTER).get(0);
        // No push service: the token is the install's device UUID; production seed flag.
        assertEquals(API.getInstance().getDeviceUUID(), atStart.getString("deviceToken"));
        assertEquals("0", atStart.getString("seedFlag"));
        // With no user signed in, the user id goes out as "0".
        assertEquals("0", atStart.getString("user_id"));

        UserManager.login("listener@example.com", "listener1", null);
        // Waits for any request beyond the first one, then reads the newest.
        until(() -> StandInServer.requests(REGISTER).size() > 1);
        List<JSONObject> all = StandInServer.requests(REGISTER);
        JSONObject signedIn = all.get(all.size() - 1);
        assertEquals(API.getInstance().getDeviceUUID(), signedIn.getString("deviceToken"));
        assertEquals(UserManager.getUser().getId().toString(), signedIn.getString("user_id"));
    }
}
