/*
 * Holds server-sent device and app settings, each read with an optional getter and a fallback so
 * that a missing key never throws. The raw JSON text is kept and returned by toString, so the
 * object can be rebuilt from that string through the String constructor. A null object returns
 * before any read, which leaves Java defaults in place.
 */
package com.lanrodex.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	
	public int maximumOnboardingImpressionCount = 0;
	public int minimumAppVersionCode = 0;
	public boolean enableTestMode = false;
	public boolean deviceAuthorized;
	public String unauthorizedMessage;
	public String unauthorizedAction;
	public String unauthorizedURL;
	public int minimumPlaytimeBeforeSkipAllowed;
	public int minimumGapBetweenSkips;
	public int skipDelayIncrement;
	public int minimumPlaytimeBeforeSkipAllowedRegistered;
	public int minimumGapBetweenSkipsRegistered;
	public int skipDelayIncrementRegistered;
	public boolean playPreviewsForRadioOnlyTracks;
	public boolean restoreLastSessionOnLaunch;
	public int maximumTracksToRestore;
	public boolean adOnBottomBannerEnabled;
	public boolean adOnNowPlayingCardEnabled;
	public int nowPlayingCardAdShowAfterActive, nowPlayingCardAdHideAfterInactive;
	public String bottomBannerAdPreferredAdNetwork;
	public boolean showsEqualizerOnRadioButton;
	public int stationsHomeScreenPreviewCount;
	public boolean autoplayOnRestore;
	public int appRaterDaysUntilPrompt;
	public int appRaterUsesUntilPrompt;
	public int appRaterThumbUpsUntilPrompt;
	public String[] telephonyNetworkOperatorNames;
	public static final boolean DEFAULT_AD_PLAYING_NOW_ENABLED = true;
	public static final int DEFAULT_AD_PLAYING_NOW_SHOW_DELAY = 5000;
	public static final int DEFAULT_AD_PLAYING_NOW_HIDE_DELAY = 2000;
	String json;
	
	public Device(JSONObject object) throws JSONException {
		
		// In that case deviceAuthorized, restoreLastSessionOnLaunch and the ad flags stay false
		// instead of taking the true fallbacks below. maximumTracksToRestore stays 0 instead of
		// 10, and toString returns null.
		if (object == null) return;
		
		json = object.toString();
		
		// A missing key counts as authorized.
		deviceAuthorized = object.optBoolean("deviceAuthorized", true);
		// The null fallback leaves these strings null when the key is absent.
		unauthorizedMessage = object.optString("unauthorizedMessage", null);
		unauthorizedAction = object.optString("unauthorizedAction", null);
		unauthorizedURL = object.optString("unauthorizedURL", null);
		minimumPlaytimeBeforeSkipAllowed = object.optInt("minimumPlaytimeBeforeSkipAllowed", 0);
		minimumGapBetweenSkips = object.optInt("minimumGapBetweenSkips", 0);
		skipDelayIncrement = object.optInt("skipDelayIncrement", 0);
		minimumPlaytimeBeforeSkipAllowedRegistered = object.optInt("minimumPlaytimeBeforeSkipAllowedRegistered", 0);
		minimumGapBetweenSkipsRegistered = object.optInt("minimumGapBetweenSkipsRegistered", 0);
		skipDelayIncrementRegistered = object.optInt("skipDelayIncrementRegistered", 0);
		playPreviewsForRadioOnlyTracks = object.optBoolean("playPreviewsForRadioOnlyTracks", false);
		restoreLastSessionOnLaunch = object.optBoolean("restoreLastSessionOnLaunch", true);
		maximumTracksToRestore = object.optInt("maximumTracksToRestore", 10);
		adOnBottomBannerEnabled = object.optBoolean("adOnBottomBannerEnabled", true);
		adOnNowPlayingCardEnabled = object.optBoolean("adOnNowPlayingCardEnabled", true);
		// Falls back to the public constants 5000 and 2000, which are also visible to other
		// classes.
		nowPlayingCardAdShowAfterActive = object.optInt("nowPlayingCardAdShowAfterActive", DEFAULT_AD_PLAYING_NOW_SHOW_DELAY);
		nowPlayingCardAdHideAfterInactive = object.optInt("nowPlayingCardAdHideAfterInactive", DEFAULT_AD_PLAYING_NOW_HIDE_DELAY);
		// The key read here is spelled differently from the field name, and changing it changes
		// which JSON member is read.
		bottomBannerAdPreferredAdNetwork = object.optString("bottomBannerAdPreferedAdNetwork", "admob");
		showsEqualizerOnRadioButton = object.optBoolean("showsEqualizerOnRadioButton", true);
		stationsHomeScreenPreviewCount = object.optInt("stationsHomeScreenPreviewCount", 10);
		autoplayOnRestore = object.optBoolean("autoplayOnRestore", false);
		appRaterDaysUntilPrompt = object.optInt("appRaterDaysUntilPrompt", 5);
		appRaterUsesUntilPrompt = object.optInt("appRaterUsesUntilPrompt", 5);
		appRaterThumbUpsUntilPrompt = object.optInt("appRaterThumbUpsUntilPrompt", 3);
		maximumOnboardingImpressionCount = object.optInt("maximumOnboardingImpressionCount", 0);
		// Here too the key does not match the field name, and a missing key gives 0.
		minimumAppVersionCode = object.optInt("minimmAndroidAppVersionCode", 0);
		
		String telephonyNetworkOperatorNamesString = object.optString("telephonyNetworkOperatorNames", "");
		// An absent key splits the empty string into a one-element array holding "", so the array
		// is never empty or null after parsing. "a,b" gives two names.
		telephonyNetworkOperatorNames = telephonyNetworkOperatorNamesString.split(",");
		enableTestMode = object.optBoolean("enableTestMode", false);
		
	}
	
	public Device(String string) throws JSONException {
		// Throws JSONException when the text is not a valid JSON object.
		this(new JSONObject(string));
	}
	
	@Override
	public String toString() {
		return json;
	}

}
