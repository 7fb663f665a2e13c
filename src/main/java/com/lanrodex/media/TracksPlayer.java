package com.lanrodex.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Track.TrackEndReason;
import com.lanrodex.media.queue.PlayingQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Queue-based player with shuffle and repeat. Played marks record which tracks shuffle has already
 * used.
 */
public abstract class TracksPlayer extends Player {
	
	public interface OnQueueUpdateListener extends OnUpdateListener {
		void onQueueUpdate(TracksPlayer player, List<Track> list, boolean playNow);
	}
	
	public interface OnModeUpdateListener extends OnUpdateListener {
		void onShuffleUpdate(TracksPlayer player, boolean shuffleOn);
		
		void onRepeatModeUpdate(TracksPlayer player, RepeatMode repeatMode);
	}
	
	public enum RepeatMode {
		OFF, ALL, ONE;
		
		public RepeatMode next() {
			// Cycles OFF, ALL, ONE, then back to OFF.
			return values()[(ordinal() + 1) % values().length];
		}
	}
	
	private final Random random = new Random();
	private boolean isShuffling = false;
	private RepeatMode repeatMode = RepeatMode.ALL;
	
	TracksPlayer(final Context context, final SharedPreferences sharedPreferences, final AudioPlayer audioPlayer) {
		super(context, sharedPreferences, audioPlayer);
	}
	
	public synchronized void setIsShuffling(final boolean shuffling) {
		isShuffling = shuffling;
		notifyShuffleUpdate();
	}
	
	public synchronized void setRepeatMode(final RepeatMode repeatMode) {
		if (repeatMode != null) {
			this.repeatMode = repeatMode;
			notifyRepeatModeUpdate();
		}
	}
	
	public int getCurrentIndex() {
		return playingQueue.index();
	}
	
	public List<Track> getQueue() {
		return playingQueue.list();
	}
	
	public int getQueueSize() {
		return playingQueue.size();
	}
	
	public Track getTrackAtIndex(int index) {
		return playingQueue.get(index);
	}
	
	/**
	 * Clears the played marks of the queue's tracks.
	 */
	public void clearPlayedQueue() {
		playingQueue.clearPlayed();
	}
	
	/**
	 * Cleans up and sets the new queue
	 *
	 * @param track The only track of the new queue
	 */
	public void setTracksQueue(final Track track) {
		if (track == null || !Util.isId(track.getId())) {
			return;
		}
		stop();
		final ArrayList<Track> queue = new ArrayList<Track>();
		queue.add(track);
		playingQueue.set(queue);
		// Unlike the list version, this sets index 0 and announces playNow but does not start
		// playback. It also does not mark the previous track abandoned.
		playingQueue.setIndex(PlayingQueue.INDEX_FIRST);
		notifyQueueUpdate(true);
	}
	
	/**
	 * Cleans up and sets the new queue. Starts playing immediately.
	 * 
	 * @param queue The new queue of tracks to listen to
	 */
	public void setTracksQueue(final List<Track> queue) {
		if (Util.isEmpty(queue)) {
			return;
		}
		if (lastPlayingTrack != null) {
			lastPlayingTrack.setEndReason(TrackEndReason.ABANDONED);
		}
		// Tracks are removed from the caller's list, which then becomes the queue. The list must
		// support Iterator.remove.
		removeUnavailableTracks(queue);
		stop();
		playingQueue.set(queue);
		notifyQueueUpdate(true);
		play(PlayingQueue.INDEX_FIRST);
	}
	
	/**
	 * Adds a track after the already added ones. If the previous queue was empty, starts
	 * playing.
	 *
	 * @param track The track to be added
	 * @param forcePlay Whether the new track should be played immediately
	 */
	public void addTrackToQueue(final Track track, final boolean forcePlay) {
		if (track == null || !Util.isId(track.getId())) {
			return;
		}
		// Playback starts when the queue was empty before this add or when forced. The new track
		// sits at size - 1.
		final boolean play = playingQueue.empty() || forcePlay;
		playingQueue.add(track);
		notifyQueueUpdate(play);
		if (play) {
			play(playingQueue.size() - 1);
		}
	}
	
