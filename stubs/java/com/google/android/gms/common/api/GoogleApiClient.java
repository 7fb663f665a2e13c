/*
 * Keeps a connected flag that lifecycle callbacks set when the given activity starts and clear
 * when it stops; each start posts onConnected to every added callback on the main looper, skipped
 * if the activity stopped first.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GoogleApiClient of Google Play services (play-services-base), which needs the
 * Google Play services app. Its only API here is location, which the LocationServices stand-in
 * reads from Android's LocationManager, so connecting always succeeds. With enableAutoManage the
 * client connects when the activity starts (onConnected follows on the main thread) and
 * disconnects when it stops.
 */
public class GoogleApiClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Private in this stub, so a client built without enableAutoManage never connects, unlike the
     * library, whose connect() is public.
     */
    private void connect() {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected)
                    return;
                for (ConnectionCallbacks callbacks : connectionCallbacks)
                    callbacks.onConnected(null);
            }
        });
    }

    private void disconnect() {
        connected = false;
    }

    /**
     * Follows the activity's start and stop; the client is dropped with the activity.
     */
    private void autoManage(final FragmentActivity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity)
                    connect();
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity)
                    disconnect();
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity)
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The failure listener is never called: the stand-in's connection does not fail.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManageActivity = activity;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The API argument is ignored in this stub, whereas the library records each added API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, connectionCallbacks);
            if (autoManageActivity != null)
                client.autoManage(autoManageActivity);
            return client;
        }
    }
}
