/*
 * Holds one song's catalogue data and its playback state on the client. The JSON constructor fills
 * every catalogue field from a server object and uses defaults for missing keys. toJSONObject
 * writes the same keys back, so a track can round-trip through JSON, and clone copies those fields
 * plus the radio and end-reason state. The like-count, offline and download setters fire
 * PropertyMonitorListener callbacks only when the value actually changes. The listener list is
 * guarded by its own lock so it can be touched from several threads, and equals and hashCode rest
 * on the track id alone.
 */
package com.lanrodex.api.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Track {
	private static final String TAG = Track.class.getSimpleName();
	// Private constants
	private static final String SONG_ID_TRACK    = "trackId";
	private static final String SONG_ID_ALBUM   = "albumId";
	private static final String SONG_ID_ARTIST  = "artistId";
	private static final String SONG_ID_STATION = "stationId";
	private static final String SONG_NAME_TRACK = "songName";
	private static final String SONG_NAME_ALBUM = "albumName";
	private static final String SONG_NAME_ARTIST = "artistName";
	private static final String SONG_LIKES      = "likesCount";
	private static final String SONG_DURATION   = "playtime";
	private static final String SONG_RADIO_ONLY = "radioOnly";
	private static final String SONG_ACTIVE     = "isActive";
	private static final String SONG_GPLAY_URL  = "googlePlayUrl";
	private static final String SONG_AUDIO_AD   = "isAudioAd";
	private static final String SONG_CAN_SKIP   = "skipEnabled";
	private static final String SONG_CAN_THUMB  = "thumbingEnabled";
	private static final String SONG_THUMB_STATUS = "thumbStatus";
	private static final String SONG_CAN_OFFLINE = "offlineEnabled";
	private static final String SONG_PRICE_BIRR = "priceBirr";
	private static final String SONG_PRICE_USD  = "priceUSD";
	private static final String SONG_IS_FOR_SALE = "isForSale";
	private static final String SONG_STORE_SKU     = "storeSku";
	private static final String SONG_STORE_SKU_ET  = "storeSkuEt";

	/**
	 * Stored in the id fields when the JSON lacks them, and returned by Tracks.getFirstSongId for
	 * an empty list.
	 */
	public static final int INVALID_ID = -1;

	// Track's private properties
	private Integer      trackId;
	private Integer      albumId;
	private Integer      artistId;
	private Integer      stationId;
	private String       trackName;
	private String       albumName;
	private String       artistName;
	private Integer      likesCount;
	private Integer      duration;
	private Boolean      isRadioOnly;
	private Boolean      isActive;
	private String       gPlayUrl;
	private Boolean		 isAudioAd;
	private Boolean		 canSkip;
	private Boolean      canThumb;
	/**
	 * Parsed from an integer code; an absent or unmatched code becomes UNKNOWN.
	 */
	private ThumbStatus  thumbStatus;
	private Boolean      canOffline;
	private String       priceBirr;
	private String		 priceUSD;
	private Boolean      isForSale;
	private String       storeSku;
	private String 		 storeSkuEt;

	/**
	 * Why playback of a track stopped; statsLabel gives the lowercase string each constant reports
	 * for statistics.
	 */
	public enum TrackEndReason {
		COMPLETED {
			@Override
			public String statsLabel() {
				return "completed";
			}
		}, SKIPPED {
			@Override
			public String statsLabel() {
				return "skipped";
			}
		}, THUMBDOWN {
			@Override
			public String statsLabel() {
				return "thumbdown";
			}
		}, ABANDONED {
			@Override
			public String statsLabel() {
				return "abandoned";
			}
		}, ERRORED {
			@Override
			public String statsLabel() {
				return "errored";
			}
		}, OTHER {
			@Override
			public String statsLabel() {
				return "other";
			}
		};

		/**
		 * A plain skip and a thumb-down both count as skips; COMPLETED, ABANDONED, ERRORED and
		 * OTHER do not.
		 */
		public boolean isSkip() {
			return this == SKIPPED || this == THUMBDOWN;
		}

		public abstract String statsLabel();
	}

	/**
	 * Thumb rating with the integer codes used in JSON: -2 unknown, -1 down, 0 none, 1 up.
	 */
	public enum ThumbStatus {
		UNKNOWN (-2),
		DOWN (-1),
		NONE (0),
		UP (1);
		private Integer value;

		ThumbStatus(Integer val) {
			this.value = val;
		}

		/**
		 * Linear search over the four codes. For example, parse(1) returns UP, while parse(7) or
		 * parse(null) falls through to UNKNOWN because Integer.equals is false for both.
		 */
		public static ThumbStatus parse(Integer val) {
			for (ThumbStatus status : values()) {
				if (status.value.equals(val)) {
					return status;
				}
			}
			return ThumbStatus.UNKNOWN;
		}

		public String nameForAnalytics() {
			switch (this) {
				case UNKNOWN: return "thumb_unknown";
				case DOWN:    return "thumb_down";
				case NONE:    return "thumb_none";
				case UP:      return "thumb_up";
				default:      return "thumb_unknown";
			}
		}

		/**
		 * Returns the numeric code, such as "-1" for DOWN, rather than the constant name, so
		 * string conversion of a status yields its JSON code.
		 */
		@Override
		public String toString() {
			return value.toString();
		}
	}

    /**
     * Called after one of the MonitorableProperty values of a track changes, on the thread that
     * called the setter.
     */
    public interface PropertyMonitorListener {
        public void propertyUpdated(Track track, MonitorableProperty property);
    }
    public enum MonitorableProperty {
        AVAILABLE_OFFLINE,
        DOWNLOADED,
        LIKE_COUNT;
    }

	// Track's manager fields
	private boolean onRadio = false;
	private TrackEndReason endReason = null;
    private boolean isAvailableOffline = false;
    private boolean isDownloaded = false; 
	/**
	 * Also serves as the lock for every add, remove and snapshot, so the list is never copied
	 * while another thread edits it.
	 */
	private List<PropertyMonitorListener> propertyMonitorListeners = new ArrayList<PropertyMonitorListener>();
    
	/**
	 * Minimal constructor also used by clone; every other catalogue field stays null until
	 * assigned.
	 */
	public Track(Integer id, Integer likes) {
		this.trackId = id;
		this.likesCount = likes;
	}
    
    public Track(Integer trackId, Integer albumId, Integer artistId, Integer stationId, String name,
                 String albumName, String artistName, Integer likesCount, Integer duration, Boolean isRadioOnly,
                 Boolean isActive, String gPlayUrl, Boolean isAudioAd, Boolean canSkip, Boolean canThumb,
                 ThumbStatus thumbStatus, Boolean canOffline, String priceBirr,
                 String priceUSD, Boolean isForSale, String storeSku, String storeSkuEt) {
		this.trackId    = trackId;
		this.albumId    = albumId;
		this.artistId   = artistId;
		this.stationId  = stationId;
		this.trackName  = name;
		this.albumName  = albumName;
		this.artistName = artistName;
		this.likesCount = likesCount;
		this.duration   = duration;
		this.isRadioOnly= isRadioOnly;
		this.isActive   = isActive;
		this.gPlayUrl   = gPlayUrl;
		this.isAudioAd  = isAudioAd;
		this.canSkip    = canSkip;
		this.canThumb   = canThumb;
		this.thumbStatus= thumbStatus;
		this.canOffline = canOffline;
		this.priceBirr   = priceBirr;
		this.priceUSD    = priceUSD;
		this.isForSale   = isForSale;
        this.storeSku    = storeSku;
	    this.storeSkuEt  = storeSkuEt;
	}

	/**
	 * Absent ids default to INVALID_ID, absent names and URL to null, and counts to 0. Flags take
	 * the defaults shown, so a track is active, skippable, thumbable and offline-capable unless
	 * the JSON says otherwise. Prices default to "2.99" and "0.99", and SKUs to the empty string.
	 */
	public Track(JSONObject songJson) throws JSONException {
		trackId      = songJson.optInt(SONG_ID_TRACK,   INVALID_ID);
		albumId      = songJson.optInt(SONG_ID_ALBUM,   INVALID_ID);
		artistId     = songJson.optInt(SONG_ID_ARTIST,  INVALID_ID);
		stationId    = songJson.optInt(SONG_ID_STATION, INVALID_ID);
		trackName    = songJson.optString(SONG_NAME_TRACK, null);
		albumName    = songJson.optString(SONG_NAME_ALBUM, null);
		artistName   = songJson.optString(SONG_NAME_ARTIST, null);
		likesCount	 = songJson.optInt(SONG_LIKES, 0);
		duration     = songJson.optInt(SONG_DURATION, 0);
		isRadioOnly  = songJson.optBoolean(SONG_RADIO_ONLY, false);
		isActive     = songJson.optBoolean(SONG_ACTIVE, true);
		gPlayUrl     = songJson.optString(SONG_GPLAY_URL, null);
		isAudioAd    = songJson.optBoolean(SONG_AUDIO_AD, false);
		canSkip      = songJson.optBoolean(SONG_CAN_SKIP, true);
		canThumb     = songJson.optBoolean(SONG_CAN_THUMB, true);
		// The fallback is UNKNOWN's own code, so a missing key parses back to UNKNOWN.
		thumbStatus  = ThumbStatus.parse(songJson.optInt(SONG_THUMB_STATUS, ThumbStatus.UNKNOWN.value));
		canOffline   = songJson.optBoolean(SONG_CAN_OFFLINE, true);
		priceBirr     = songJson.optString(SONG_PRICE_BIRR, "2.99");
		priceUSD      = songJson.optString(SONG_PRICE_USD, "0.99");
		isForSale    = songJson.optBoolean(SONG_IS_FOR_SALE, false);
		storeSku     = songJson.optString(SONG_STORE_SKU, "");
		storeSkuEt   = songJson.optString(SONG_STORE_SKU_ET, "");
		if (getName() != null && getName().toLowerCase().startsWith("kalesh")) {
			Log.d(TAG, "Is track radio-only?: " + isRadioOnly() + ", is track for-sale?" + isForSale());
		}
	}

	/**
	 * Ignores null and duplicates, so a listener registered twice is still called only once per
	 * change.
	 */
	public void addPropertyMonitorListener(PropertyMonitorListener listener) {
		synchronized (propertyMonitorListeners) {
			if (listener != null && !propertyMonitorListeners.contains(listener)) {
				propertyMonitorListeners.add(listener);
			}
		}
		return;
	}

	/**
	 * Returns true only if the listener was in the list; null always gives false.
	 */
	public boolean removePropertyMonitorListener(PropertyMonitorListener listener) {
		boolean success = false;
		synchronized(propertyMonitorListeners) {
			if (listener != null) {
				success = propertyMonitorListeners.remove(listener);
			}
		}
		return success;
	}

	private void notifyPropertyMonitorListeners(MonitorableProperty property) {
		// Make a copy of the listeners, so that the original list cannot be modified while iterating
		List<PropertyMonitorListener> listeners = new ArrayList<PropertyMonitorListener>();
		synchronized (propertyMonitorListeners) {
			listeners.addAll(propertyMonitorListeners);
		}

		// Callbacks run on the snapshot outside the lock, so a listener may add or remove
		// listeners inside propertyUpdated without blocking or disturbing this loop. A listener
		// removed meanwhile may still receive this one call.
		for (PropertyMonitorListener listener : listeners)
			listener.propertyUpdated(this, property);
	}

	/**
	 * Builds a new Track field by field instead of calling Object.clone, so the copy starts with
	 * an empty listener list and with isAvailableOffline and isDownloaded false.
	 */
	@Override
	public Track clone() {
		Track clone = new Track(trackId, likesCount);
		clone.trackId = trackId;
		clone.albumId = albumId;
		clone.artistId = artistId;
		clone.stationId = stationId;
		clone.trackName = trackName;
		clone.albumName = albumName;
		clone.artistName = artistName;
		clone.likesCount = likesCount;
		clone.duration = duration;
		clone.isRadioOnly = isRadioOnly;
		clone.isActive = isActive;
		clone.gPlayUrl = gPlayUrl;
		clone.isAudioAd = isAudioAd;
		clone.canSkip = canSkip;
		clone.canThumb = canThumb;
		clone.thumbStatus = thumbStatus;
		clone.canOffline = canOffline;
		clone.priceBirr = priceBirr;
		clone.priceUSD = priceUSD;
		clone.isForSale = isForSale;
		clone.storeSku = storeSku;
		clone.storeSkuEt = storeSkuEt;
		clone.endReason = endReason;
		clone.onRadio = onRadio;
		return clone;
	}

	/**
	 * Two tracks are equal when they are the same object or share the same trackId, including both
	 * ids being null. Names and other fields are ignored, so a clone equals its source.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Track))
			return false;
		else if (super.equals(o))
			return true;
		else {
			Integer otherId = ((Track)o).trackId;
			return otherId == null ? this.trackId == null : otherId.equals(this.trackId);
		}
	}

	/**
	 * Hashes only trackId so it agrees with equals; a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return trackId == null ? 0 : trackId.hashCode();
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	
	/**
	 * Writes every catalogue field under the keys the JSON constructor reads, leaving out playback
	 * state and listeners. A JSONException from put is printed, and the object built so far is
	 * returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject songJson = new JSONObject();
		try {
			songJson.put(SONG_ID_TRACK, trackId);
			songJson.put(SONG_ID_ALBUM, albumId);
			songJson.put(SONG_ID_ARTIST, artistId);
			songJson.put(SONG_ID_STATION, stationId);
			songJson.put(SONG_NAME_TRACK, trackName);
			songJson.put(SONG_NAME_ALBUM, albumName);
			songJson.put(SONG_NAME_ARTIST, artistName);
			songJson.put(SONG_LIKES, likesCount);
			songJson.put(SONG_DURATION, duration);
			songJson.put(SONG_RADIO_ONLY, isRadioOnly);
			songJson.put(SONG_ACTIVE, isActive);
			songJson.put(SONG_GPLAY_URL, gPlayUrl);
			songJson.put(SONG_AUDIO_AD, isAudioAd);
			songJson.put(SONG_CAN_SKIP, canSkip);
			songJson.put(SONG_CAN_THUMB, canThumb);
			songJson.put(SONG_THUMB_STATUS, thumbStatus);
			songJson.put(SONG_CAN_OFFLINE, canOffline);
			songJson.put(SONG_PRICE_BIRR, priceBirr);
			songJson.put(SONG_PRICE_USD, priceUSD);
			songJson.put(SONG_IS_FOR_SALE, isForSale);
			songJson.put(SONG_STORE_SKU, storeSku);
			songJson.put(SONG_STORE_SKU_ET, storeSkuEt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return songJson;
	}

	
	public Integer getId() {
		return trackId;
	}

	public Integer getArtistId() {
		return artistId;
	}
	
	public Integer getAlbumId() {
		return albumId;
	}
	
	public Integer getStationId() {
		return stationId;
	}
	
	public String getName() {
		return trackName;
	}
	
	public String getAlbumName() {
		return albumName;
	}
	
	public String getArtistName() {
		return artistName;
	}

	public Integer getLikesCount() {
		return likesCount;
	}

	/**
	 * Notifies LIKE_COUNT listeners only when the new count differs from the stored one, so
	 * setting 10 twice in a row fires once.
	 */
	public void setLikesCount(int val) {
		if (likesCount != val) {
			likesCount = val;
			notifyPropertyMonitorListeners(MonitorableProperty.LIKE_COUNT);
		}
	}

	public Integer getDuration() {
		return duration;
	}
	
	public Boolean isRadioOnly() {
		return isRadioOnly;
	}

	public Boolean isActive() {
		return isActive;
	}

	public String getGPlayUrl() {
		return gPlayUrl;
	}

	public Boolean isAudioAd() {
		return isAudioAd;
	}

	public Boolean canSkip() {
		return canSkip;
	}
    
    public Boolean canThumb() {
        return canThumb;
    }

	public ThumbStatus getThumbStatus() {
		return thumbStatus;
	}

    public Boolean canOffline() {
        return canOffline;
    }

	public String getPriceBirr() {
		return priceBirr;
	}

	// Price provided in USD
	public String getPriceUSD() {
		return priceUSD;
	}

	public Boolean isForSale() {
		return isForSale;
	}

	// Default Store SKU
	public String getStoreSKU() {
		return storeSku;
	}

	public String getStoreSKUForET() {
		return storeSkuEt;
	}


    public boolean isOnRadio() {
        return onRadio;
    }

    public void setOnRadio(boolean onRadio) {
        this.onRadio = onRadio;
    }

	public boolean isAvailableOffline() {
		return isAvailableOffline;
	}
	
	/**
	 * Uses the same change-only notification as setLikesCount, with AVAILABLE_OFFLINE.
	 */
	public void setAvailableOffline(boolean available) {
		if (isAvailableOffline != available) {
			isAvailableOffline = available;
			notifyPropertyMonitorListeners(MonitorableProperty.AVAILABLE_OFFLINE);
		}
	}
	
	public boolean isDownloaded() {
		return isDownloaded;
	}
	
	/**
	 * Uses the same change-only notification, with DOWNLOADED.
	 */
	public void setDownloaded(boolean downloaded) {
		if (isDownloaded != downloaded) {
			isDownloaded = downloaded;
			notifyPropertyMonitorListeners(MonitorableProperty.DOWNLOADED);
		}
	}
    
	public TrackEndReason getEndReason() {
		return endReason;
	}

	/**
	 * Not validated; passing null clears the reason.
	 */
	public void setEndReason(TrackEndReason endReason) {
		this.endReason = endReason;
	}
}
