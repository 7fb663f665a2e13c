/*
 * Represents an account built in one of three ways: from a server JSON response, from a signup
 * form, or from raw strings. The constructors differ in strictness. The signup constructor and the
 * setters reject bad values with IllegalArgumentException, the JSON constructor throws
 * JSONException when a required key is missing, and the string constructor fills empty values with
 * defaults. Gender is stored as an enum that parses either its full word or its one-letter code.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	// Private constants
	private static final String UID         = "userId";
	private static final String NAME        = "name";
	private static final String EMAIL       = "email";
	private static final String PASSWORD    = "password";
	private static final String FB_ID       = "facebookId";
	private static final String FB_URL      = "facebookUrl";
	private static final String GENDER      = "gender";
	private static final String BIRTHYEAR   = "yearOfBirth";
	private static final String TOKEN       = "accessToken";
	private static final String OL_TRACK_COUNT = "offlineCount";
	private static final String OL_DOWNLOAD_DURATION = "offlineDuration";
	private static final String UPDATED_AT = "updatedAt";
	private static final String CREATED_AT = "createdAt";
	
	/**
	 * Each constant carries a lowercase word and a one-letter code; toString yields the word.
	 */
	public static enum Gender {
		MALE  ("male", "M"),
		FEMALE("female", "F"),
		UNKNOWN("unknown", "U");

		private String fullValue;
		private String partValue;
		Gender(String aFullValue, String aPartValue) {
			fullValue = aFullValue;
			partValue = aPartValue;
		}

		/**
		 * Compares case-insensitively against both forms, so "F", "female" and "FEMALE" all give
		 * FEMALE; null or anything unmatched gives UNKNOWN.
		 */
		public static Gender parse(String genderStr) {
			for(Gender genEnum : values() ) {
				if (genEnum.fullValue.equalsIgnoreCase(genderStr) || genEnum.partValue.equalsIgnoreCase(genderStr)) {
					return genEnum;
				}
			}
			return UNKNOWN;
		}

		@Override
		public String toString() {
			return fullValue;
		}
	}

	// User's private properties
	private Integer userId;
	private String  accessToken;
	private String  email;
	private String  password;
	private String  name;
	private Gender  gender;
	private Integer birthYear;
	private String  facebookId;
	private String  facebookUrl;
	private Integer olTrackCount;
	private Integer olDownloadDuration;
	private String  updatedAt;
	private String  createdAt;

	// Create user from properties
	public User(Integer uid, String email, String fullName, Gender gender, 
			    String birthYear, String fbId, String fbUrl, String offlineCount, String offlineDuration) {
		// Integer.valueOf throws NumberFormatException unless birthYear is numeric. Null offline
		// values become 0, but a non-numeric one also throws.
		this.userId = uid;
		this.email  = email;
		this.name   = fullName;
		this.gender = gender;
		this.birthYear = Integer.valueOf(birthYear);
		this.facebookId = fbId;
		this.facebookUrl = fbUrl;
		this.olTrackCount = (offlineCount != null) ? Integer.valueOf(offlineCount) : 0;
		this.olDownloadDuration = (offlineDuration != null) ? Integer.valueOf(offlineDuration) : 0;
	}

    /**
     * Create user for signup
     *
     * @param email
     * @param name
     * @param gender
     * @param birthYear
     * @param offlineCount
     * @param offlineDuration
     *  NOTE: does not accept password
     */
	public User(String email, String name, Gender gender, String birthYear,
			    String offlineCount, String offlineDuration) {
		// Each check throws IllegalArgumentException before any field is set, so rejected input
		// yields no object. On success userId is 0, and offline values that Util.isInteger rejects
		// become 0.
		if (!Util.isEmail(email))
			throw new IllegalArgumentException("\"" + email + "\" is not a valid email address");
		if (Util.isEmpty(name))
			throw new IllegalArgumentException("Name is invalid");
		if (gender == null)
			throw new IllegalArgumentException("Gender is invalid");
		if (!Util.isYear(birthYear))
			throw new IllegalArgumentException("\"" + birthYear + "\" is not a valid birth year");
		if(!Util.isEmpty(facebookId) && !Util.isInteger(facebookId)) {
			throw new IllegalArgumentException("\"" + facebookId + "\" is not a valid Facebook id");
		}
		this.userId = 0;
		this.email  = email;
		this.name   = name;
		this.gender = gender;
		this.birthYear = Integer.valueOf(birthYear);
		this.olTrackCount = Util.isInteger(offlineCount) ? Integer.valueOf(offlineCount) : 0;
		this.olDownloadDuration = Util.isInteger(offlineDuration) ? Integer.valueOf(offlineDuration) : 0;
	}

	public User(String email, String name, String gender, String birthYear, String facebookId,
				String facebookUrl, String offlineCount, String offlineDuration) {
		// Lenient variant. Empty email, name and Facebook fields become "", an empty or
		// unrecognised gender becomes UNKNOWN, and a non-integer birth year becomes 0. The two
		// offline values go straight to Integer.valueOf and throw NumberFormatException if null or
		// non-numeric.
		this.userId = 0;
		this.email  = Util.isEmpty(email)?"":email;
		this.name   = Util.isEmpty(name)?"":name;
		this.gender = Util.isEmpty(gender)?Gender.UNKNOWN:Gender.parse(gender);
		this.birthYear = Util.isInteger(birthYear)?Integer.valueOf(birthYear):0;
		this.facebookId = Util.isEmpty(facebookId)?"":facebookId;
		this.facebookUrl = Util.isEmpty(facebookUrl)?"":facebookUrl;
		this.olTrackCount = Integer.valueOf(offlineCount);
		this.olDownloadDuration = Integer.valueOf(offlineDuration);
	}

	// Create user from JSON
	public User(JSONObject userJson) throws JSONException {
		// Keys read with get* are required and throw JSONException when missing: id, token, email,
		// name, offline count and duration, and both timestamps. Password, gender and birth year
		// are optional and fall back to an empty password, UNKNOWN and year 0.
		this.userId     = userJson.getInt(UID);
		this.accessToken = userJson.getString(TOKEN);
		this.email      = userJson.getString(EMAIL);
		this.password   = userJson.optString(PASSWORD);
		this.name       = userJson.getString(NAME);
		this.gender     = Gender.parse(userJson.optString(GENDER));
		this.birthYear  = userJson.optInt(BIRTHYEAR);
		// The Facebook fields stay null unless Util.has reports the key.
		if (Util.has(userJson, FB_ID))
			this.facebookId = userJson.getString(FB_ID);
		if (Util.has(userJson, FB_URL))
			this.facebookUrl = userJson.getString(FB_URL);
		
		this.olTrackCount = userJson.getInt(OL_TRACK_COUNT);
		this.olDownloadDuration = userJson.getInt(OL_DOWNLOAD_DURATION);

		this.updatedAt = userJson.getString(UPDATED_AT);
		this.createdAt = userJson.getString(CREATED_AT);
	}

	public Integer getId() {
		return userId;
	}
	
	public String getToken() {
		return accessToken;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		// Checks with Util.isEmail first, so an invalid address throws and the previous email is
		// kept.
		if (!Util.isEmail(email))
			throw new IllegalArgumentException("\"" + email + "\" is not a valid email address");
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
        if (!Util.isPassword(password))
            throw new IllegalArgumentException("Password is invalid");
		this.password = password;
	}
		
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (Util.isEmpty(name))
			throw new IllegalArgumentException("Name is invalid");
		this.name = name;
	}
	
	public Gender getGender() {
		// Never returns null; a user built with a null gender reports UNKNOWN.
		return gender==null?Gender.UNKNOWN:gender;
	}

	public void setGender(Gender gender) {
		if (gender == null)
			throw new IllegalArgumentException("Gender is invalid");
		this.gender = gender;
	}

	public Integer getBirthYear() {
		return birthYear;
	}

	public void setBirthYear(String birthYear) {
		// Takes the year as text; a value Util.isYear rejects throws and the previous year is
		// kept.
		if (!Util.isYear(birthYear))
			throw new IllegalArgumentException("\"" + birthYear + "\" is not a valid birth year");
		this.birthYear  = Integer.valueOf(birthYear);
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		// Accepts only a value Util.isInteger approves; otherwise it throws and the old id stays.
		if(!Util.isInteger(facebookId)) {
			throw new IllegalArgumentException("\"" + facebookId + "\" is not a valid Facebook id");
		}
		this.facebookId = facebookId;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public Integer getOlTrackCount() {
		return olTrackCount;
	}

	public void setOlTrackCount(String trackCount) {
		// Parses with Integer.valueOf, so null or non-numeric text throws NumberFormatException
		// and the count stays unchanged.
		this.olTrackCount = Integer.valueOf(trackCount);
	}

	public Integer getOlDownloadDuration() {
		return olDownloadDuration;
	}

	public void setOlDownloadDuration(String duration) {
		// Parses the same way as setOlTrackCount and fails the same way.
		this.olDownloadDuration = Integer.valueOf(duration);
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}
}
