package com.lanrodex.api.promise;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The result of an asynchronous call: status, model and exception, reported to listeners.
 * notifyUpdate() takes a snapshot of the current values and posts its delivery to the main
 * looper, so every listener runs on the main thread, in notify order, and sees that snapshot
 * through the getters while it runs. Outside a delivery the getters answer the latest values.
 */
public class Promise<T> {

    public enum Status {
        PENDING, LOADING, SUCCESS, FAILURE
    }

    /** Lets a caller start a failed request again. */
    public interface InteractiveRetryResult {
        void retry();
    }

    /** Asks the user whether a failed request should be tried again. */
    public interface InteractiveRetryPresenter {
        void present(InteractiveRetryResult result);
    }

    private static final Handler MainHandler = new Handler(Looper.getMainLooper());

    private final List<PromiseListener<T>> listeners = new CopyOnWriteArrayList<>();

    private volatile Status status = Status.PENDING;
    private volatile T model;
    private volatile Exception exception;
    private volatile InteractiveRetryPresenter interactiveRetryPresenter;

    /** The snapshot of the delivery that is running on the main thread, if any. */
    private Snapshot<T> delivering;

    private static final class Snapshot<T> {
        final Status status;
        final T model;
        final Exception exception;

        Snapshot(Status status, T model, Exception exception) {
            this.status = status;
            this.model = model;
            this.exception = exception;
        }
    }

    public Promise() {
    }

    private Snapshot<T> current() {
        return Looper.myLooper() == Looper.getMainLooper() ? delivering : null;
    }

    public Status getStatus() {
        Snapshot<T> s = current();
        return s != null ? s.status : status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public T getModel() {
        Snapshot<T> s = current();
        return s != null ? s.model : model;
    }

    public void setModel(T model) {
        this.model = model;
    }

    public Exception getException() {
        Snapshot<T> s = current();
        return s != null ? s.exception : exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getErrorMessage() {
        Exception e = getException();
        return e != null ? e.getMessage() : null;
    }

    /** Adds a listener once; it hears the updates notified from now on. Returns this promise. */
    public Promise<T> addListener(PromiseListener<T> listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
        return this;
    }

    public void removeListener(PromiseListener<T> listener) {
        listeners.remove(listener);
    }

    /** Posts the current values to the listeners on the main thread. */
    public void notifyUpdate() {
        final Snapshot<T> snapshot = new Snapshot<>(status, model, exception);
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Snapshot<T> previous = delivering;
                delivering = snapshot;
                try {
                    for (PromiseListener<T> listener : listeners.toArray(new PromiseListener[0])) {
                        if (listeners.contains(listener))
                            listener.onPromiseUpdate(Promise.this);
                    }
                } finally {
                    delivering = previous;
                }
            }
        });
    }

    public void setInteractiveRetryPresenter(InteractiveRetryPresenter presenter) {
        this.interactiveRetryPresenter = presenter;
    }

    public boolean isInteractiveRetryEnabled() {
        return interactiveRetryPresenter != null;
    }

    /** Runs the presenter on the main thread. */
    public void presentInteractiveRetry(final InteractiveRetryResult result) {
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                InteractiveRetryPresenter presenter = interactiveRetryPresenter;
                if (presenter != null)
                    presenter.present(result);
            }
        });
    }
}
