package com.lanrodex.arifzefen;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanrodex.api.promise.Promise;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import java.util.concurrent.Callable;

/**
 * Shared steps of the job tests for a signed-in user: the seeded listener signs in through
 * UserManager.login, then the app starts from its launcher against the stand-in server.
 */
public abstract class ListenerApp {

    protected Host host;

    /** Signs the seeded listener in, starts the app and waits for the main screen. */
    protected Host start() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.reset();
        host = new Host();
        UserManager.login("listener@example.com", "listener1", null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return UserManager.getUser() != null;
            }
        });
        host.launch(3000);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return host.top() instanceof MainActivity;
            }
        });
        return host.run(2000);
    }

    /** Runs the app until the condition holds (at most 15 s). */
    protected void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            host.run(100);
        }
    }

    /** Waits for the promise of an app API call and returns its model. */
    protected <T> T await(final Promise<T> promise) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return promise.getStatus() == Promise.Status.SUCCESS;
            }
        });
        return promise.getModel();
    }

    /** Clicks a sidebar entry of the main screen. */
    protected void sidebar(int id) {
        ((MainActivity) host.top()).getSidebarLayout().findViewById(id).performClick();
        host.run(1000);
    }

    /** The fragment shown on the top screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment() {
        Activity top = host.top();
        if (top instanceof MainActivity)
            return (T) ((MainActivity) top).getFragment();
        return (T) ((AppCompatActivity) top).getSupportFragmentManager().findFragmentById(R.id.view_fragment);
    }

    /** The first view below root with this id whose text is given (null: any). */
    protected static View find(View root, int id, String text) {
        if (root.getId() == id && (text == null || root.getTag() != null && root.getTag().toString().contains(text)))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
