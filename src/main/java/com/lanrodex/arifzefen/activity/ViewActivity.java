/*
 * Hosts one content fragment (playlist, catalog, artist, add-to-list or queue) and offers static
 * helpers that open those fragments from any activity. Each helper shows the fragment as a dialog
 * on tablets, or stacks it on the back stack when already inside ViewActivity. Otherwise it starts
 * a new ViewActivity for result, and that activity's onCreate rebuilds the fragment from the
 * intent extras. For as long as the screen is open, an AdManager stands in as the global action
 * listener. Activity results go to IabManager first, and SMS permission results go to
 * SMSPurchaseManager.
 */
package com.lanrodex.arifzefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Action;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.ArtistFragment;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.fragment.CatalogFragment;
import com.lanrodex.arifzefen.fragment.ManageAddFragment;
import com.lanrodex.arifzefen.fragment.PlaylistFragment;
import com.lanrodex.arifzefen.fragment.QueueFragment;
import com.lanrodex.arifzefen.iab.IabManager;
import com.lanrodex.arifzefen.manager.AdManager;
import com.lanrodex.arifzefen.offline.purchase.SMSPurchaseManager;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.ActionManager;
import com.lanrodex.common.manager.UserManager;

import java.util.ArrayList;

public class ViewActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = AppCompatActivity.class.getSimpleName();
    /**
     * Request code used by every start helper when it launches a new ViewActivity.
     */
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_RADIO = 1;

    /**
     * The action listener this screen's AdManager replaced.
     */
    private ActionManager.OnActionEventListener replacedActionListener;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SMS permission request
        if (requestCode == Constant.PERMISSIONS_REQUEST_SEND_SMS) {
            // Only the SMS request code is forwarded; results for any other request code are
            // dropped here.
            SMSPurchaseManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // IabManager gets the first claim. Only results it does not handle reach super, which
        // passes them on to the fragments.
        if (!IabManager.SharedManager().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * The playlist is carried as its toString text under PLAYLIST_JSON. The tablet branch casts
     * the caller to AppCompatActivity, so a tablet caller must be one.
     */
    public static void startPlaylistFragment(Activity activity, Playlist playlist, boolean edit) {
        if (ContextUtil.isTablet(activity)) {
            PlaylistFragment playlistFragment = newPlaylistFragment(playlist.toString(), edit);
            playlistFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
        } else if (activity instanceof ViewActivity) {
            ViewActivity viewActivity = (ViewActivity) activity;
            PlaylistFragment playlistFragment = newPlaylistFragment(playlist.toString(), edit);
            viewActivity.setFragment(playlistFragment, true);
        } else {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_PLAYLIST);
            intent.putExtra(Constant.PLAYLIST_EDIT, edit);
            intent.putExtra(Constant.PLAYLIST_JSON, playlist.toString());
            activity.startActivityForResult(intent, REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);
        }
    }

    /**
     * Same three-way dispatch as startPlaylistFragment, with the catalog's toString text stored
     * under CATALOG_JSON.
     */
    public static void startCatalogFragment(Activity activity, Catalog catalog) {
        if (ContextUtil.isTablet(activity)) {
            CatalogFragment catalogFragment = newCatalogFragment(catalog.toString());
            catalogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
        } else if (activity instanceof ViewActivity) {
            ViewActivity viewActivity = (ViewActivity) activity;
            CatalogFragment catalogFragment = newCatalogFragment(catalog.toString());
            viewActivity.setFragment(catalogFragment, true);
        } else {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_CATALOG);
            intent.putExtra(Constant.CATALOG_JSON, catalog.toString());
            activity.startActivityForResult(intent, REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);
        }
    }

    /**
     * Only the artist id is carried, whether as a fragment argument or an intent extra.
     */
    public static void startArtistFragment(@NonNull Activity activity, @NonNull Artist artist) {
        if (ContextUtil.isTablet(activity)) {
            ArtistFragment artistFragment = newArtistFragment(artist.getId());
            artistFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
        } else if (activity instanceof ViewActivity) {
            ViewActivity viewActivity = (ViewActivity) activity;
            ArtistFragment artistFragment = newArtistFragment(artist.getId());
            viewActivity.setFragment(artistFragment, true);
        } else {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_ARTIST);
            intent.putExtra(Constant.ARTIST_ID, artist.getId());
            activity.startActivityForResult(intent, REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);
        }
    }

    /**
     * With no signed-in user, opens the auth screen with the manage prompt and shows nothing else.
     * Empty track values are left out of the fragment arguments by newManageAddFragment.
     */
    public static void startManageAddFragment(Activity activity, Integer trackId, ArrayList<Integer> trackIds) {
        if (UserManager.getUser() == null) {
            AuthActivity.startAuthActivity(activity, true, R.string.toast_manage);
            return;
        }

        if (ContextUtil.isTablet(activity)) {
            ManageAddFragment manageAddFragment = newManageAddFragment(trackId, trackIds);
            manageAddFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
        } else if (activity instanceof ViewActivity) {
            ViewActivity viewActivity = (ViewActivity) activity;
            ManageAddFragment manageAddFragment = newManageAddFragment(trackId, trackIds);
            viewActivity.setFragment(manageAddFragment, true);
        } else {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_MANAGE_ADD);
            intent.putExtra(Constant.TRACK_ID, trackId);
            intent.putIntegerArrayListExtra(Constant.TRACK_IDS, trackIds);
            activity.startActivityForResult(intent, REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);
        }
    }

    /**
     * The queue fragment takes no arguments, so only the fragment ID goes into the intent.
     */
    public static void startQueueFragment(Activity activity) {
        if (ContextUtil.isTablet(activity)) {
            QueueFragment queueFragment = newQueueFragment();
            queueFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
        } else if (activity instanceof ViewActivity) {
            ViewActivity viewActivity = (ViewActivity) activity;
            QueueFragment queueFragment = newQueueFragment();
            viewActivity.setFragment(queueFragment, true);
        } else {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_QUEUE);
            activity.startActivityForResult(intent, REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!ContextUtil.isTablet(this)) {
            // Phones are locked to portrait before super.onCreate; tablets keep any orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View view = findViewById(android.R.id.content);
            // Adds the system bar height to the bottom padding of the content view.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + ContextUtil.getSystemBarHeight(this));
        }
        // A recreated screen gets its fragment back from the saved state.
        if (getIntent() != null && savedInstanceState == null) {
            Intent intent = getIntent();
            BaseFragment baseFragment = null;
            String fragmentId = intent.getStringExtra(Constant.FRAGMENT_ID);
            // The cases must match the fragment IDs and extra keys written by the start helpers.
            // An unknown ID leaves baseFragment null, and the container stays empty.
            switch (fragmentId) {
                case Constant.FRAGMENT_ID_PLAYLIST:
                    baseFragment = newPlaylistFragment(intent.getStringExtra(Constant.PLAYLIST_JSON),
                            intent.getBooleanExtra(Constant.PLAYLIST_EDIT, false));
                    break;
                case Constant.FRAGMENT_ID_CATALOG:
                    baseFragment = newCatalogFragment(intent.getStringExtra(Constant.CATALOG_JSON));
                    break;
                case Constant.FRAGMENT_ID_ARTIST:
                    baseFragment = newArtistFragment(intent.getIntExtra(Constant.ARTIST_ID, 0));
                    break;
                case Constant.FRAGMENT_ID_MANAGE_ADD:
                    baseFragment = newManageAddFragment(intent.getIntExtra(Constant.TRACK_ID, 0), intent.getIntegerArrayListExtra(Constant.TRACK_IDS));
                    break;
                case Constant.FRAGMENT_ID_QUEUE:
                    baseFragment = newQueueFragment();
                    break;
            }
            if (baseFragment != null) {
                // Added without the back stack, so pressing back while it is the only fragment
                // finishes the activity.
                setFragment(baseFragment, false);
            }
        }
        // AdManager receives the lifecycle actions sent from onStart, onResume and onPause. The
        // listener it replaces is put back when this screen finishes.
        replacedActionListener = Global.getActionManager().getActionListener();
        // The previous listener is read first, so it can be restored once this screen finishes.
        Global.getActionManager().setActionListener(new AdManager(this));
        IabManager.initializeManager(this);
    }

    /**
     * Adds on top of any current fragment rather than replacing it. The slide animations apply
     * only to stacked fragments, and popping one plays slide_out.
     */
    private void setFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (addToBackStack) {
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_hold, R.anim.slide_hold, R.anim.slide_out);
        }
        transaction.add(R.id.view_fragment, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Any view using this activity as its click listener acts as a back press.
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with the slide-out animation.
        overridePendingTransition(R.anim.slide_hold, R.anim.slide_out);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Delivered to whichever listener is installed, which is the AdManager set in onCreate.
        Global.getActionManager().notifyAction(Action.InteractionType.AppBecomeActive);
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.getActionManager().notifyAction(Action.InteractionType.AppEnterForeground);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before the screen underneath resumes, so its own interstitials show there again.
        if (isFinishing()) {
            // Restored only when finishing; a screen that merely goes to the background keeps its
            // AdManager.
            Global.getActionManager().setActionListener(replacedActionListener);
        }
        // Still sent when finishing, after the swap, so it reaches the restored listener.
        Global.getActionManager().notifyAction(Action.InteractionType.AppEnterBackground);
    }

    /**
     * The only public fragment factory; the JSON text and edit flag become its arguments.
     */
    public static PlaylistFragment newPlaylistFragment(String json, boolean edit) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putBoolean(Constant.PLAYLIST_EDIT, edit);
        args.putString(Constant.PLAYLIST_JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    private static CatalogFragment newCatalogFragment(String json) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString(Constant.CATALOG_JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    private static ArtistFragment newArtistFragment(Integer artistId) {
        ArtistFragment fragment = new ArtistFragment();
        Bundle args = new Bundle();
        args.putInt(Constant.ARTIST_ID, artistId);
        fragment.setArguments(args);
        return fragment;
    }

    private static ManageAddFragment newManageAddFragment(Integer trackId, ArrayList<Integer> trackIds) {
        ManageAddFragment fragment = new ManageAddFragment();
        Bundle args = new Bundle();
        // Arguments are added only when Util.isEmpty judges the value non-empty, so the fragment
        // must cope with either key being absent.
        if (!Util.isEmpty(trackId)) args.putInt(Constant.TRACK_ID, trackId);
        if (!Util.isEmpty(trackIds)) args.putIntegerArrayList(Constant.TRACK_IDS, trackIds);
        fragment.setArguments(args);
        return fragment;
    }

    private static QueueFragment newQueueFragment() {
        // The queue fragment gets no arguments bundle at all.
        return new QueueFragment();
    }
}
