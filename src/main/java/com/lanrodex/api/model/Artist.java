/*
 * Builds an artist from JSON in which every field is optional, so a missing or null key leaves
 * that field null. The name is normalized into title case along the way. The second constructor
 * takes all values directly and is the only place tracksCount is set.
 */
package com.lanrodex.api.model;

import android.text.TextUtils;

import com.lanrodex.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Artist {
	
	private static final String AID = "artistId";
	private static final String NAME = "artistName";
	private static final String BIO = "biography";
	private static final String URL_PAGE = "artistUrl";
	private static final String URL_EVENT = "eventUrl";
	private static final String IS_ACTIVE = "isActive";
	private static final String HAS_IMAGE = "hasAlbumArt";
	
	private Integer artistId, tracksCount;
	private String name, biography, pageUrl, eventUrl;
	/**
	 * These stay null when the JSON lacks the flag, so callers that unbox them must check for
	 * null.
	 */
	private Boolean isActive, hasImage;
	
	public Artist(JSONObject object) throws JSONException {
		
		if (Util.has(object, AID))
			artistId = object.getInt(AID);
		
		if (Util.has(object, NAME)) {
			name = object.getString(NAME).trim();
			// capitalize the first letter of every word
			String[] tokens = name.split("\\s+");
			for (int i = 0; i < tokens.length; i++) {
				char[] nameBuffer = tokens[i].toCharArray();
				if (nameBuffer.length > 0) {
					nameBuffer[0] = Character.toUpperCase(nameBuffer[0]);
					tokens[i] = new String(nameBuffer); }}
			name = TextUtils.join(" ", tokens); }
		
		if (Util.has(object, BIO))
			biography = object.getString(BIO);
		
		if (Util.has(object, URL_PAGE))
			pageUrl = object.getString(URL_PAGE);
		
		if (Util.has(object, URL_EVENT))
			eventUrl = object.getString(URL_EVENT);
		
		// Only the integer 1 means true, and any other number is false. A non-numeric value makes
		// getInt throw JSONException.
		if (Util.has(object, IS_ACTIVE))
			isActive = object.getInt(IS_ACTIVE) == 1 ? true : false;
		
		if (Util.has(object, HAS_IMAGE))
			hasImage = object.getInt(HAS_IMAGE) == 1 ? true : false;
		
	}
	
	public Artist(Integer artistId, String name, String biography, String pageUrl, 
			String eventUrl, Boolean hasImage, Boolean isActive, Integer tracksCount) {
		
		this.artistId = artistId;
		this.name = name;
		this.biography = biography;
		this.pageUrl = pageUrl;
		this.eventUrl = eventUrl;
		this.hasImage = hasImage;
		this.isActive = isActive;
		this.tracksCount = tracksCount;
	}
	
	public Integer getId() {
		return artistId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getBiography() {
		return biography;
	}
	
	public String getPageUrl() {
		return pageUrl;
	}
	
	public String getEventUrl() {
		return eventUrl;
	}
	
	public Boolean isActive() {
		return isActive;
	}
	
	public Boolean hasImage() {
		return hasImage;
	}
	
	public Integer tracksCount() {
		return tracksCount;
	}

}
