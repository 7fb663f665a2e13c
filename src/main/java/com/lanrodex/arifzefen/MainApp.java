/*
 * Application subclass that sets up shared state when the process starts. It initialises Global,
 * creates the API instance with the app version, network type, a persisted device ID and any
 * stored location, then starts and binds the background PlayerService. Static methods reach the
 * single stored instance so other code can get the player through the bound service. Player
 * listeners added before the service connects wait in a list and are attached in
 * onServiceConnected. The instance also receives device-sync results, which update the skip rules,
 * user saves, and playback history, which is written to the database.
 */
package com.lanrodex.arifzefen;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.widget.Toast;

import com.lanrodex.api.API;
import com.lanrodex.api.UserAPI;
import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.TrackDownloadQueue;
import com.lanrodex.arifzefen.service.PlayerService;
import com.lanrodex.arifzefen.service.RegIntentService;
import com.lanrodex.arifzefen.utility.RegionUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.Player;
import com.lanrodex.media.RadioPlayer;
import com.lanrodex.media.control.SkipControl;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class MainApp extends Application implements Player.OnHistoryUpdateListener, PromiseListener<Device>, UserManager.OnSaveListener
{
    private static final String TAG = MainApp.class.getSimpleName();
    private static final String SP_LATITUDE = "device_lat";
    private static final String SP_LONGITUDE = "device_long";
    /**
     * Preference key for a device ID that is generated once and reused on later launches.
     */
    private static final String SP_UUID = "AZUDID";

    /**
     * Set in onCreate; the static helpers that check it return early while it is still null.
     */
    private static MainApp context;
    private PlayerService playerService;
    /**
     * Records that bindService was called. It is separate from playerService, which is only set
     * once the connection arrives.
     */
    private boolean playerServiceIsBound;
    private TrackDownloadQueue queue;
    /**
     * Listeners handed to addPlayerListener while playerService is still null; onServiceConnected
     * attaches them and then empties the list.
     */
    private final List<Player.OnUpdateListener> pendingPlayerListeners = new ArrayList<>();

    static {
        // Enable VectorDrawables
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public MainApp()
    {
        playerServiceIsBound = false;
    }

    @Override
    public void onCreate()
    {
        // Order matters below: Global.init runs before initAPI because initAPI reads
        // Global.getPreferences().
        super.onCreate();

        Log.d(TAG, "onCreate()");

        // Store context
        context = this;

        // Initialize Global
        Global.init(this);

        // Initialize API
        initAPI();

        // Startup the background audio service
        startServiceIfIsNotRunning();

        // Begin syncing artists
        SyncManager.syncArtists();

        // We register for the save callback
        UserManager.setOnSaveListener(this);

        // Start analytics
        Analytics.start(this, "YOUR_ANALYTICS_API_KEY");

        // Initialize Adsmob
        MobileAds.initialize(this, getString(R.string.ad_publisher_id));

        // Enqueue registration service work
        RegIntentService.enqueueWork(this, new Intent(this, RegIntentService.class));

        // Build track download queue
        queue = TrackDownloadQueue.create(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    public TrackDownloadQueue getTrackDownloadQueue() {
        return queue;
    }

    /**
     * Creates the API singleton. Every value it passes is gathered here, and the stored location
     * is applied only after createInstance, because setLastLocation calls API.getInstance().
     */
    private void initAPI()
    {
        // Default version
        String appVersion = "4.1";
        // Fallback values, used only if the package lookup below throws.
        int appVersionCode = 132;

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Get the primary version
            appVersion = pInfo.versionName;

            // Get the build version
            appVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Analytics.logError(TAG, e.getMessage(), e.getCause());
        }

        // Check network, get network class
        boolean isWiFi = false;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // connMgr may be null. isWiFi becomes true only when the active network is WiFi and is
        // connected or connecting. It is read once, at startup.
        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;

        if (networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            isWiFi = true;

        // Get the device UUID from UserDefaults
        String deviceUDID = Global.getPreferences().getString(SP_UUID, UUID.randomUUID().toString());
        // On first launch the random default is returned and then stored. Later launches read the
        // stored value, so the ID stays the same across runs.
        Global.getPreferences().edit().putString(SP_UUID, deviceUDID).apply();

        // Boolean indicating whether or not the current device is a tablet
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        // Start the API
        API.createInstance(null, null, null, appVersion, appVersionCode, "android", deviceName, isTablet, deviceUDID);
        API.getInstance().setNetworkType(isWiFi);

        // Check last stored location
        String latitudeStr = Global.getPreferences().getString(SP_LATITUDE, "");
        String longitudeStr = Global.getPreferences().getString(SP_LONGITUDE, "");

        // Both values must be present. They were saved as strings by setLastLocation, so "9.03"
        // parses back to 9.03.
        if (!latitudeStr.isEmpty() && !longitudeStr.isEmpty())
        {
            Log.i(TAG, "Setting Last Location...");
            Location loc = new Location(TAG);
            loc.setLatitude(Double.parseDouble(latitudeStr));
            loc.setLongitude(Double.parseDouble(longitudeStr));
            setLastLocation(loc);
        }
    }

    /**
     * Requests the device configuration and registers the app instance as listener; the result
     * arrives in onPromiseUpdate.
     */
    public static void syncDevice()
    {
        try
        {
            Log.d(TAG, "Sync Device");

            UserAPI.device().addListener(context);
        }
        catch (JSONException ex)
        {
            Log.e(TAG, ex.getMessage(), ex.getCause());
        }
    }

    public static Context getContext()
    {
        return context;
    }

    //region Notification
    public static void setPlayerNotification(Player.PlayState state, Track track, boolean allowAnimation)
    {
        // Does nothing before the service is bound or after it disconnects.
        if (context == null || context.playerService == null)
            return;

        // We forward to the playerservice
        context.playerService.setPlayerNotification(state, track, allowAnimation);
    }

    public static void showToastShort(String text)
    {
        // Toasts use the application instance as their context.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    public static void showToastLong(String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    //endregion

    public static void setLastLocation(Location loc)
    {
        // A null location is ignored. Otherwise the coordinates are stored for the next launch and
        // passed, with their region, to the API and to analytics.
        if (loc != null)
        {
            // Persist
            Global.getPreferences().edit().putString(SP_LATITUDE, loc.getLatitude() + "").apply();
            Global.getPreferences().edit().putString(SP_LONGITUDE, loc.getLongitude() + "").apply();

            // Set
            API.getInstance().setLocation(RegionUtil.getRegionForLocation(loc).getValue(), loc.getLatitude(), loc.getLongitude());
            Analytics.setLocation(loc.getLatitude(), loc.getLongitude());

            Log.i(TAG, "Last Location Set!");
        }
    }

    @Nullable
    public static RadioPlayer getPlayer()
    {
        // Returns null until onServiceConnected has run, and again after a disconnect.
        if (context == null || context.playerService == null)
            return null;

        return context.playerService.getPlayer();
    }

    public static void addPlayerListener(Player.OnUpdateListener listener)
    {
        if (context == null)
            return;

        // A listener added before the service connects is kept and added on connect.
        if (context.playerService == null) {
            context.pendingPlayerListeners.add(listener);
            return;
        }

        context.playerService.addPlayerListener(listener);
    }

    public static void removePlayerListener(Player.OnUpdateListener listener)
    {
        if (context == null)
            return;

        // The listener is removed from the pending list first, so one that is added and removed
        // before the connection is never attached.
        context.pendingPlayerListeners.remove(listener);
        if (context.playerService == null)
            return;

        context.playerService.removePlayerListener(listener);
    }

    public static void startPlaybackServiceIfNotRunning()
    {
        if (context == null)
            return;

        context.startServiceIfIsNotRunning();
    }

    @Override
    public void onSave(User user)
    {
        // Tells the player whether a user is now present; until the service connects there is no
        // player, so only onServiceConnected sets this.
        RadioPlayer player = getPlayer();

        if (player != null)
            player.setHasUser(user != null);

        // The registration service starts again only when a user was saved, not when the user is
        // cleared.
        if (user != null) {
            startService(new Intent(this, RegIntentService.class));
        }
    }

    /**
     * Receives the history once onServiceConnected has added this instance as a player listener.
     */
    @Override
    public void onHistoryUpdate(Player player, List<Track> tracks)
    {
        // Update History
        Global.getDatabaseManager().setHistory(tracks);
    }

    @Override
    public void onPromiseUpdate(Promise<Device> promise)
    {
        // Only SUCCESS and FAILURE are acted on; other statuses are ignored.
        switch (promise.getStatus())
        {
            case SUCCESS:
            {
                Device device = promise.getModel();

                // Persists the device configuration
                Global.persistDeviceConfiguration(device);

                // We update skipcontroller
                SkipControl sc = SkipControl.getInstance(Global.getPreferences());
                // Each skip rule gets two values, one for anonymous users and one for registered
                // users.
                sc.setMinGapBetweenSkip(device.minimumGapBetweenSkips, device.minimumGapBetweenSkipsRegistered);
                sc.setMinPlayBeforeSkip(device.minimumPlaytimeBeforeSkipAllowed, device.minimumPlaytimeBeforeSkipAllowedRegistered);
                sc.setMinDelayIncrement(device.skipDelayIncrement, device.skipDelayIncrementRegistered);

                Log.d(TAG, "Device sync Complete with: " + device);
                break;
            }
            case FAILURE:
            {
                Exception e = promise.getException();
                Log.e(TAG, e.getMessage(), e.getCause());
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Connection used by startServiceIfIsNotRunning; it publishes the bound service to the static
     * helpers.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            playerService = ((PlayerService.ServiceBinder) iBinder).getService();
            // onSave only reports later changes of the user, and the history is kept from here on.
            playerService.getPlayer().setHasUser(UserManager.getUser() != null);
            playerService.addPlayerListener(MainApp.this);
            for (Player.OnUpdateListener listener : pendingPlayerListeners)
                playerService.addPlayerListener(listener);
            // Cleared so that a later reconnection does not attach these listeners a second time.
            pendingPlayerListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // After a disconnect the static getters return null, and new listeners queue again.
            playerService = null;
        }
    };

    public void startServiceIfIsNotRunning()
    {
        // The check is on the connected service, not on playerServiceIsBound, so it only returns
        // early once the connection has arrived.
        if (playerService != null)
            return;

        try
        {
            // Create service intent
            Intent bindIntent = new Intent(this, PlayerService.class);

            // Start the service
            startService(bindIntent);

            // Start binding to the service
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set only if startService and bindService returned without throwing; any exception
            // leaves the flag false and is swallowed.
            playerServiceIsBound = true;
        }
        catch (Exception ex)
        {
            // Ignored
        }
    }

    /**
     * Unbinds only when a bind was recorded, and resets the flag so that a second call does
     * nothing.
     */
    private void doUnbindPlayerService()
    {
        // if our playerService is bound we unbind it
        if (playerServiceIsBound)
        {
            // Detach our existing connection.
            unbindService(serviceConnection);
            playerServiceIsBound = false;
        }
    }
}
