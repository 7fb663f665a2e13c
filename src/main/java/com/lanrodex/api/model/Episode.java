/*
 * Extends Flick with a parent id and a duration in minutes. The duration is parsed from text of
 * the form "H hour M mins" through Util.parseDuration, and both values are added to the object
 * that Flick's toObject builds.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode extends Flick {

	private static final String PARENT_ID = "parentId";
	private static final String DURATION = "duration";
	
	private Integer parentId, duration;
	
    public Episode(JSONObject object) throws JSONException {
		
    	super(object);
    	
    	if (object.has(PARENT_ID))
        	parentId = object.getInt(PARENT_ID);
        
    	// The duration key is required: getString throws JSONException when it is missing, and
    	// text that does not match gives 0.
    	duration = Util.parseDuration(object.getString(DURATION));
		
	}
    
    @Override
	public String toString() {
		return toObject().toString();
	}
	
	@Override
	public Object toObject() {
		JSONObject object = (JSONObject) super.toObject();
		try {
			object.put(PARENT_ID, parentId);
			object.put(DURATION, duration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public Integer getParentId() {
		return parentId;
	}
	
	public Integer getDuration() {
		return duration;
	}
	
}
