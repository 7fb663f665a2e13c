/*
 * Holds the configuration that every request builder reads: endpoint URLs built once from version
 * strings and base hosts, device and app identity, and changeable session state such as region,
 * location, network type, user id, API key and client id. createInstance replaces the single
 * static instance, and getInstance returns whatever was last created, or null before the first
 * call, so createInstance must run before any request is built. getCommonParams turns the current
 * state into the JSON object that BaseAPI merges each call's parameters into.
 */
package com.lanrodex.api;

import android.os.Build;

import com.lanrodex.api.model.Track;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foundation class for working with all of our endpoints.
 * <br/>
 * In order to work with our endpoints, this class has to be created with
 * {@link #createInstance(String, String, String, String, int, String, String, boolean, String)}.
 */
public class API {

    /**
     * The shared instance read by getInstance; it stays null until createInstance runs, and each
     * later createInstance call replaces it.
     */
    private static API Instance = null;

    private String deviceType = "android";
    /**
     * Taken from the running Android release when the object is built; nothing changes it
     * afterwards, and getCommonParams sends it under two keys.
     */
    private String deviceVersion = Build.VERSION.RELEASE;
    private String deviceModel;
    private String deviceUUID;

    private String appVersionName;
    private int appVersionCode;

    /**
     * Region, location and network type start at zero or null and change only through setLocation
     * and setNetworkType. They are read again on each getCommonParams or getTrackEndpoint call, so
     * later changes reach later requests.
     */
    private int region = 0;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String networkType;
    private String deviceClass;

    /**
     * These Integer fields start at 0. Both getUserId and getCommonParams unbox them, so a null
     * passed to a setter surfaces there.
     */
    private Integer userId = 0;
    private Integer apiKey = 0;
    private String clientId = "";

    private String baseMusicUrl = "https://www.arifzefen.com";
    private String baseMovieUrl = "https://www.ariflix.com";
    /**
     * The constructor fixes these endpoint strings. The sync, image and track ones already carry a
     * first query parameter, so the getters add further ones with an ampersand.
     */
    private String endpointMusic;
    private String endpointMovie;
    private String endpointSync;
    private String endpointImage;
    private String endpointTrack;
    private String endpointArtist;

    public static API getInstance() {
        return Instance;
    }

    /**
     * Builds a new API and stores it as the shared instance, replacing any earlier one.
     */
    public static API createInstance(String verMusic, String verMovie, String verSync,
                                     String appVersionName, int appVersionCode, String deviceType, String deviceModel, boolean isTablet,
                                     String deviceUUID) {
        Instance = new API(verMusic, verMovie, verSync, appVersionName, appVersionCode,
                deviceType, deviceModel, isTablet, deviceUUID);
        return Instance;
    }

    private API(String verMusic, String verMovie, String verSync,
                String appVersionName, int appVersionCode, String deviceType, String deviceModel, boolean isTablet,
                String deviceUUID) {
        // Version arguments that Util.isEmpty reports as empty fall back to fixed defaults; for
        // example, an empty verMusic gives a music path of /api/4.1/srpc.php.
        if (Util.isEmpty(verMusic))
            verMusic = "4.1";
        if (Util.isEmpty(verMovie))
            verMovie = "4.0";
        if (Util.isEmpty(verSync))
            verSync = "v4";

        // The system properties music.host and movie.host point the app at other hosts (a
        // stand-in server on this machine); without them the hosts above stay.
        this.baseMusicUrl = System.getProperty("music.host", this.baseMusicUrl);
        this.baseMovieUrl = System.getProperty("movie.host", this.baseMovieUrl);

        this.endpointMusic = this.baseMusicUrl + "/api/" + verMusic + "/srpc.php";
        this.endpointMovie = this.baseMovieUrl + "/api/" + verMovie + "/rpc.php";
        this.endpointSync = this.baseMusicUrl + "/sync/" + verSync + "/sync.php";
        this.endpointImage = this.baseMusicUrl + "/json/albumArt.php";
        this.endpointTrack = this.baseMusicUrl + "/json/v4/getSongRadio.php";
        // This is a format pattern: %s takes the image type and %d the artist id, both filled in
        // by getImageArtistEndpoint.
        this.endpointArtist = this.baseMusicUrl + "/json/imgs/artist_%s_%d.png";

        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;

        // An empty deviceType falls back to android, the same value the field starts with.
        this.deviceType = Util.isEmpty(deviceType) ? "android" : deviceType;
        this.deviceModel = deviceModel;
        this.deviceClass = isTablet ? "tablet" : "smartphone";
        this.deviceUUID = deviceUUID;

        // The sync query is fixed here. Its os_type is always 0, whereas the os_type in
        // getCommonParams carries deviceType; app version and UUID are URL-encoded before being
        // appended.
        this.endpointSync += "?os_type=0"
                + "&app_version=" + Util.encodeUrl(appVersionName)
                + "&uuid=" + Util.encodeUrl(deviceUUID);
        this.endpointImage += "?deviceId=" + Util.encodeUrl(deviceUUID);
        this.endpointTrack += "?udid=" + Util.encodeUrl(deviceUUID);
    }

    public String getBaseMusicUrl() {
        return this.baseMusicUrl;
    }

    public String getBaseMovieUrl() {
        return this.baseMovieUrl;
    }

    public String getMusicEndpoint() {
        return this.endpointMusic;
    }

    public String getMovieEndpoint() {
        return this.endpointMovie;
    }

    public String getSyncEndpoint() {
        return this.endpointSync;
    }

    /**
     * Appends type, albumId and artistId after the existing deviceId query. The type prints
     * through ImageType.toString, so COVER becomes cover, and a null id is written as the text
     * null.
     */
    public String getImageEndpoint(ImageType type, Integer albumId, Integer artistId) {
        return this.endpointImage + "&type=" + type + "&albumId=" + albumId + "&artistId=" + artistId;
    }

    /**
     * Fills the artist pattern under Locale.US so the id is formatted with plain digits whatever
     * the device locale; COVER and 12 give a path ending in artist_cover_12.png.
     */
    public String getImageArtistEndpoint(ImageType type, Integer artistId) {
        return String.format(Locale.US, this.endpointArtist, type.toString(), artistId);
    }

    /**
     * Reads region and networkType at call time, so the URL reflects the latest setLocation and
     * setNetworkType calls. Until setNetworkType runs, the network_type value is the text null.
     */
    public String getTrackEndpoint(Track track) {
        return this.endpointTrack + "&song_id=" + track.getId()
                + "&radio_only=" + track.isRadioOnly() + "&region=" + this.region
                + "&network_type=" + this.networkType;
    }

    public String getTrackOfflineEndpoint(Track track) {
        return getTrackEndpoint(track) + "&is_offline=1";
    }

    public String getTrackOfflineFilename(Track track, Integer resolution) {
        return getTrackOfflineFilename(track.getId(), resolution);
    }

    /**
     * Puts the resolution before the id; resolution 720 and track 42 give /track_720_42.
     */
    public String getTrackOfflineFilename(Integer trackId, Integer resolution) {
        return "/track_" + resolution + "_" + trackId;
    }

    public String getDeviceVersion() {
        return this.deviceVersion;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceUUID() {
        return this.deviceUUID;
    }

    public String getAppVersion() {
        return this.appVersionName;
    }

    public int getAppVersionCode() {
        return this.appVersionCode;
    }

    public int getRegion() {
        return this.region;
    }

    /**
     * Region goes into both track URLs and the common params, while latitude and longitude go only
     * into the common params.
     */
    public void setLocation(int region, double latitude, double longitude) {
        this.region = region;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    /**
     * Stores one of two fixed strings, wifi or cell, which both getTrackEndpoint and
     * getCommonParams send.
     */
    public void setNetworkType(boolean isWiFi) {
        this.networkType = isWiFi ? "wifi" : "cell";
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setAPIKey(Integer apiKey) {
        this.apiKey = apiKey;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Builds a new JSONObject on every call, so sendRequest can add its own keys without touching
     * shared state. Numeric session values are sent as strings, but app_version_code stays an int.
     * The uuid and device_id keys both carry the device UUID, and os_version and device_os both
     * carry the release string.
     */
    public JSONObject getCommonParams() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os_type", this.deviceType);
        json.put("os_version", this.deviceVersion);
        json.put("device_model", this.deviceModel);
        json.put("device_class", this.deviceClass);
        json.put("uuid", this.deviceUUID);
        json.put("app_version", this.appVersionName);
        json.put("app_version_code", this.appVersionCode);
        json.put("network_type", this.networkType);

        json.put("region", Integer.toString(this.region));
        json.put("latitude", Double.toString(this.latitude));
        json.put("longitude", Double.toString(this.longitude));

        json.put("user_id", Integer.toString(this.userId));
        json.put("api_key", Integer.toString(this.apiKey));
        json.put("client_id", this.clientId);
        json.put("device_id", this.deviceUUID);
        json.put("device_os", this.deviceVersion);
        json.put("service", "ArifZefen");

        return json;
    }

    public enum ImageType {
        ICON("icon"), COVER("cover");

        private String value;

        ImageType(String value) {
            this.value = value;
        }

        /**
         * Matches the wire value without regard to case, so cover or COVER both give COVER. Any
         * other input, null included, throws IllegalArgumentException.
         */
        public static ImageType parse(String value) {
            for (ImageType format : ImageType.values()) {
                if (format.value.equalsIgnoreCase(value)) {
                    return format;
                }
            }
            throw new IllegalArgumentException();
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

}
