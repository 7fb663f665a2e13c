/*
 * Keeps the app's local data in step with the server by starting several API requests and handling
 * each result in one promise callback. Each static entry point creates a fresh SyncManager, stores
 * the promises it starts in that instance's fields, and registers the instance as their listener;
 * onPromiseUpdate tells the results apart by comparing the promise against those fields. Results
 * are written through Global and its database manager, and per-instance ready flags decide when
 * the static listener lists are told. Artists are reloaded from the database by an AsyncTask,
 * whose listeners are called with the loaded list.
 */
package com.lanrodex.arifzefen.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.lanrodex.api.AnnotationAPI;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.StatsAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Sync;
import com.lanrodex.api.model.Thumb;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Videos;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.offline.OfflineManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.DatabaseManager;
import com.lanrodex.common.manager.UserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class SyncManager implements PromiseListener
{
	private static final String	TAG				= "SyncManager";

	private static final String	SYNC_TIME		= "sync_time";

	private static final long	MILLIS_IN_HOURS	= 1000 * 60 * 60;

	private static long			deltaHours;

	/**
	 * Each field holds the promise of one request started by this instance, and onPromiseUpdate
	 * compares by reference against these fields, so a field left null simply never matches.
	 */
	private Promise				statsPromise, likesPromise, usersPromise, syncPromise, superPromise, featuredPromise, stationsPromise, videosPromise, catalogsPromise;

	private static final List<OnSyncFinishListener>		syncListeners		= new ArrayList<OnSyncFinishListener>();

	private static final List<OnUserFinishListener>		userListeners		= new ArrayList<OnUserFinishListener>();
	
	private static final List<OnArtistsFinishListener>	artistsListeners	= new ArrayList<OnArtistsFinishListener>();

	/**
	 * Ready flags are per instance, so flags set by one sync call never combine with those of
	 * another call.
	 */
	private boolean										isLikesReady, isUsersReady, isSuperReady, isFeaturedReady, isStationsReady, isVideosReady, isCatalogsReady;

	private SyncManager()
	{}

	/**
	 * Syncs the whole app in the background
	 */
	public static void sync()
	{
		SyncManager syncManager = new SyncManager();

		try
		{
			syncManager.superPromise = PlaylistAPI
					.getSuperFeatured(Global.getPlaylistsChecksum(Playlists.PlaylistsType.SUPERFEATURED))
					.addListener(syncManager);

			syncManager.featuredPromise = PlaylistAPI
					.getFeatured(Global.getPlaylistsChecksum(Playlists.PlaylistsType.FEATURED))
					.addListener(syncManager);

			syncManager.stationsPromise = RadioAPI.getRadioStations().addListener(syncManager);
			
			syncManager.videosPromise = PlaylistAPI.getVideos(Global.getVideosChecksum()).addListener(syncManager);
			
			syncManager.catalogsPromise = PlaylistAPI.getBrowseCollection(Global.getCatalogsChecksum()).addListener(syncManager);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e.getCause());
		}

		// A missing SYNC_LAST reads as 0, which gives a very large hour count; for a sync 3 h 20
		// min ago, 12,000,000 ms / 3,600,000 truncates to 3.
		long lastSync = Global.getPreferences().getLong(Global.SYNC_LAST, 0);
		deltaHours = (System.currentTimeMillis() - lastSync) / MILLIS_IN_HOURS;

		if (deltaHours > -1)
		{
			Log.d(TAG, "Sync Hourly");

			try
			{
				// lastSync is passed so the server can return changes since then; SYNC_TIME is
				// written as soon as the request is queued and is reset to 0 in the FAILURE branch
				// of onPromiseUpdate.
				syncManager.syncPromise = AnnotationAPI.sync(lastSync).addListener(syncManager);
				Global.getPreferences().edit().putLong(SYNC_TIME, System.currentTimeMillis()).apply();
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Error while syncing", e);
			}

			// The stats request runs on its own SyncManager, using the same lastSync as the
			// annotation sync.
			syncStats(lastSync);
		}
	}

	/**
	 * Syncs the whole app (won't be run as AsyncTask)
	 */
	public static void sync(PromiseListener<Sync> listener) throws JSONException
	{
		// The internal listener is added before the caller's, so the tracks and artists are
		// written to the database before the caller is told about the same promise; SYNC_LAST is
		// read here but not updated on success.
		AnnotationAPI.sync(Global.getPreferences().getLong(Global.SYNC_LAST, 0))
				.addListener(new PromiseListener<Sync>()
				{
					@Override
					public void onPromiseUpdate(Promise<Sync> promise)
					{
						switch (promise.getStatus())
						{
							case SUCCESS:
								DatabaseManager databaseManager = Global.getDatabaseManager();

								// If the model is null or either database write returns false, no
								// break runs and control falls into the FAILURE case, so the
								// result is logged as a failure.
								if (promise.getModel() != null
										&& databaseManager.setTracks(promise.getModel().getTracks())
										&& databaseManager.setArtists(promise.getModel().getArtists()))
								{
									Log.d(TAG, "Sync Complete");
									break;
								}

							case FAILURE:
								Exception exception = promise.getException();
								if (exception != null)
								{
									Log.e(TAG, exception.getMessage(), exception.getCause());
								}
								else
								{
									Log.d(TAG, "Sync Failed");
								}
								break;
						}
					}
				})
				.addListener(listener);
	}

	/**
	 * Syncs the user for thumbs and listener playlists
	 */
	public static void syncUser()
	{
		// Without a signed-in user neither request is sent and no user listener is notified.
		if (UserManager.getUser() == null)
		{
			return;
		}

		try
		{
			SyncManager syncManager = new SyncManager();

			syncManager.likesPromise = PlaylistAPI.getLikes().addListener(syncManager);

			// The stored checksum of the user playlists goes to the server; the empty-list check
			// in onPromiseUpdate handles a reply with nothing new.
			syncManager.usersPromise = PlaylistAPI.getListenerPlaylists(
					Global.getPlaylists(Playlists.PlaylistsType.USER).checksum).addListener(syncManager);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e.getCause());
		}
	}

	/**
	 * Syncs the track's stats data in the background
	 */
	public static void syncStats(long lastSync)
	{
		try
		{
			SyncManager syncManager = new SyncManager();

			// Uses its own instance, so its result never touches the flags of the caller's
			// instance. lastSync is in milliseconds and the call takes seconds.
			syncManager.statsPromise = StatsAPI.getLikesCount(lastSync / 1000).addListener(syncManager);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Loads the full list of artists from the database in the background
	 */
	public static void syncArtists()
	{
		// The database read runs on a worker thread, and listeners are called back on the main
		// thread in onPostExecute.
		new ArtistsTask().execute();
	}

	/**
	 * Routes each result by reference identity to its handler; a SUCCESS from an unknown promise
	 * only triggers notifySyncFinish.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onPromiseUpdate(Promise promise)
	{
		switch (promise.getStatus())
		{
			case SUCCESS:
				if (promise == syncPromise)
				{
					if (promise.getModel() == null)
					{
						break;
					}

					Sync sync = (Sync) promise.getModel();

					Global.getActionManager().setActions(sync.getActions());

					// Both writes run before the check, so one failure does not skip the other,
					// but SYNC_LAST advances only when both succeed and the next sync asks again
					// from the old time.
					boolean isArtists = Global.getDatabaseManager().setArtists(sync.getArtists());

					boolean isTracks = Global.getDatabaseManager().setTracks(sync.getTracks());

					if (isArtists && isTracks)
					{
						Global.getPreferences().edit()
								.putLong(Global.SYNC_LAST, Calendar.getInstance(Global.TIMEZONE).getTimeInMillis())
								.apply();
					}

					// The in-memory artist list is rebuilt only when this sync brought artists.
					if (!Util.isEmpty(sync.getArtists()))
					{
						syncArtists();
					}

					// Tracks that may no longer be kept offline have both stored variants removed,
					// one call with each value of the last flag.
					for (Track track : sync.getTracks())
					{
						if (!track.canOffline())
						{
							OfflineManager.deleteOfflineTrackFile(track, MainActivity.BASE_DIR, true, true);
							OfflineManager.deleteOfflineTrackFile(track, MainActivity.BASE_DIR, true, false);
						}
					}
					
					Log.d(TAG, "Sync Complete");
				}
				else if (promise == statsPromise)
				{
					// The stats model is passed straight to the database as a list of track likes.
					Global.getDatabaseManager().setTrackLikes((List) promise.getModel());
				}
				else if (promise == likesPromise || promise == usersPromise)
				{
					// A null model leaves the matching ready flag false, so notifyUserFinish below
					// does nothing until both the likes and the user playlists have arrived with
					// data on this instance.
					if (promise.getModel() != null)
					{
						if (promise == likesPromise)
						{
							Thumb thumb = (Thumb) promise.getModel();

							Playlist likes = thumb.getLikesPlaylist();
							Playlist dislikes = thumb.getDislikesPlaylist();

							Global.getDatabaseManager().setThumbsPlaylist(likes, true);
							Global.getDatabaseManager().setThumbsPlaylist(dislikes, false);

							isLikesReady = true;
						}
						else
						{
							Playlists listenerPlaylists = (Playlists) promise.getModel();
	
							if (!Util.isEmpty(listenerPlaylists.list))
							{
								Global.persistPlaylists(listenerPlaylists);
								Log.d(TAG, "New listener playlists fetched, " + listenerPlaylists);
							}
							else
							{
								Log.d(TAG, "No new listener playlists");
							}

							OfflineManager.onUserUpdated();
							
							isUsersReady = true;
						}
					}

					notifyUserFinish();
				}
				else if (promise == superPromise || promise == featuredPromise)
				{
					// Each assignment clears the other flag, so the log text below says "super"
					// only for the promise handled in this call.
					isSuperReady = (promise == superPromise);
					isFeaturedReady = (promise == featuredPromise);

					Playlists playlists = (Playlists) promise.getModel();

					if (playlists != null && !Util.isEmpty(playlists.list))
					{
						Global.persistPlaylists(playlists);
						Log.d(TAG, "New " + (isSuperReady ? "super" : "") + "featured fetched, " + playlists);
					}
					else
					{
						Log.d(TAG, "No new " + (isSuperReady ? "super" : "") + "featured");
					}

					// Sync listeners are called after each of these results, not once for the
					// whole group.
					notifySyncFinish();
				}
				else if (promise == stationsPromise)
				{
					Global.getDatabaseManager().setStations((List) promise.getModel());
					
					isStationsReady = true;
					
					notifySyncFinish();
				}
				else if (promise == videosPromise)
				{
					Videos videos = (Videos) promise.getModel();
					
					// The videos checksum is saved only with a non-empty list, so the next request
					// still sends the old checksum after an empty reply.
					if (videos != null && !Util.isEmpty(videos.list))
					{
						Global.getDatabaseManager().setVideos(videos.getList());
						Global.persistVideosChecksum(videos.getChecksum());
					}
					
					isVideosReady = true;
					
					notifySyncFinish();
				}
				else if (promise == catalogsPromise)
				{
					Catalog.Catalogs catalogs = (Catalog.Catalogs) promise.getModel();
					
					if (catalogs != null && !Util.isEmpty(catalogs.catalogs))
					{
						Global.persistCatalogs(catalogs);
						Log.d(TAG, "New browse fetched, " + catalogs);
					}
					else
					{
						Log.d(TAG, "No new browse");
					}
					
					isCatalogsReady = true;
					
					notifySyncFinish();
				}
				else
				{
					notifySyncFinish();
				}
				break;

			case FAILURE:
				// Resetting SYNC_TIME to 0 marks the last annotation sync as not done; other
				// promise failures are only logged.
				if (promise == syncPromise)
					Global.getPreferences().edit().putLong(SYNC_TIME, 0).apply();

				Exception exception = promise.getException();
				if (exception != null)
				{
					Log.e(TAG, exception.getMessage(), exception.getCause());
				}
				else
				{
					Log.d(TAG, "Sync Failed");
				}
				break;
		}
	}

	private void notifySyncFinish()
	{
		// Any single ready flag is enough, so listeners may hear of a finish several times per
		// sync call.
		if (isSuperReady || isCatalogsReady || isStationsReady || isFeaturedReady || isVideosReady)
		{
			for (OnSyncFinishListener listener : new ArrayList<OnSyncFinishListener>(syncListeners))
				listener.onSyncFinish();
		}
	}

	private void notifyUserFinish()
	{
		// Needs both flags from this instance, so it fires at most twice, and only when both
		// requests returned data.
		if (isLikesReady && isUsersReady)
		{
			for (OnUserFinishListener listener : new ArrayList<OnUserFinishListener>(userListeners))
				listener.onUserFinish();
		}
	}

	/**
	 * Calls the user listeners directly, without the ready checks of notifyUserFinish.
	 */
	public static void notifyUserListeners()
	{
		for (OnUserFinishListener listener : new ArrayList<OnUserFinishListener>(userListeners))
			listener.onUserFinish();
	}

	public static void addSyncListener(OnSyncFinishListener listener)
	{
		// Removing first keeps one entry per listener and moves it to the end of the call order.
		syncListeners.remove(listener);
		syncListeners.add(listener);
	}

	public static void removeSyncListener(OnSyncFinishListener listener)
	{
		syncListeners.remove(listener);
	}

	public static void addUserListener(OnUserFinishListener listener)
	{
		// Unlike addSyncListener there is no removal first, so a listener added twice is called
		// twice.
		userListeners.add(listener);
	}

	public static void removeUserListener(OnUserFinishListener listener)
	{
		userListeners.remove(listener);
	}
	
	public static void addArtistsListener(OnArtistsFinishListener listener)
	{
		artistsListeners.add(listener);
	}

	public static void removeArtistsListener(OnArtistsFinishListener listener)
	{
		artistsListeners.remove(listener);
	}

	public interface OnSyncFinishListener
	{
		void onSyncFinish();
	}

	public interface OnUserFinishListener
	{
		void onUserFinish();
	}
	
	public interface OnArtistsFinishListener
	{
		void onArtistsFinish(List<Artist> artists);
	}
	
	private static class ArtistsTask extends AsyncTask<Void, Void, List<Artist>>
	{
		@Override
		protected List<Artist> doInBackground(Void... params)
		{
			return Global.getDatabaseManager().getArtists();
		}
		
		@Override
		protected void onPostExecute(List<Artist> list)
		{
			// The list is stored globally before listeners run, so a listener reading Global sees
			// the same list it is handed; iterating a copy lets listeners remove themselves during
			// the call.
			Global.setArtists(list);
			
			for (OnArtistsFinishListener listener : new ArrayList<OnArtistsFinishListener>(artistsListeners))
				listener.onArtistsFinish(list);
		}
	}
}
