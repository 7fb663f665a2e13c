/*
 * Shares a track, a set of tracks, an artist or a station by building an item URL on the music
 * site and handing it to other apps. share drives the flow: it shows a progress dialog, asks a
 * link service for a short URL, downloads and stores a cover image, and then opens a chooser with
 * one explicit send intent per installed app. Each step continues through a listener callback, and
 * the dialog is dismissed just before the chooser opens or when the short-link request fails.
 * Nothing is shown or opened when the context is an Activity that ContextUtil reports as not
 * valid.
 */
package com.lanrodex.arifzefen.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ShareManager {
    /**
     * JSON keys of the short-link response: the short link is read from data.url.
     */
    private static final String DATA = "data";
    private static final String URL = "url";
    private static final String TAG = ShareManager.class.getSimpleName();
    /**
     * One shared client for all short-link requests, with 5-second connect, write and read
     * timeouts.
     */
    private static final OkHttpClient HttpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    /**
     * Item URL has the form base/song/id/name; the cover comes from the album and artist ids.
     */
    public static void shareTrack(final Context context, Track track) {
        share(context,
                String.format(Locale.US, "%s/song/%s/%s", API.getInstance().getBaseMusicUrl(), track.getId(), track.getName()),
                context.getString(R.string.share_subject, track.getName()),
                context.getString(R.string.share_track_message, track.getName(), track.getArtistName()),
                API.getInstance().getImageEndpoint(API.ImageType.COVER, track.getAlbumId(), track.getArtistId()));
    }

    /**
     * A single track is shared like shareTrack; otherwise the URL lists all ids joined by commas
     * and uses itemName in place of a track name.
     */
    public static void shareTracks(final Context context, List<Track> tracks, String itemName, String imageUrl, boolean shuffle) {
        if (tracks.size() == 1) {
            shareTrack(context, tracks.get(0));
        } else {
            StringBuilder sb = new StringBuilder();

            for (Track t : tracks) {
                sb.append(t.getId());
                sb.append(',');
            }

            // Drops the trailing comma: ids 12 and 34 give "12,34,", which becomes "12,34".
            String ids = sb.substring(0, sb.length() - 1);
            share(context,
                    String.format(Locale.US, "%s/song/%s/%s", API.getInstance().getBaseMusicUrl(), ids, itemName),
                    context.getString(R.string.share_subject, itemName),
                    context.getString(R.string.share_tracks_message, itemName, tracks.size()),
                    Util.isEmpty(imageUrl) || shuffle ? API.getInstance().
                            getImageEndpoint(API.ImageType.COVER, tracks.get(0).getAlbumId(), tracks.get(0).getArtistId()) : imageUrl);
        }
    }

    public static void shareArtist(final Context context, Artist artist) {
        share(context,
                String.format(Locale.US, "%s/artist/%d", API.getInstance().getBaseMusicUrl(), artist.getId()),
                context.getString(R.string.share_subject, artist.getName()),
                context.getString(R.string.share_artist_message, artist.getName()),
                API.getInstance().getImageArtistEndpoint(API.ImageType.COVER, artist.getId()));
    }

    public static void shareStation(final Context context, Station station) {
        share(context,
                String.format(Locale.US, "%s/station/%d", API.getInstance().getBaseMusicUrl(), station.getId()),
                context.getString(R.string.share_subject, station.getTitle()),
                context.getString(R.string.share_station_message, station.getTitle()),
                station.getAlbumArtUrl());
    }

    /**
     * Image download starts only after the short link arrives, so a failed link request never
     * reaches the chooser. A null image Uri still opens the chooser, with text only.
     */
    private static void share(final Context context, String itemUrl, final String subject, final String body, final String imageUrl) {
        // Shown before any network work and dismissed by whichever callback finishes the flow.
        final ProgressDialog dialog = UIUtil.showProgressDialog(context,
                context.getString(R.string.dialog_title_loading),
                context.getString(R.string.share_loading),
                true,
                false);

        getShortPath(context, dialog, itemUrl, new OnShortPathLoadListener() {
            @Override
            public void onShortPathLoad(final String shortPath) {
                getBitmapUri(context, imageUrl, new OnBitmapUriLoadListener() {
                    @Override
                    public void onBitmapUriLoad(final Uri uri) {
                        if (!(context instanceof Activity) || ContextUtil.isActivityValid((Activity) context)) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            context.startActivity(getShareIntent(context, subject, body, shortPath, imageUrl, uri));
                        }
                    }
                });
            }
        });
    }

    private static void getShortPath(final Context context, final ProgressDialog dialog, String path, final OnShortPathLoadListener listener) {
        if (listener == null) {
            return;
        }

        try {
            // The whole item URL is percent-encoded so it can be placed inside the share_url
            // request as one value.
            path = URLEncoder.encode(path, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e.getCause());
            return;
        }

        Request request = new Request.Builder()
                .url(context.getString(R.string.share_url, path))
                .get()
                .build();

        // Callbacks run on OkHttp's worker thread, so UI work and the listener are posted through
        // Global's handler.
        HttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // On failure, the loading dialog is replaced with an error dialog that shows the
                // exception message, when the context is still usable.
                Global.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(context instanceof Activity) || ContextUtil.isActivityValid((Activity) context)) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                            builder.setNeutralButton(R.string.dialog_okay, null);
                            builder.setTitle(R.string.dialog_title_error);
                            builder.setMessage(e.getMessage());
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                });

                Log.e(TAG, e.getMessage(), e.getCause());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed before the status is checked, so an error response must
                    // also be JSON; a non-JSON body ends in onFailure through the catch below.
                    JSONObject payload = new JSONObject(response.body().source().readUtf8());
                    if (!response.isSuccessful()) {
                        // Any unsuccessful status becomes an exception carrying the HTTP message
                        // and the payload, and it is reported like a network failure.
                        throw new Exception(response.message() + " - " + payload.toString());
                    } else {

                        final String url = payload.getJSONObject(DATA).getString(URL);
                        Global.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onShortPathLoad(url);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Wraps parse errors, missing keys and bad statuses in an IOException so all
                    // of them show the same error dialog.
                    onFailure(call, new IOException(e));
                } finally {
                    // Closes the body whether parsing succeeded or not.
                    response.body().close();
                }
            }
        });
    }

    private static Intent getShareIntent(Context context, String subject, String body, String shortPath, String defaultImageUrl, Uri uri) {

        // Template intent used only to list apps that accept ACTION_SEND for any type.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND).setType("*/*");
        PackageManager packageManager = context.getPackageManager();
        List<Intent> intentList = new ArrayList<>();

        List<ResolveInfo> apps = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : apps) {

            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Each target gets its own explicit intent so extras can be tuned per app.
            intent.setClassName(packageName, className);

            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("text/plain");

            // Facebook packages receive only the short link, with no message text or image.
            if (packageName.startsWith("com.facebook")) {
                intent.putExtra(Intent.EXTRA_TEXT, shortPath);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, body + ": " + shortPath);
                if (uri != null) {
                    // With an image available, the type widens to any type so the text and the
                    // JPEG stream travel together, and the receiver gets read access to the
                    // FileProvider Uri.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            intentList.add(intent);
        }

        // The last app's intent becomes the chooser's main target, and the remaining intents are
        // offered as initial intents. With no app, the chooser says that none can share.
        Intent chooserIntent = Intent.createChooser(intentList.isEmpty() ? shareIntent : intentList.remove(intentList.size() - 1), context.getString(R.string.share_select));
        // The apps left in the list after removing the main target are passed as extra choices.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

        return chooserIntent;
    }

    private static void getBitmapUri(final Context context, String url, OnBitmapUriLoadListener listener) {
        // Picasso's get() blocks, so the download runs in an AsyncTask off the main thread.
        new ImageTask(context, listener).execute(url);
    }

    // Downloads the image scaled down to at most 500x500 and stores it as a shareable JPEG
    private static class ImageTask extends AsyncTask<String, Void, Uri> {
        /**
         * Held until the task ends; used for Picasso, the files directory and FileProvider.
         */
        private Context context;
        private OnBitmapUriLoadListener listener;

        private ImageTask(Context context, OnBitmapUriLoadListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Uri doInBackground(String... params) {
            try {
                Bitmap bitmap = Picasso.with(context)
                        .load(params[0])
                        .error(R.drawable.bg_default)
                        .resize(500, 500)
                        .onlyScaleDown()
                        .get();
                // A download error other than an IOException is not caught here; an IOException
                // gives a null Uri and a text-only share.
                return getUri(bitmap);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e.getCause());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Uri imageUri) {
            // Runs on the UI thread once the task finishes, passing the Uri or null.
            listener.onBitmapUriLoad(imageUri);
        }

        private Uri getUri(Bitmap bitmap) {
            // The timestamp in the name gives each share its own file under files/images, and
            // mkdirs creates that directory on first use.
            File share = new File(context.getFilesDir(), "images/az_share_" + System.currentTimeMillis() + ".jpg");
            share.getParentFile().mkdirs();

            try {
                FileOutputStream fos = new FileOutputStream(share);
                // JPEG at quality 50 keeps the attached file small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.close();

                // The FileProvider authority comes from the fileprovider_id string resource and
                // must match the provider the app declares.
                return FileProvider.getUriForFile(context, context.getString(R.string.fileprovider_id), share);
            } catch (Exception e) {
                // Any write or provider error returns null, so the share goes ahead without an
                // image.
                Log.e(TAG, e.getMessage(), e.getCause());
            }

            return null;
        }
    }

    /**
     * Receives the stored image's content Uri, or null when download or storage failed.
     */
    private interface OnBitmapUriLoadListener {
        void onBitmapUriLoad(Uri uri);
    }

    /**
     * Receives the short link, posted through Global's handler.
     */
    private interface OnShortPathLoadListener {
        void onShortPathLoad(String shortPath);
    }
}
