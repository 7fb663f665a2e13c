/*
 * Parses one ad action from JSON: its display type, a map of interaction kinds to counts, minimum
 * delays in seconds and a priority. toObject writes the same fields back out. The constructor's
 * index argument only feeds the identifier, and compareTo sorts actions by ascending priority.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements Comparable<Action> {
	
	private static final String TYPE = "type";
	private static final String INTERACTION = "interaction";
	private static final String MIN_DELAY = "delay_any";
	private static final String MIN_DELAY_REPEAT = "repeat_delay";
	private static final String PRIORITY = "priority";
	
	/**
	 * Wire keys are ordinals, so reordering or inserting constants changes which JSON key maps to
	 * which kind.
	 */
	public enum InteractionType {
		
		Play, PlayAll, Add, AddAll, Pause, Next, Previous, 
		Shuffle, Repeat, Buy, Like, SurpriseMe, Volume, 
		ShowDrawer, HideDrawer, SaveSong, SavePlaylist, 
		ShareSong, SharePlaylist, ShowNowPlaying, ShowNowPlayingQueue, ClearQueue, 
		Login, Logout, Register, 
		AppEnterForeground, AppEnterBackground, AppBecomeActive,
		SelectTab, SelectFeature, SelectSuperFeature, SelectAlbum, Genre;
		
		public Integer value() {
			return ordinal();
		}
		
		/**
		 * The argument is unboxed for the range check, so a null ordinal throws
		 * NullPointerException, while an out-of-range one gives null.
		 */
		public static InteractionType parse(Integer ordinal) {
			if (ordinal >= 0 && ordinal < values().length)
				return values()[ordinal];
			else
				return null;
		}

	}
	
	public enum Type {
		
		VIDEO(0), INTERSTITIAL(1);
		private Integer value;
		
		private Type(Integer value) {
			this.value = value;
		}
		
		/**
		 * An unknown value throws IllegalArgumentException, which leaves the Action constructor as
		 * that unchecked exception rather than as JSONException.
		 */
		public static Type parse(Integer value) {
			for (Type type : values()) {
				if (type.value.equals(value))
					return type;
			}
			throw new IllegalArgumentException("Value is not of type Type");
		}
		
		public Integer value() {
			return value;
		}
		
		/**
		 * Returns the numeric code, for example "1" for INTERSTITIAL, not the constant name.
		 */
		@Override
		public String toString() {
			return value.toString();
		}

	}
	
	private String identifier;
	
	private Type type;
	
	private HashMap<InteractionType, Integer> interactions = new HashMap<InteractionType, Integer>();
	
	private Integer minDelay;
	
	private Integer minDelayRepeat;
	
	private Integer priority = 0;
	
	/**
	 * The identifier is built only when a type is present and stays null otherwise. With type 0
	 * and i of 3 it becomes "Video-3".
	 */
	public Action(int i, JSONObject object) throws JSONException {
		
		if (Util.has(object, TYPE)) {
			this.type = Type.parse(object.getInt(TYPE));
			String title = "Interstitial";
			switch (this.type) {
			case VIDEO:
				title = "Video";
				break;
			case INTERSTITIAL:
				title = "Interstitial";
				break;
			}
			
			identifier = String.format(Locale.US, "%s-%d", title, i);
			
		}
		
		if (Util.has(object, INTERACTION)) {
			JSONObject interactionObject = object.getJSONObject(INTERACTION);
			for (Iterator<?> it = interactionObject.keys(); it.hasNext();) {
			    // Keys are ordinal strings. A key outside the enum range is skipped, and a
			    // non-numeric key throws NumberFormatException.
			    String key = (String) it.next();
			    InteractionType interaction = InteractionType.parse(Integer.valueOf(key));
			    if (interaction != null)
			        interactions.put(interaction, interactionObject.getInt(key));
			}
		}
		
		// The delays keep the raw seconds from the JSON. Conversion to milliseconds happens only
		// in the getters, so toObject writes seconds back out.
		if (Util.has(object, MIN_DELAY))
			minDelay = object.getInt(MIN_DELAY);
		
		if (Util.has(object, MIN_DELAY_REPEAT))
			minDelayRepeat = object.getInt(MIN_DELAY_REPEAT);
		
		if (Util.has(object, PRIORITY))
			priority = object.getInt(PRIORITY);
		
	}
	
	@Override
	public String toString() {
		return this.toObject().toString();
	}
	
	public Object toObject() {
		JSONObject object = new JSONObject();
		try {
			// A null type is omitted, as org.json's put with a null value removes the key.
			object.put(TYPE, this.type == null ? null : this.type.value());
			JSONObject interactionObject = new JSONObject();
				// Each kind is written under its ordinal as a string, matching the keys the
				// constructor reads.
				for (Map.Entry<InteractionType, Integer> entry : interactions.entrySet()) {
					interactionObject.put(entry.getKey().value().toString(), entry.getValue());
				}
			object.put(INTERACTION, interactionObject);
			// A null delay removes its key in the same way as a null type, so an absent delay
			// stays absent after a round trip.
			object.put(MIN_DELAY, this.minDelay);
			object.put(MIN_DELAY_REPEAT, this.minDelayRepeat);
			object.put(PRIORITY, this.priority);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Lower priority sorts first, and the default priority is 0.
	 */
	@Override
	public int compareTo(Action other) {
		return this.priority - other.priority;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public Type getType() {
		return type;
	}
	
	/**
	 * Returns the live map, so a caller's changes also change what toObject writes.
	 */
	public HashMap<InteractionType, Integer> getInteractions() {
		return interactions;
	}
	
	/**
	 * The stored value is in seconds: 5 gives 5000. A delay that was not given is 0.
	 */
	public Integer getMinDelayMillis() {
		return minDelay == null ? 0 : minDelay * 1000;
	}
	
	public Integer getMinDelayRepeatMillis() {
		return minDelayRepeat == null ? 0 : minDelayRepeat * 1000;
	}
	
	public Integer getPriority() {
		return priority;
	}

}
