package com.lanrodex.arifzefen.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.DeviceAPI;

import org.json.JSONException;

/**
 * Registers this device for notifications with the server. No push service is served, so the
 * device token sent is the device UUID the API already identifies this install by.
 */
public class RegIntentService extends JobIntentService {

    private static final String TAG = RegIntentService.class.getSimpleName();
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegIntentService.class, JOB_ID, work);
    }

    /**
     * From API 26 JobIntentService drops a plain startService, which MainApp.onSave uses, so such
     * a start does the work here. The work only enqueues a request, so it may run on this thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onHandleWork(intent);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            DeviceAPI.register(API.getInstance().getDeviceUUID(), DeviceAPI.FLAG_PRODUCTION);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
