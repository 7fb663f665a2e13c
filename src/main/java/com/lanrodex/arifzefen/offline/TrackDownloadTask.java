/*
 * Downloads one track's audio over HTTP, encrypts it and stores it under a name tied to the
 * current user and the track id. The task is handed its track and target directory at
 * construction, and `execute` reports back through the `Callback` exactly as the work ends. The
 * request is enqueued on the shared OkHttp client, so `execute` returns at once and the callback
 * later runs from OkHttp's response or failure handler. Data passes from the response body to a
 * plain temp file, then to an encrypted temp file, and finally by rename to the stored name.
 */
package com.lanrodex.arifzefen.offline;

import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.security.Encrypter;
import com.lanrodex.common.manager.UserManager;
import com.squareup.tape.Task;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class TrackDownloadTask implements Task<TrackDownloadTask.Callback>
{
  private static final String TAG = "TrackDownloadService";
  /**
   * Static, so every task shares one client and its connection pool.
   */
  protected static final OkHttpClient HttpClient = new OkHttpClient();

  Track track;
  File filesDir;
  boolean overwrite = false;

  public interface Callback
  {
    void onSuccess(Track track);
    void onFailure(Track track);
  }

  public TrackDownloadTask(Track track, File filesDir)
  {
    this.track = track;
    this.filesDir = filesDir;
    // The two-argument form always replaces a stored file; the field's false default never
    // survives construction.
    this.overwrite = true;
  }

  public TrackDownloadTask(Track track, File filesDir, boolean overwrite)
  {
    this(track, filesDir);
    this.overwrite = overwrite;
  }

  public static String getFilename(Track track)
  {
    return getFilename(track.getId().toString());
  }

  public static String getFilename(String id)
  {
    // A user with id 7 and track 42 gives "track_7_42", so a file stored for one user is not found
    // under another user's name.
    return "track_" + UserManager.getUser().getId()
        + "_" + id;
  }


  public Integer getTrackId()
  {
    if (track != null)
    {
      return track.getId();
    }
    return null;
  }

  /**
   * Download the track's MP3 file and encrypt it and copy it to the filesDir
   *
   * @param callback notified with the track on success or failure
   */
  @Override
  public void execute(final Callback callback)
  {
    // A random name keeps concurrent downloads in the same directory from writing over each
    // other's unencrypted data.
    final File plainTempFile = new File(filesDir, UUID.randomUUID().toString());
    final File encryptedFile = new File(filesDir, getFilename(this.track));

    // With overwrite, a stored file is replaced only once its new copy is complete (below).
    if (!this.overwrite && encryptedFile.exists())
    {
      callback.onSuccess(this.track);
      return;
    }

    Request request = new Request.Builder()
        .url(API.getInstance().getTrackOfflineEndpoint(this.track))
        .build();
    Log.i(TAG, API.getInstance().getTrackOfflineEndpoint(this.track));
    // Asynchronous: the callback fires from OkHttp's handler, not from the caller of execute.
    HttpClient.newCall(request).enqueue(new okhttp3.Callback()
    {
      @Override
      public void onFailure(final Call call, IOException ex)
      {
        callback.onFailure(TrackDownloadTask.this.track);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException
      {
        try
        {

          // An error answer (no such track, a server error) is not a track to store.
          if (!response.isSuccessful() || response.body() == null)
          {
            throw new IOException("No track: " + response);
          }
          BufferedSink sink = Okio.buffer(Okio.sink(plainTempFile));
          try
          {
            // Streams the whole body to disk rather than holding it in memory.
            sink.writeAll(response.body().source());
          } finally
          {
            sink.close();
          }

          // Encrypted into a file of its own, which then replaces any stored copy.
          final File encryptedTempFile = new File(filesDir, UUID.randomUUID().toString());
          Encrypter.getInstance().encryptAndSaveFile(plainTempFile, encryptedTempFile);
          plainTempFile.delete();
          // Only a successful rename counts as stored; a failed rename is reported as a failure.
          if (!encryptedTempFile.renameTo(encryptedFile))
          {
            throw new IOException("Not encrypted: " + encryptedFile);
          }

          callback.onSuccess(TrackDownloadTask.this.track);
        } catch (Exception ex)
        {
          plainTempFile.delete();
          // Any error after the request, including encryption or rename, is wrapped and reported
          // through the same failure path as a network error.
          onFailure(call, new IOException(ex));
        } finally
        {
          // Closing in finally releases the connection whatever the outcome.
          response.close();
        }
      }
    });
  }
}
