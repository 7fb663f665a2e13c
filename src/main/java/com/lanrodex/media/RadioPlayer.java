/*
 * RadioPlayer adds a radio mode to the queue player, where tracks come from a station in portions
 * fetched from RadioAPI rather than from the user's own list. setStation enters radio mode and
 * loadStationTracks requests a portion. onPromiseUpdate appends the fetched tracks and advances
 * with next(), which clears the queue and requests the next portion once the last track is
 * reached. The mode flag and the station's id and title are saved in SharedPreferences and
 * restored by the constructor. Queue-replacing calls from TracksPlayer leave radio mode first, and
 * mode changes reach listeners through handler posts.
 */
package com.lanrodex.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Track.TrackEndReason;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class RadioPlayer extends TracksPlayer implements PromiseListener<List<Track>> {
	
	public interface OnInRadioModeUpdateListener extends OnUpdateListener {
		void onInRadioModeUpdate(RadioPlayer player, boolean radioModeOn);
	}
	
	private static final String TAG = "RadioPlayer";
	private static final String SP_RADIO = "player_radio";
	private static final String SP_STATION_ID = "station_id";
	private static final String SP_STATION_TITLE = "station_title";
	private SharedPreferences sharedPrefs;
	private boolean inRadioMode;
	private Station station;
	private boolean isLoading;
	/**
	 * Attached to every playlist request after the player itself, so they see the same status
	 * updates; only requests started after registration reach them.
	 */
	private final ArrayList<PromiseListener<List<Track>>> promiseListeners = new ArrayList<>();
	private static RadioPlayer Instance;
	
	/**
	 * The first call builds the instance with its own AudioPlayer; later calls return that
	 * instance and ignore their arguments.
	 */
	public static synchronized RadioPlayer getInstance(final Context context, final SharedPreferences sharedPreferences) {
		if (Instance == null) {
			Instance = new RadioPlayer(context, sharedPreferences, new AudioPlayer(context));
		}
		return Instance;
	}
	
	private RadioPlayer(final Context context, final SharedPreferences sharedPreferences, final AudioPlayer audioPlayer) {
		super(context, sharedPreferences, audioPlayer);
		sharedPrefs = sharedPreferences;
		inRadioMode = sharedPrefs.getBoolean(SP_RADIO, false);
		if (inRadioMode) {
			// The default 0 stands for no saved station, so the station is rebuilt only from a
			// positive id, and only when radio mode was saved as on; its other fields stay null.
			final Integer stationId = sharedPrefs.getInt(SP_STATION_ID, 0);
			if (stationId > 0) {
				final String title = sharedPrefs.getString(SP_STATION_TITLE, null);
				station = new Station(stationId, title, null, null, null, null);
			}
		}
	}
	
	public boolean isInRadioMode() {
		return inRadioMode;
	}
	
	private void setInRadioMode(final boolean inRadioMode) {
		// Leaving radio mode also forgets the station, and id and title are written only when a
		// station remains, so stale saved values are never read back while the flag is false.
		station = inRadioMode ? station : null;
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		this.inRadioMode = inRadioMode;
		editor.putBoolean(SP_RADIO, inRadioMode).apply();
		if (station != null) {
			sharedPrefs.edit().putInt(SP_STATION_ID, station.getId()).apply();
			sharedPrefs.edit().putString(SP_STATION_TITLE, station.getTitle()).apply();
		}
		notifyInRadioModeUpdate();
	}
	
	@Override
	public void setTracksQueue(final List<Track> queue) {
		setInRadioMode(false);
		super.setTracksQueue(queue);
	}
	
	@Override
	public void addTrackToQueue(final Track track, final boolean play) {
		// In radio mode the play flag is ignored: the queue is replaced by this one track and
		// playback starts from it. A track without an id still ends radio mode but leaves the
		// queue as it was.
		if (inRadioMode) {
			setInRadioMode(false);
			if (track != null && track.getId() != null) {
				final ArrayList<Track> queue = new ArrayList<Track>(1);
				queue.add(track);
				super.setTracksQueue(queue);
			}
		} else {
			super.addTrackToQueue(track, play);
		}
	}
	
	@Override
	public void addTracksToQueue(final List<Track> queue, final boolean play) {
		if (inRadioMode) {
			setInRadioMode(false);
			// super.setTracksQueue returns early on an empty list, so radio mode can end with the
			// old radio queue still in place.
			super.setTracksQueue(queue);
		} else {
			super.addTracksToQueue(queue, play);
		}
	}
	
	public Station getStation() {
		return (station == null || !Util.isId(station.getId())) ? null : station;
	}
	
	public String getStationTitle() {
		return (station == null || !Util.isId(station.getId())) ? null : station.getTitle() + " Radio";
	}
	
	public void setStation(final Station station, final boolean shouldPlay) {
		if (station == null || !Util.isId(station.getId())) {
			return;
		}
		// Selecting the current station again fetches nothing; listeners get the unchanged queue
		// and playback optionally resumes.
		if (station.equals(this.station)) {
			notifyQueueUpdate(isPlaying());
			if (shouldPlay) {
				play();
			}
		} else {
			if (lastPlayingTrack != null) {
				lastPlayingTrack.setEndReason(TrackEndReason.ABANDONED);
			}
			// A playing audio ad is not interrupted
			if ((shouldPlay && getCurrentTrack() == null)
					|| (getCurrentTrack() != null && !getCurrentTrack().isAudioAd())) {
				stop();
				playingQueue.clear();
			}
			this.station = station;
			// This also saves the new station's id and title.
			setInRadioMode(true);
			if (shouldPlay) {
				loadStationTracks();
			}
		}
	}
	
	private void loadStationTracks() {
		try {
			// If building the request throws JSONException, it is only logged, no request starts
			// and isLoading keeps its old value.
			final Promise<List<Track>> promise = RadioAPI.getRadioPlaylist(station);
			promise.addListener(this);
			final Iterator<PromiseListener<List<Track>>> it = promiseListeners.iterator();
			while (it.hasNext()) {
				promise.addListener(it.next());
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e.getCause());
		}
	}
	
	@Override
	public void onPromiseUpdate(final Promise<List<Track>> promise) {
		// A response that arrives after radio mode was left is dropped, so it cannot refill a
		// queue the user has since set.
		if (!inRadioMode) return;
		switch (promise.getStatus()) {
			case SUCCESS: {
				final List<Track> model = promise.getModel();
				for (Track track : model) {
					track.setOnRadio(true);
				}
				playingQueue.add(model);
				notifyQueueUpdate(true);
				// A playing audio ad is not cut off; the fetched tracks wait until it ends.
				if (getCurrentTrack() == null || !getCurrentTrack().isAudioAd()) {
					next(TrackEndReason.OTHER);
				}
			}	// falls through to reset the loading flag
			case FAILURE:
				isLoading = false;
				// A request that failed after next() emptied the queue leaves nothing to play: the
				// radio reports it stopped, and play() asks for a portion again.
				if (playingQueue.empty()) {
					notifyStateUpdate(PlayState.STOPPED);
				}
				break;
			case LOADING:
				isLoading = true;
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean play() {
		// With one track queued, or none left by a failed request, and no request in flight, play
		// hands over to next(). That call either moves on or fetches a new portion instead of
		// replaying the track.
		if (!inRadioMode || playingQueue.size() > 1 || isLoading) {
			// Example: with three tracks queued, play() resumes normally; with one, next() runs
			// and either moves on or requests a new portion.
			return super.play();
		} else {
			return next(TrackEndReason.OTHER);
		}
	}
	
	@Override
	public boolean hasNext(final boolean ignoreRepeatOne) {
		// Radio mode always has a next track, because next() fetches more when the queue runs out.
		return inRadioMode || super.hasNext(ignoreRepeatOne);
	}
	
	@Override
	public boolean next(final TrackEndReason endReason) {
		// When skip() returns false, the call ends before any end reason or queue change is
		// recorded.
		if (endReason.isSkip()) {
			if (!skip()) {
				return false;
			}
		}
		if (!inRadioMode) {
			return super.next(endReason);
		}
		// Only the first end reason given to a track is kept.
		if (lastPlayingTrack != null && lastPlayingTrack.getEndReason() == null) {
			lastPlayingTrack.setEndReason(endReason);
		}
		if (playingQueue.lastIndex() == playingQueue.index()) {
			// The last track of the queue is reached, load the next portion of tracks
			notifySkipEnabledUpdate(false);
			playingQueue.clear();
			loadStationTracks();
			return true;
		} else {
			if (endReason.isSkip()) {
				notifyStateUpdate(PlayState.SKIPPING);
			}
			return play(playingQueue.nextIndex());
		}
	}
	
	@Override
	public void addListener(final OnUpdateListener listener) {
		if (listener == null) {
			return;
		}
		super.addListener(listener);
		// A new listener is told the current mode through the handler, after the updates queued by
		// the superclass.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof OnInRadioModeUpdateListener) {
					((OnInRadioModeUpdateListener) listener).onInRadioModeUpdate(RadioPlayer.this, inRadioMode);
				}
			}
		});
	}
	
	void notifyInRadioModeUpdate() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Iterating a copy lets listeners add or remove themselves during the callback.
				final Iterator<OnUpdateListener> it = new ArrayList<OnUpdateListener>(listeners).iterator();
				while (it.hasNext()) {
					final OnUpdateListener listener = it.next();
					if (listener instanceof OnInRadioModeUpdateListener) {
						((OnInRadioModeUpdateListener) listener).onInRadioModeUpdate(RadioPlayer.this, inRadioMode);
					}
				}
			}
		});
	}
	
	public void addPromiseListener(final PromiseListener<List<Track>> listener) {
		if (listener != null) {
			// Null is ignored; a listener added twice is attached twice to each request.
			promiseListeners.add(listener);
		}
	}
	
	public void removePromiseListener(final PromiseListener<List<Track>> listener) {
		if (listener != null) {
			promiseListeners.remove(listener);
		}
	}
	
}