	/**
	 * Adds a list of tracks after the already added ones. If the previous queue was empty, starts
	 * playing.
	 *
	 * @param queue The list of tracks to be added
	 * @param forcePlay Whether the new tracks should be played immediately
	 */
	public void addTracksToQueue(final List<Track> queue, final boolean forcePlay) {
		if (Util.isEmpty(queue)) {
			return;
		}
		removeUnavailableTracks(queue);
		final boolean play = playingQueue.empty() || forcePlay;
		// pos is read before adding, so it is the first new track's index. For example, with 5
		// queued and 3 added, index 5 plays.
		final int pos = playingQueue.size();
		playingQueue.add(queue);
		notifyQueueUpdate(play);
		if (play) {
			play(pos);
		}
	}
	
	/**
	 * Removes a track from the queue
	 *
	 * @param index The index of the track to be removed
	 */
	public void removeTrackFromQueue(final int index) {
		if (!playingQueue.remove(index)) {
			return;
		}
		notifyQueueUpdate(false);
		if (playingQueue.empty()) {
			stop();
		} else if (index <= playingQueue.index()) {
			playingQueue.setIndex(playingQueue.index() - 1);
			if (index == playingQueue.nextIndex() && !next(TrackEndReason.ABANDONED)) {
				play(PlayingQueue.INDEX_FIRST);
			}
		}
	}
	
	/**
	 * Marks the current track as played.
	 */
	@Override
	public boolean play() {
		if (super.play()) {
			// Only a track that actually started is marked played.
			playingQueue.setPlayed();
			return true;
		}
		return false;
	}
	
	@Override
	protected int getNext() {
		// INDEX_NONE means there is no next track: the queue is empty, or the end is reached with repeat
		// OFF and no shuffle. Repeat ONE wins over shuffle.
		if (playingQueue.empty() || (getCurrentIndex() >= playingQueue.lastIndex() && repeatMode == RepeatMode.OFF && !isShuffling)) {
			return PlayingQueue.INDEX_NONE;
		} else if (repeatMode == RepeatMode.ONE) {
			return getCurrentIndex();
		} else if (isShuffling) {
			return getNextShuffleIndex();
		} else if (repeatMode == RepeatMode.ALL && getCurrentIndex() >= playingQueue.lastIndex()) {
			return PlayingQueue.INDEX_FIRST;
		} else {
			// For example, current 2 of 5 gives 3.
			return (getCurrentIndex() + 1) % playingQueue.size();
		}
	}
	
	@Override
	public boolean hasNext(final boolean ignoreRepeatOne) {
		if (playingQueue.empty() || (getCurrentIndex() >= playingQueue.lastIndex() && repeatMode == RepeatMode.OFF && !isShuffling)) {
			return false;
		} else if (!ignoreRepeatOne && repeatMode == RepeatMode.ONE) {
			return true;
		} else {
			// Check whether any unplayed track is left
			for (int i = 0; i < playingQueue.size(); i++) {
				if (!playingQueue.hasPlayed(i)) {
					return true;
				}
			}
			// Once every track is played, only repeat ALL continues a shuffle, which then clears
			// the marks. Without shuffle, next() moves on to the following track.
			return repeatMode == RepeatMode.ALL || !isShuffling;
		}
	}
	
	@Override
	public boolean next(final TrackEndReason endReason) {
		if (lastPlayingTrack != null && lastPlayingTrack.getEndReason() == null) {
			lastPlayingTrack.setEndReason(endReason);
		}
		if (playingQueue.empty() || (getCurrentIndex() >= playingQueue.lastIndex() && repeatMode == RepeatMode.OFF && !isShuffling)) {
			return false;
		} else if (!endReason.isSkip() && repeatMode == RepeatMode.ONE) {
			play(getCurrentIndex());
			return true;
		} else if (isShuffling) {
			final int next = getNextShuffleIndex();
			if (next == PlayingQueue.INDEX_NONE) {
				// After a skip with nothing left, the UI is reset to stopped with zero buffering
				// and progress.
				if (endReason.isSkip()) {
					notifyStateUpdate(PlayState.STOPPED);
					notifyBufferingUpdate(0, 0);
					notifyProgressUpdate(0, 0);
				}
				return false;
			}
			if (endReason.isSkip()) {
				notifyStateUpdate(PlayState.SKIPPING);
			}
			play(next);
			return true;
		} else if (repeatMode == RepeatMode.ALL && getCurrentIndex() >= playingQueue.lastIndex()) {
			if (endReason.isSkip()) {
				notifyStateUpdate(PlayState.SKIPPING);
			}
			play(PlayingQueue.INDEX_FIRST);
			return true;
		} else {
			if (endReason.isSkip()) {
				notifyStateUpdate(PlayState.SKIPPING);
			}
			play((getCurrentIndex() + 1) % playingQueue.size());
			return true;
		}
	}
	
