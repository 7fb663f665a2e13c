/*
 * Pins down how Promise delivers updates. Each notification runs later on the main looper and
 * carries the status, model and error as they were when it was sent. It reaches each listener
 * registered by the time it runs, once per listener. The first test uses a real RadioAPI request
 * and the second drives a bare Promise by hand. The third checks that the interactive retry
 * presenter is moved onto the main thread.
 */
package com.lanrodex.api.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanrodex.api.API;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The delivery contract of Promise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromiseTest {

    /** Records what each delivery saw through the getters, and on which thread it ran. */
    private static final class Recorder<T> implements PromiseListener<T> {
        /**
         * The string is built from the getters inside the callback, so it records the snapshot
         * that delivery saw, e.g. "FAILURE/m/boom".
         */
        final List<String> seen = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Override
        public void onPromiseUpdate(Promise<T> promise) {
            seen.add(promise.getStatus() + "/" + promise.getModel() + "/" + promise.getErrorMessage());
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void requestLoadingReachesAListenerAddedAfterTheCallAndResultsArriveOnTheMainThread() throws Exception {
        // An API instance must exist before RadioAPI can issue the request.
        API.createInstance(null, null, null, "1.0", 1, null, "test", false, "uuid");
        Promise<List<Station>> promise = RadioAPI.getRadioStations();
        Recorder<List<Station>> listener = new Recorder<>();
        // addListener answers the promise itself, which lets calls be chained. The listener is
        // added after the request has started and still hears its LOADING update.
        assertSame(promise, promise.addListener(listener));

        // Alternates idling the main looper with 50 ms sleeps, at most 200 rounds, until two
        // deliveries have arrived; the idle after the loop runs any delivery posted during the
        // last sleep.
        for (int i = 0; i < 200 && listener.seen.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.seen.size());
        assertEquals("LOADING/null/null", listener.seen.get(0));
        assertFalse(listener.seen.get(1).startsWith("LOADING"));
        // Both the loading delivery and the final delivery ran on the main looper's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()),
                listener.threads);
    }

    @Test
    public void eachNotifyReachesEachListenerOnceInOrderWithItsSnapshot() {
        Promise<String> promise = new Promise<>();
        Recorder<String> first = new Recorder<>();
        Recorder<String> second = new Recorder<>();
        promise.setStatus(Promise.Status.LOADING);
        // Nothing runs yet: each notifyUpdate only posts a delivery to the main looper, and no
        // listener exists at this point.
        promise.notifyUpdate();
        promise.setStatus(Promise.Status.SUCCESS);
        promise.setModel("m");
        promise.notifyUpdate();
        // listeners present when the deliveries run hear them; a second add is ignored, and a
        // listener removed by an earlier one during a delivery no longer hears it
        Recorder<String> removed = new Recorder<>();
        // first is added twice but hears each delivery once. The lambda runs before removed is
        // reached and removes it, so removed hears none of them.
        promise.addListener(first).addListener(p -> p.removeListener(removed)).addListener(removed)
                .addListener(second).addListener(first);
        promise.setStatus(Promise.Status.FAILURE);
        // The error message comes from this exception's message, and the model m set earlier
        // stays, giving "FAILURE/m/boom".
        promise.setException(new Exception("boom"));
        promise.notifyUpdate();
        assertTrue(first.seen.isEmpty());
        // outside a delivery the getters answer the latest values
        assertEquals("FAILURE", promise.getStatus().name());

        // Running the looper now delivers all three queued updates to first and second, each with
        // the values captured at its notifyUpdate.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> expected = Arrays.asList("LOADING/null/null", "SUCCESS/m/null", "FAILURE/m/boom");
        assertEquals(expected, first.seen);
        assertEquals(expected, second.seen);
        assertTrue(removed.seen.isEmpty());

        // nothing delivered before a listener was added is replayed to it
        Recorder<String> late = new Recorder<>();
        promise.addListener(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(late.seen.isEmpty());
    }

    @Test
    public void interactiveRetryPresenterRunsOnTheMainThread() throws Exception {
        final Promise<String> promise = new Promise<>();
        final List<Thread> presented = new ArrayList<>();
        final int[] retried = {0};
        assertFalse(promise.isInteractiveRetryEnabled());
        // The presenter receives a result whose retry() runs the callback that was passed to
        // presentInteractiveRetry.
        promise.setInteractiveRetryPresenter(result -> {
            presented.add(Thread.currentThread());
            result.retry();
        });
        assertTrue(promise.isInteractiveRetryEnabled());

        // presentInteractiveRetry is called from a worker thread. The presenter has not run when
        // that thread ends; it runs only when the main looper is idled, on that looper's thread,
        // and calls retry once.
        Thread caller = new Thread(() -> promise.presentInteractiveRetry(() -> retried[0]++));
        caller.start();
        caller.join();
        assertTrue(presented.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), presented);
        assertEquals(1, retried[0]);

        // Clearing the presenter turns interactive retry off again.
        promise.setInteractiveRetryPresenter(null);
        assertFalse(promise.isInteractiveRetryEnabled());
    }
}
