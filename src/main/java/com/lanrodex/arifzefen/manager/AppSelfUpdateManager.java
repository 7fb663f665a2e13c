/*
 * Prompts the user to update when the installed version code is below the server-configured
 * minimum, then downloads and installs the APK on request. checkForUpdateAndInstall gates calls
 * through static state guarded by syncObject, so a call made while a check runs returns at once,
 * and a new check starts only a day after the previous attempt. It then calls downloadApk and
 * reacts to the returned Promise. downloadApk shows a dialog whose buttons finish the promise at
 * once, open the store listing, or POST the common API params to the update URL. In that last case
 * it saves the response as an APK in the cache directory and checks its signature before reporting
 * success. The listener starts the platform installer and clears the in-progress flag on success
 * or failure.
 */
package com.lanrodex.arifzefen.manager;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;

public class AppSelfUpdateManager {
    private static final String TAG = "AppSelfUpdateManager";
    /**
     * The minimum version code from the device configuration is appended to this prefix to build
     * the request URL.
     */
    private static final String APK_DOWNLOAD_URL_PREFIX = "http://www.updates.example/api/4.1/support/autoupdate.php?v=";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long TIME_BETWEEN_UPDATE_CHECKS_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Guards checkInProgress and lastUpdateAttempt; all three are static, so the throttle is
     * shared by every caller in the process.
     */
    private static Object syncObject = new Object();
    private static boolean checkInProgress = false;
    /**
     * Starting at 0 means the first call in a process always passes the one-day check, since
     * currentTimeMillis minus 0 far exceeds a day.
     */
    private static long lastUpdateAttempt = 0;

    /**
     * For example, version code 42 gives "arifzefen-42.apk".
     */
    private static String getFilenameForAppVersionCode(int appVersionCode) {
        return "arifzefen-" + appVersionCode + ".apk";
    }