	private int getNextShuffleIndex() {
		// The start is in [0, size). Callers check for an empty queue first, because nextInt
		// rejects 0.
		final int pos = random.nextInt(playingQueue.size());
		int next;
		// From a random position, search an unplayed track in a direction depending on its parity
		if (pos % 2 == 0) {
			next = lookRight(pos);
			if (next < 0) {
				next = lookLeft(pos);
			}
		} else {
			next = lookLeft(pos);
			if (next < 0) {
				next = lookRight(pos);
			}
		}
		if (next >= 0) {
			return next;
		}
		// When every track is played the marks are cleared. With repeat ALL the search then runs
		// again on the cleared marks; otherwise INDEX_NONE is returned.
		playingQueue.clearPlayed();
		if (repeatMode == RepeatMode.ALL) {
			return getNextShuffleIndex();
		} else {
			return PlayingQueue.INDEX_NONE;
		}
	}
	
	private int lookLeft(int pos) {
		while (pos >= 0) {
			if (!playingQueue.hasPlayed(pos)) {
				return pos;
			}
			pos -= 1;
		}
		return PlayingQueue.INDEX_NONE;
	}
	
	private int lookRight(int pos) {
		while (pos < playingQueue.size()) {
			if (!playingQueue.hasPlayed(pos)) {
				return pos;
			}
			pos += 1;
		}
		return PlayingQueue.INDEX_NONE;
	}
	
	private void removeUnavailableTracks(final List<Track> tracks) {
		final Iterator<Track> it = tracks.iterator();
		while (it.hasNext()) {
			final Track track = it.next();
			// Radio-only or for-sale tracks are dropped unless they are available offline.
			if ((track.isRadioOnly() || track.isForSale()) && !track.isAvailableOffline()) {
				it.remove();
			}
		}
	}
	
	@Override
	public void addListener(final OnUpdateListener listener) {
		if (listener == null) {
			return;
		}
		super.addListener(listener);
		// The new listener gets the current queue (playNow false) and the shuffle and repeat state
		// once.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof OnQueueUpdateListener) {
					((OnQueueUpdateListener) listener).onQueueUpdate(TracksPlayer.this, playingQueue.list(), false);
				}
				if (listener instanceof OnModeUpdateListener) {
					((OnModeUpdateListener) listener).onShuffleUpdate(TracksPlayer.this, isShuffling);
					((OnModeUpdateListener) listener).onRepeatModeUpdate(TracksPlayer.this, repeatMode);
				}
			}
		});
	}
	
	void notifyQueueUpdate(final boolean playNow) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				final Iterator<OnUpdateListener> it = new ArrayList<OnUpdateListener>(listeners).iterator();
				while (it.hasNext()) {
					final OnUpdateListener listener = it.next();
					if (listener instanceof OnQueueUpdateListener) {
						((OnQueueUpdateListener) listener).onQueueUpdate(TracksPlayer.this, playingQueue.list(), playNow);
					}
				}
			}
		});
	}
	
	private void notifyShuffleUpdate() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				final Iterator<OnUpdateListener> it = new ArrayList<OnUpdateListener>(listeners).iterator();
				while (it.hasNext()) {
					final OnUpdateListener listener = it.next();
					if (listener instanceof OnModeUpdateListener) {
						((OnModeUpdateListener) listener).onShuffleUpdate(TracksPlayer.this, isShuffling);
					}
				}
			}
		});
	}
	
	private void notifyRepeatModeUpdate() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				final Iterator<OnUpdateListener> it = new ArrayList<OnUpdateListener>(listeners).iterator();
				while (it.hasNext()) {
					final OnUpdateListener listener = it.next();
					if (listener instanceof OnModeUpdateListener) {
						((OnModeUpdateListener) listener).onRepeatModeUpdate(TracksPlayer.this, repeatMode);
					}
				}
			}
		});
	}
	
}
