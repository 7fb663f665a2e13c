/*
 * Models a titled catalog of playlists that is read from and written to JSON. Catalogs bundles a
 * list of catalogs with a checksum. A single Catalog requires its identifier, title, count and
 * items keys and throws JSONException without them. Catalogs instead logs parse failures and keeps
 * whatever it read, so a bad payload yields a short or empty list rather than an exception.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog {
	
	private static final String CID = "identifier";
	private static final String TITLE = "title";
	private static final String COUNT = "previewCount";
	private static final String ITEMS = "featuredItems";
	
	private Integer catalogId;
	private String title;
	private Integer count;
	private ArrayList<Playlist> playlists;
	
	public Catalog(JSONObject object) throws JSONException {
		
		catalogId = object.getInt(CID);
		title = object.getString(TITLE);
		count = object.getInt(COUNT);
		playlists = new ArrayList<Playlist>();
		JSONArray array = object.getJSONArray(ITEMS);
		for (int i = 0; i < array.length(); i++) {
			playlists.add(new Playlist(array.getJSONObject(i))); }
		
	}
	
	/**
	 * The given list is copied into a new one, and null gives an empty list, so later edits to the
	 * caller's list do not reach this catalog.
	 */
	public Catalog(Integer catalogId, String title, Integer count, List<Playlist> playlists) {
		
		this.catalogId = catalogId;
		this.title = title;
		this.count = count;
		this.playlists = new ArrayList<Playlist>();
		if (playlists != null) this.playlists.addAll(playlists);
		
	}
	
	@Override
	public String toString() {
		return toObject().toString();
	}
	
	public Object toObject() {
		JSONObject object = new JSONObject();
		try {
			object.put(CID, catalogId);
			object.put(TITLE, title);
			object.put(COUNT, count);
			JSONArray array = new JSONArray();
			for (Playlist playlist : playlists) {
				array.put(playlist.toObject()); }
			object.put(ITEMS, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public Integer getId() {
		return catalogId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Integer getCount() {
		return count;
	}
	
	/**
	 * Returns the internal list itself, so additions made through it bypass the checks in
	 * addPlaylist.
	 */
	public List<Playlist> getPlaylists() {
		return playlists;
	}
	
	public void addPlaylist(Playlist playlist) {
		// Skips null playlists, ids that are null or not positive, and duplicates as judged by
		// Playlist's equals.
		if (playlist != null && Util.isId(playlist.getId()) && !playlists.contains(playlist))
			playlists.add(playlist);
	}
	
	public static class Catalogs {
		
		private static final String KEY_PAYLOAD = "payload";
		private static final String KEY_CHECKSUM = "checksum";
		public static final String KEY_PREFERENCE_CATALOGS = "key_preference_catalogs";
		
		public final String checksum;
		public final List<Catalog> catalogs;
		
		/**
		 * Stores the list reference as given, without copying it.
		 */
		public Catalogs(List<Catalog> catalogs, String checksum) {
			this.checksum = checksum;
			this.catalogs = catalogs;
		}
		
		public Catalogs(JSONObject object) {
			
			ArrayList<Catalog> _catalogs = new ArrayList<Catalog>();
			
			try {
				// If one entry fails, the loop stops there: catalogs before it are kept and those
				// after it are lost.
				JSONArray array = object.getJSONArray(KEY_PAYLOAD);
				for (int i = 0; i < array.length(); i++) {
					_catalogs.add(new Catalog(array.getJSONObject(i))); }}
			catch (Exception e) {
				e.printStackTrace(); } 
			
			checksum = object.optString(KEY_CHECKSUM, "");
			catalogs = _catalogs;
			
		}
		
		public Catalogs(String string) {
			
			// Starting from an empty object lets unparseable text still reach the steps below,
			// which gives an empty list and an empty checksum.
			JSONObject object = new JSONObject();
			try {
				object = new JSONObject(string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ArrayList<Catalog> _catalogs = new ArrayList<Catalog>();
			
			try {
				JSONArray array = object.getJSONArray(KEY_PAYLOAD);
				for (int i = 0; i < array.length(); i++) {
					_catalogs.add(new Catalog(array.getJSONObject(i))); }}
			catch (Exception e) {
				e.printStackTrace(); } 
			
			String _checksum = "";
			try {
				_checksum = object.getString(KEY_CHECKSUM);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			catalogs = _catalogs;
			checksum = _checksum;
			
		}
		
		/**
		 * Writes the same payload and checksum keys that both constructors read, so toString
		 * output can be passed back to the String constructor.
		 */
		public JSONObject toJSONObject() {
			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				for (Catalog catalog : catalogs)
					array.put(catalog.toObject());
				object.put(KEY_PAYLOAD, array);
				object.put(KEY_CHECKSUM, checksum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		
		@Override
		public String toString() {
			return toJSONObject().toString();
		}
		
	}

}