    /**
     * Reads the signatures stored in the downloaded archive and compares them, as whole arrays in
     * order, with those of the installed package. The archive's package name must also equal this
     * app's. Missing archive info or signatures, or a failed lookup of the installed package,
     * yields false.
     */
    private static boolean isSignedLikeInstalledApp(Context context, File apkFile) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archiveInfo.packageName)
                    && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void checkForUpdateAndInstall(final Context context) {
        // The test and update of both fields happen under one lock, so two concurrent callers
        // cannot both start a check.
        synchronized (syncObject) {
            if (!checkInProgress) {
                long currentTime = System.currentTimeMillis();
                long timeSinceLastUpdate = currentTime - lastUpdateAttempt;
                // Example: last attempt at 1,000,000 ms and now 50,000,000 ms gives 49,000,000,
                // below 86,400,000, so the call returns without doing anything.
                if (timeSinceLastUpdate >= TIME_BETWEEN_UPDATE_CHECKS_MILLIS) {
                    checkInProgress = true;
                    // The timestamp is taken when the attempt starts, not when it ends, so a
                    // declined or failed update also waits a full day before the next prompt.
                    lastUpdateAttempt = System.currentTimeMillis();
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        // This is the same version code that downloadApk compares against, so the URL names the
        // minimum version.
        String downloadApkUrl = APK_DOWNLOAD_URL_PREFIX + Global.getDeviceConfiguration().minimumAppVersionCode;
        downloadApk(context, downloadApkUrl).addListener(new PromiseListener<AppDownloadResult>() {
            // Kept on the listener so the dialog is created only once and can be dismissed on
            // SUCCESS or FAILURE.
            ProgressDialog progressDialog = null;

            @Override
            public void onPromiseUpdate(Promise<AppDownloadResult> promise) {
                switch (promise.getStatus()) {
                    case LOADING:
                        // Prevents a second dialog if LOADING is reported more than once.
                        if (this.progressDialog == null) {
                            this.progressDialog = UIUtil.showProgressDialog(context,
                                    context.getString(R.string.progress_self_update_title),
                                    context.getString(R.string.progress_self_update_body),
                                    true, false);
                        }
                        break;
                    case SUCCESS:
                        // DOWNLOAD_NOT_NEEDED matches no case here, so it goes straight to
                        // dismissing the dialog and clearing the flag.
                        switch (promise.getModel().downloadStatus) {
                            case DOWNLOAD_COMPLETED:
                            case ALREADY_DOWNLOADED:
                                try {
                                    // Makes the file world-readable so the installer, which runs
                                    // in another process, can open it.
                                    promise.getModel().downloadFile.setReadable(true, false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri apkFileUri = FileProvider.getUriForFile(context, context.getString(R.string.fileprovider_id), promise.getModel().downloadFile);
                                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                        intent.setData(apkFileUri);
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                    } else {
                                        Uri apkFileUri = Uri.fromFile(promise.getModel().downloadFile);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
                                        context.startActivity(intent);
                                    }
                                } catch (Exception ex) {
                                    // Any failure to build the URI or start the installer is
                                    // reported in a dialog, and the flow still goes on to clean up
                                    // below.
                                    Log.e(TAG, "Error initiating self-update insall", ex);
                                    new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                                            .setCancelable(true)
                                            .setTitle("Install Error")
                                            .setMessage("Encountered the following error while initiating install: \n\n" + ex.getLocalizedMessage())
                                            .show();
                                }
                                break;
                        }

                        if (this.progressDialog != null && this.progressDialog.isShowing()) {
                            this.progressDialog.dismiss();
                        }

                        // Clearing the flag under the lock lets a later checkForUpdateAndInstall
                        // proceed once the day has passed.
                        synchronized (syncObject) {
                            AppSelfUpdateManager.checkInProgress = false;
                        }
                        break;
                    // Failure only tidies up: no message is shown, and lastUpdateAttempt keeps the
                    // next try a day away.
                    case FAILURE:

                        if (this.progressDialog != null && this.progressDialog.isShowing()) {
                            this.progressDialog.dismiss();
                        }

                        synchronized (syncObject) {
                            AppSelfUpdateManager.checkInProgress = false;
                        }
                        break;
                }
            }
        });
    }

    /**
     * When no update is needed, the promise completes at once with DOWNLOAD_NOT_NEEDED. Otherwise
     * it changes only after a dialog button is tapped: "Not now" and the store button complete it
     * with DOWNLOAD_NOT_NEEDED too, as nothing is downloaded here.
     */
    public static Promise<AppDownloadResult> downloadApk(final Context context, final String apkUrl) {
        final int minimumAppVersionCode = Global.getDeviceConfiguration().minimumAppVersionCode;
        final int appVersionCode = API.getInstance().getAppVersionCode();
        final Promise<AppDownloadResult> promise = new Promise<>();

        // Both codes must be positive and the installed one lower for the dialog to appear. For
        // example, minimum 50 with installed 48 prompts. A minimum of 0, or installed 50,
        // completes immediately below.
        if ((minimumAppVersionCode > 0) && (appVersionCode > 0) && (appVersionCode < minimumAppVersionCode)) {
            final DialogInterface.OnClickListener notNow = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Status and model are set before notifyUpdate so listeners read a complete
                    // result.
                    promise.setStatus(Promise.Status.SUCCESS);
                    promise.setModel(AppDownloadResult.create(AppDownloadStatus.DOWNLOAD_NOT_NEEDED, null));
                    promise.notifyUpdate();
                }
            };
            HashMap<String, String> params = new HashMap<>();
            params.put("action", "presented");
            Analytics.logEvent("android_self_update", params);

            // setCancelable(false) stops back or outside taps from dismissing the dialog, so the
            // promise moves only when a button is tapped.
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_self_update_title)
                    .setMessage(R.string.dialog_self_update_body)
                    .setNeutralButton(R.string.dialog_self_update_not_now, notNow)
                    .setNegativeButton(R.string.dialog_self_update_google_play,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    final String appPackageName = context.getApplicationInfo().packageName;
                                    try {
                                        // The market: scheme opens the store app; if nothing
                                        // handles it, ActivityNotFoundException falls back to the
                                        // web listing.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }

                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("action", "google_play");
                                    Analytics.logEvent("android_self_update", params);
                                    // Delegates to the "Not now" handler so the promise completes
                                    // exactly as if the user had declined.
                                    notNow.onClick(dialog, id);
                                }
                            })
                    .setPositiveButton(R.string.dialog_self_update_update_now,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Any earlier file for the same version code is removed, so
                                    // the download always writes a fresh copy.
                                    final File apkFile = new File(context.getCacheDir(), getFilenameForAppVersionCode(minimumAppVersionCode));
                                    if (apkFile.exists()) {
                                        apkFile.delete();
                                    }

                                    // LOADING is sent before the request is queued so the caller
                                    // can show progress during the download.
                                    promise.setStatus(Promise.Status.LOADING);
                                    promise.notifyUpdate();

                                    OkHttpClient client = new OkHttpClient();

                                    try {
                                        // The body is the common API params serialized as JSON; a
                                        // JSONException from building it is handled by the catch
                                        // below.
                                        Request request = new Request.Builder()
                                                .url(apkUrl)
                                                .post(RequestBody.create(
                                                        MediaType.parse("application/json; charset=utf-8"),
                                                        API.getInstance().getCommonParams().toString()))
                                                .build();

                                        // enqueue runs the call asynchronously, so onFailure and
                                        // onResponse arrive on an OkHttp worker thread and
                                        // notifyUpdate is called from there.
                                        client.newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(final Call call, IOException e) {
                                                promise.setStatus(Promise.Status.FAILURE);
                                                promise.setModel(AppDownloadResult.create(AppDownloadStatus.DOWNLOAD_FAILED, null));
                                                promise.notifyUpdate();
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                try {
                                                    // A missing body is turned into an exception so it
                                                    // takes the same failure path as a bad download.
                                                    if (response.body() == null) {
                                                        throw new IOException("Body is null");
                                                    }
                                                    BufferedSink sink = Okio.buffer(Okio.sink(apkFile));
                                                    // Closing the sink in finally flushes buffered bytes
                                                    // and releases the file even if writing stops
                                                    // partway.
                                                    try {
                                                        sink.writeAll(response.body().source());
                                                    } finally {
                                                        sink.close();
                                                    }

                                                    // The file is checked only after it is fully
                                                    // written; a mismatch deletes it so no unverified
                                                    // APK stays in the cache.
                                                    if (!isSignedLikeInstalledApp(context, apkFile)) {
                                                        apkFile.delete();
                                                        throw new IOException("Downloaded APK is not signed like the installed app");
                                                    }

                                                    apkFile.setReadable(true, false);

                                                    promise.setStatus(Promise.Status.SUCCESS);
                                                    promise.setModel(AppDownloadResult.create(AppDownloadStatus.DOWNLOAD_COMPLETED, apkFile));
                                                    promise.notifyUpdate();
                                                } catch (Exception ex) {
                                                    // Each error in this block, including a failed
                                                    // signature check, is reported through onFailure, so
                                                    // listeners get a FAILURE status with
                                                    // DOWNLOAD_FAILED.
                                                    onFailure(call, new IOException(ex));
                                                } finally {
                                                    // The response is closed on every path to release
                                                    // the connection.
                                                    response.close();
                                                }
                                            }
                                        });
                                    } catch (JSONException json_ex) {
                                        promise.setStatus(Promise.Status.FAILURE);
                                        promise.setModel(AppDownloadResult.create(AppDownloadStatus.DOWNLOAD_FAILED, null));
                                        promise.notifyUpdate();
                                    }

                                    // Logged whether or not the request could be built.
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("action", "update_now");
                                    Analytics.logEvent("android_self_update", params);
                                }
                            })
                    .show();
        } else {
            promise.setStatus(Promise.Status.SUCCESS);
            promise.setModel(AppDownloadResult.create(AppDownloadStatus.DOWNLOAD_NOT_NEEDED, null));
            promise.notifyUpdate();
        }

        return promise;
    }

    /**
     * In downloadApk, DOWNLOAD_FAILED is set together with FAILURE status, and the other values it
     * sets come with SUCCESS.
     */
    enum AppDownloadStatus {
        DOWNLOAD_NOT_NEEDED,
        ALREADY_DOWNLOADED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED
    }

    /**
     * In downloadApk, downloadFile is set only for DOWNLOAD_COMPLETED; the other outcomes carry
     * null.
     */
    static class AppDownloadResult {
        public AppDownloadStatus downloadStatus;
        public File downloadFile;

        public static AppDownloadResult create(AppDownloadStatus downloadStatus, File downloadFile) {
            AppDownloadResult result = new AppDownloadResult();
            result.downloadStatus = downloadStatus;
            result.downloadFile = downloadFile;
            return result;
        }
    }
}
