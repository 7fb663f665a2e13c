/*
 * Hosts the app's main screen: a toolbar with a title and search view, an optional side drawer, a
 * fragment container and a player layout. onCreate wires these views, an ad action listener, a
 * Google API client for location and in-app billing. The lifecycle callbacks run syncs, report
 * foreground and background actions and pause or resume the ad view. Navigation goes through
 * setFragment, which rebuilds the back stack and sets the title, search bar and toolbar offset for
 * the new page; onBackPressed sets them again after a pop. A ViewActivity result is held in
 * setToRadio until onPostResume applies it.
 */
package com.lanrodex.arifzefen.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.model.Action;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.iab.IabManager;
import com.lanrodex.arifzefen.manager.AdManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.purchase.SMSPurchaseManager;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.IntentUtil;
import com.lanrodex.arifzefen.view.PlayerLayout;
import com.lanrodex.arifzefen.view.SearchLayout;
import com.lanrodex.arifzefen.view.SidebarLayout;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity
    implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {

  private static final String TAG = MainActivity.class.getSimpleName();
  private SearchLayout actionBarSearchView;
  private TextView actionBarTitleText;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private GoogleApiClient googleApiClient;
  private View mainFragment;
  private PlayerLayout playerLayout;
  private SidebarLayout sidebarLayout;
  private Toolbar toolbar;
  /**
   * Set in onActivityResult and cleared in onPostResume, so the radio switch happens once the
   * activity has resumed and its views can be changed.
   */
  private boolean setToRadio;
  /**
   * Public and static, so other code reads the app's files directory here; it is null until the
   * first onCreate and is set again on every creation.
   */
  public static File BASE_DIR;

  public PlayerLayout getPlayerLayout() {
    return this.playerLayout;
  }

  public SidebarLayout getSidebarLayout() {
    return this.sidebarLayout;
  }

  public SearchLayout getSearchView() {
    return this.actionBarSearchView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    /*
     * Set Default Orientation to portrait, if isn't tablet
     */
    if (!ContextUtil.isTablet(this)) {
      // Tablets keep whatever orientation the system gives them; other devices are locked to
      // portrait before any layout is inflated.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /*
     * Default Theme
     */
    setTheme(R.style.Theme_App);
    // setTheme runs before super.onCreate and setContentView so that the inflated views pick up
    // this theme.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    // Must follow setContentView, because it looks up main_layout in the inflated hierarchy.
    fitsSystemWindows();
    // Fills sidebarLayout, toolbar and the drawer fields; later lifecycle methods such as onResume
    // and onBackPressed use them without null checks on the sidebar.
    setupDrawerAndToolbar();

    this.playerLayout = this.findViewById(R.id.player_layout);
    // Hardware volume keys on this screen change the music stream rather than the ringer.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The AdManager is told about the app's actions, including the foreground and background
    // events sent from onResume and onPause.
    Global.getActionManager().setActionListener(new AdManager(this));

    // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends failures
    // to onConnectionFailed, which closes the activity; onConnected reads the last known location.
    this.googleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addConnectionCallbacks(this)
        .addApi(LocationServices.API)
        .build();

    //Maybe there are better places to check this...
    if ((UserManager.getUser() != null)) {
      // Location services are checked and requested only when a user is signed in.
      ContextUtil.checkAndRequestLocationServices(this);
    }

    if (getIntent() != null) {
      IntentUtil.handleIntent(this, getIntent());
    }

    // The files directory of the application context is kept for the app's lifetime, not the cache
    // directory that onDestroy clears.
    BASE_DIR = this.getApplicationContext().getFilesDir();
    Log.i(TAG, "BASE DIR: " + BASE_DIR.getAbsolutePath());

    // Must run before onActivityResult, which calls IabManager.SharedManager() and hands it
    // results first.
    IabManager.initializeManager(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Closes any activity this one started with AuthActivity.REQUEST_CODE before the new intent
    // is handled.
    this.finishActivity(AuthActivity.REQUEST_CODE);
    // The drawer is closed first so the screen opened for the new intent is not hidden behind it.
    if (this.hasDrawer() && this.drawerLayout.isDrawerOpen(this.sidebarLayout)) {
      this.drawerLayout.closeDrawer(this.sidebarLayout);
    }
    IntentUtil.handleIntent(this, intent);
  }

  @Override
  protected void onDestroy() {
    // Temporary audio files are cleared from the cache each time this activity is destroyed.
    deleteCacheDirectory();
    if (IabManager.SharedManager() != null) {
      IabManager.SharedManager().onDestroy();
    }
    super.onDestroy();
  }

  // On KitKat and above, offset the main layout by the status bar and
  // system bar heights.
  private void fitsSystemWindows() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View mainLayout = findViewById(R.id.main_layout);
      ViewGroup.MarginLayoutParams lp =
          (ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
      // The insets are added to the margins set in the layout; a top margin of 0 with a 24px
      // status bar becomes 24px. The method is called once from onCreate, so the offset is not
      // added twice.
      lp.setMargins(lp.leftMargin, lp.topMargin + ContextUtil.getStatusBarHeight(this), lp.rightMargin,
          lp.bottomMargin + ContextUtil.getSystemBarHeight(this));
      mainLayout.setLayoutParams(lp);
    }
  }

  private void setupDrawerAndToolbar() {
    // mainFragment is the container whose top margin showToolbar changes.
    this.mainFragment = this.findViewById(R.id.main_fragment);

    this.toolbar = this.findViewById(R.id.toolbar);
    setSupportActionBar(this.toolbar);
    this.actionBarTitleText = toolbar.findViewById(R.id.toolbar_title);
    this.actionBarSearchView = toolbar.findViewById(R.id.toolbar_search);
    this.actionBarSearchView.setActivity(this);

    this.sidebarLayout = this.findViewById(R.id.main_sidebar);
    this.sidebarLayout.setActivity(this);
    // The sidebar starts on its home entry.
    this.sidebarLayout.setToHome();

    // findViewById returns null when the inflated layout has no main_drawer, so every drawer call
    // is guarded by hasDrawer.
    this.drawerLayout = this.findViewById(R.id.main_drawer);
    if (hasDrawer()) {
      this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
      this.drawerLayout.addDrawerListener(this.drawerToggle);
      // Only the opened event is used: each time the drawer fully opens, a home_screen_action
      // event with action drawer_button is logged.
      this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
          // log open event
          HashMap<String, String> params = Analytics.getParams();
          params.put("action", "drawer_button");
          Analytics.logEvent("home_screen_action", params);
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int status) {

        }
      });

      // The sidebar gets the drawer so it can control it.
      this.sidebarLayout.setDrawer(this.drawerLayout);
    }
  }

  private boolean hasDrawer() {
    return (this.drawerLayout != null);
  }

  /**
   * Replaces, rather than adds to, the bottom margin of main_layout's first child: the mini player
   * peek height when isTimedMetadata is true, otherwise the ad view height.
   */
  public void adjustPeekHeight(boolean isTimedMetadata) {
    ViewGroup originalView = this.findViewById(R.id.main_layout);
    View coordinatorLayout = originalView.getChildAt(0);
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, ContextUtil.getDimen(this, (isTimedMetadata) ? R.dimen.player_mini_peek : R.dimen.ad_view_height));
    coordinatorLayout.setLayoutParams(lp);
  }

  public void toggleDrawer() {
    if (hasDrawer()) {
      if (this.drawerLayout.isDrawerOpen(this.sidebarLayout)) {
        this.drawerLayout.closeDrawer(this.sidebarLayout);
      } else {
        this.drawerLayout.openDrawer(this.sidebarLayout);
      }
    }
  }

  /**
   * Showing the search view hides the drawer's hamburger and home button so they do not share the
   * toolbar with it; hiding it brings them back. If there is no support action bar, neither branch
   * runs and only the drawer icon is synced.
   */
  public void showSearchBar(boolean show) {
    final ActionBar supportActionBar = this.getSupportActionBar();
    if (show && supportActionBar != null) {
      this.actionBarSearchView.setVisibility(View.VISIBLE);
      if (hasDrawer()) {
        this.drawerToggle.setDrawerIndicatorEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setHomeButtonEnabled(false);
      }
    } else if (supportActionBar != null) {
      this.actionBarSearchView.setVisibility(View.GONE);
      if (hasDrawer()) {
        this.drawerToggle.setDrawerIndicatorEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
      }
    }

    if (hasDrawer()) {
      this.drawerToggle.syncState();
    }
  }

  /**
   * For a top-level page other than home, the stack is emptied and one transaction places home
   * (recorded under HomeFragment's class name) and then the page, so Back from the page returns to
   * home. Non-top-level pages are added on top, recorded only if backStackName is non-null.
   */
  public void setFragment(final BaseFragment pageFragment, boolean isTopLevel,
                          String backStackName) {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    // If the fragment is top-level, then we simply pop all of the
    // fragments off it and replace the current first one.
    if (isTopLevel) {
      // Pops every entry synchronously, so the transaction below starts from an empty back stack.
      fragmentManager.popBackStackImmediate(null,
          FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (isTopLevel && !(pageFragment instanceof HomeFragment)) {
      transaction.replace(R.id.main_fragment, this.sidebarLayout.getHomeFragment()).addToBackStack(HomeFragment.class.getName());
    }

    transaction.replace(R.id.main_fragment, pageFragment);
    if (backStackName != null) {
      transaction.addToBackStack(backStackName);
    }

    // commit runs later, so the title and toolbar below are set from the argument rather than read
    // back from the fragment manager.
    transaction.commit();

    setTitle(pageFragment);
    showSearchBar(false);

    // Show toolbar if it's not the home fragment
    showToolbar(!(pageFragment instanceof HomeFragment));
  }

  /**
   * Walks the fragment list from the end and returns the last BaseFragment, or null when the list
   * is null or holds none.
   */
  public BaseFragment getFragment() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    BaseFragment retrievedFragment = null;

    if (fragments != null) {
      for (int x = fragments.size() - 1; x >= 0; x--) {
        if (fragments.get(x) instanceof BaseFragment) {
          retrievedFragment = (BaseFragment) fragments.get(x);
          break;
        }
      }
    }

    return retrievedFragment;
  }

  private void setTitle(final BaseFragment pageFragment) {
    // A title resource of -1 means the page has no title, so the title view is hidden instead of
    // set.
    if (pageFragment.getTitleRes() != -1) {
      this.actionBarTitleText.setVisibility(View.VISIBLE);
      this.actionBarTitleText.setText(pageFragment.getTitleRes());
    } else {
      this.actionBarTitleText.setVisibility(View.GONE);
    }
  }

  /**
   * With a visible toolbar, the container is pushed below it by the app bar height and the toolbar
   * gets a solid colour; otherwise the container starts at the top and the toolbar gets a light
   * scrim, so the page is drawn under it.
   */
  private void showToolbar(boolean show) {
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) mainFragment.getLayoutParams();
    if (show) {
      lp.setMargins(lp.leftMargin, ContextUtil.getAppbarHeight(this),
          lp.rightMargin, lp.bottomMargin);
      mainFragment.setLayoutParams(lp);
      toolbar.setBackgroundResource(R.color.color_primary);
    } else {
      lp.setMargins(lp.leftMargin, 0,
          lp.rightMargin, lp.bottomMargin);
      mainFragment.setLayoutParams(lp);
      toolbar.setBackgroundResource(R.drawable.bg_scrim_top_light);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // ViewActivity's request code with RESULT_RADIO only sets a flag; the sidebar and player are
    // changed in onPostResume, once the activity has resumed.
    if (requestCode == ViewActivity.REQUEST_CODE && resultCode == ViewActivity.RESULT_RADIO) {
      this.setToRadio = true;
    }

    // In-app billing sees every result first; the superclass gets it only when billing does not
    // claim it.
    if (!IabManager.SharedManager().handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.d(TAG, "onActivityResult handled by IAB.");
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (this.setToRadio) {
      this.sidebarLayout.setToRadio();
      // The player is collapsed so the radio section in the sidebar can be seen.
      this.playerLayout.setExpanded(false);
      this.setToRadio = false;
    }

    // Hides the soft keyboard each time the activity resumes.
    ContextUtil.hideKeyboard(this.mainFragment);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer, then collapses an expanded player, and only then pops the
    // back stack.
    if (this.hasDrawer() && this.drawerLayout.isDrawerOpen(this.sidebarLayout)) {
      this.drawerLayout.closeDrawer(this.sidebarLayout);
    } else if (this.playerLayout.isExpanded()) {
      this.playerLayout.setExpanded(false);
    } else {
      this.showSearchBar(false);
      super.onBackPressed();
      // After the pop, title, sidebar home state and toolbar are set again from the fragment now
      // found by getFragment.
      BaseFragment retrievedFragment = getFragment();
      if (retrievedFragment != null) {
        setTitle(retrievedFragment);
        this.sidebarLayout.clearHome();
        showToolbar(!(retrievedFragment instanceof HomeFragment));
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (this.hasDrawer()) {
      // Syncs the drawer icon once the restored state is in place.
      this.drawerToggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (this.hasDrawer()) {
      this.drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle takes the home button press when there is a drawer.
    return (hasDrawer() && this.drawerToggle.onOptionsItemSelected(item))
        || super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Device and data syncs run every time the activity becomes visible.
    MainApp.syncDevice();
    SyncManager.sync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume refreshes the sidebar and syncs the user before reporting the foreground action.
    this.sidebarLayout.refresh();
    SyncManager.syncUser();
    Global.getActionManager().notifyAction(Action.InteractionType.AppEnterForeground);
    MainApp.startPlaybackServiceIfNotRunning();
    // The layout may not contain an ad view, so it is looked up and null-checked on each resume
    // and pause.
    AdView adView = findViewById(R.id.view_ad);
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Global.getActionManager().notifyAction(Action.InteractionType.AppEnterBackground);
    AdView adView = findViewById(R.id.view_ad);
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onConnected(@Nullable Bundle connectionHint) {
    // The last location is read only if coarse location is already granted; otherwise it waits for
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      MainApp.setLastLocation(LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient));
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == Constant.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
      // grantResults can be empty when the request is cancelled, so its length is checked before
      // index 0 is read.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        MainApp.setLastLocation(LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient));
      }
    } else if (requestCode == Constant.PERMISSIONS_REQUEST_SEND_SMS) {
      // SMS permission results go to the SMS purchase flow.
      SMSPurchaseManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {

  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    // Any failure to connect the Google API client closes the activity.
    this.finish();
  }

  /**
   * Deletes only cache files whose names start with Global.TMP_AUDIO_FILE_PREFIX; other cache
   * files stay.
   */
  public void deleteCacheDirectory() {
    try {
      File cacheDirectory = this.getCacheDir();
      if (cacheDirectory != null && cacheDirectory.isDirectory()) {
        for (String fileName : cacheDirectory.list()) {
          // Files without the temp audio prefix are skipped.
          if (!fileName.startsWith(Global.TMP_AUDIO_FILE_PREFIX)) {
            continue;
          }
          try {
            // log and keep going
            new File(cacheDirectory, fileName).delete();
          } catch (Exception e) {
            Log.e(TAG, "Failed to delete file " + fileName, e);
          }
        }
      }
    } catch (Exception e) {
      // The outer catch stops an error while reading the directory from escaping into onDestroy.
      Log.e(TAG, "Failed to delete cache directory contents", e);
    }

    Log.d(TAG, "Deleted cached files");
  }
}
