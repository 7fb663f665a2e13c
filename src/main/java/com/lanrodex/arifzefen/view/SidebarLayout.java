/*
 * Drives a navigation drawer. setActivity wires every direct TextView row of the scroll view's
 * inner container to one click handler and builds one instance of each section fragment. refresh
 * fills the profile header from UserManager. onClick maps a row id either to a fragment swap in
 * MainActivity or to a side action such as sign-in, rating, sharing or feedback, while a list of
 * rows lets exactly one be marked activated at a time. setActivity must run after the layout is
 * inflated and before refresh, clearHome or any setTo call, since all of them use the views and
 * fragments it assigns.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.User;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.ArtistsFragment;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.fragment.BrowseFragment;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.fragment.ManageFragment;
import com.lanrodex.arifzefen.fragment.RadioFragment;
import com.lanrodex.arifzefen.fragment.SearchFragment;
import com.lanrodex.arifzefen.fragment.SettingsFragment;
import com.lanrodex.arifzefen.fragment.VideosFragment;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class SidebarLayout extends ScrollView implements View.OnClickListener {

    /**
     * Host activity; fragment swaps and every launched intent go through it.
     */
    private MainActivity mainActivity;
    /**
     * Optional; when set, a section change closes this drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * Every row found in setActivity; clear walks this list to reset the activated state.
     */
    private ArrayList<TextView> buttons;
    private TextView homeButton, offlineButton, radioButton, videosButton, browseButton, searchButton;
    private ImageView profileImage;
    private TextView profileNameText, profileEmailText;
    private View profileUserButton;
    /**
     * Built once in setActivity and reused, so returning to a section gives the same instance that
     * onClick compares against the current fragment.
     */
    private BaseFragment artistsFragment, browseFragment, homeFragment, settingsFragment, manageFragment, radioFragment;
    private BaseFragment videoFragment, searchFragment;

    public SidebarLayout(Context context) {
        super(context);
    }

    public SidebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SidebarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SidebarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Without a drawer, onClick still switches fragments but has nothing to close.
     */
    public void setDrawer(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * The cast requires a MainActivity; any other activity throws ClassCastException. Each call
     * adds the bar heights to the padding again and replaces every fragment instance.
     */
    public void setActivity(Activity activity) {
        mainActivity = ((MainActivity) activity);

        // On KitKat and later the header's top padding grows by the status bar height and the
        // content's bottom padding by the system bar height, so the rows sit clear of those bars;
        // e.g. a 16px top padding with a 24px status bar becomes 40px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View head = findViewById(R.id.sidebar_head);
            head.setPadding(head.getPaddingLeft(),
                    head.getPaddingTop() + ContextUtil.getStatusBarHeight(getContext()),
                    head.getPaddingRight(),
                    head.getPaddingBottom());
            View content = findViewById(R.id.sidebar_content);
            content.setPadding(content.getPaddingLeft(),
                    content.getPaddingTop(),
                    content.getPaddingRight(),
                    content.getPaddingBottom() + ContextUtil.getSystemBarHeight(activity));
        }

        buttons = new ArrayList<TextView>();
        // Only direct TextView children of the scroll view's single child become rows; TextViews
        // nested deeper are neither listened to nor tracked.
        ViewGroup container = (ViewGroup) getChildAt(0);
        int childCount = container.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View currentChild = container.getChildAt(index);
            if (currentChild instanceof TextView) {
                TextView currentButton = (TextView) currentChild;
                currentButton.setOnClickListener(this);
                buttons.add(currentButton);
                // Keeps the rows that setToHome, setToRadio, setToVideo, setToBrowse and
                // setToSearch replay clicks on; a layout without one of these ids leaves that
                // field null.
                if (currentButton.getId() == R.id.sidebar_home) {
                    homeButton = currentButton;
                }
                if (currentButton.getId() == R.id.sidebar_radio) {
                    radioButton = currentButton;
                }
                if (currentButton.getId() == R.id.sidebar_videos) {
                    videosButton = currentButton;
                }
                if (currentButton.getId() == R.id.sidebar_browse) {
                    browseButton = currentButton;
                }
                if (currentButton.getId() == R.id.sidebar_search) {
                    searchButton = currentButton;
                }
            }
        }

        // profile head
        profileImage = (ImageView) findViewById(R.id.sidebar_image);
        profileNameText = (TextView) findViewById(R.id.sidebar_name);
        profileEmailText = (TextView) findViewById(R.id.sidebar_email);
        profileUserButton = findViewById(R.id.sidebar_button);
        // The sign-in button shares the row handler and is told apart by its id in onClick.
        profileUserButton.setOnClickListener(this);

        homeFragment = new HomeFragment();
        radioFragment = new RadioFragment();
        videoFragment = new VideosFragment();
        browseFragment = new BrowseFragment();
        searchFragment = new SearchFragment();
        manageFragment = new ManageFragment();
        artistsFragment = new ArtistsFragment();
        settingsFragment = new SettingsFragment();
    }

    /**
     * Reads UserManager on each call, so it must be called again after sign-in or sign-out to
     * update the header.
     */
    public void refresh() {
        // Signed in: show name and email and hide the sign-in button. Signed out: the reverse,
        // with the default account icon.
        if (UserManager.getUser() != null) {
            profileNameText.setVisibility(View.VISIBLE);
            profileEmailText.setVisibility(View.VISIBLE);
            profileUserButton.setVisibility(View.GONE);
            User user = UserManager.getUser();
            profileNameText.setText(user.getName());
            profileEmailText.setText(user.getEmail());
            // Picasso loads the profile picture asynchronously into the image view; with no URL
            // the local account icon is used.
            if (!Util.isEmpty(UserManager.getProfilePictureUrl())) {
                Picasso.with(getContext()).load(UserManager.getProfilePictureUrl()).into(profileImage);
            } else {
                profileImage.setImageResource(R.drawable.icon_account);
            }
        } else {
            profileNameText.setVisibility(View.GONE);
            profileEmailText.setVisibility(View.GONE);
            profileUserButton.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.drawable.icon_account);
        }
    }

    /**
     * Deactivates every tracked row; callers then activate the selected one.
     */
    private void clear() {
        for (TextView button : buttons) {
            button.setActivated(false);
        }
    }

    /**
     * Marks Home as selected without switching fragments or closing the drawer.
     */
    public void clearHome() {
        clear();
        homeButton.setActivated(true);
    }

    /**
     * Ids not matched by the switch fall through with the home fragment and a drawer change, so
     * the clicked view is activated and home is shown.
     */
    @Override
    public void onClick(View view) {
        // Default target; actions that leave isDrawerChange true without picking a fragment end up
        // showing home.
        BaseFragment fragment = homeFragment;
        boolean isDrawerChange = true;
        HashMap<String, String> params = Analytics.getParams();
        switch (view.getId()) {
            case R.id.sidebar_home:
                fragment = homeFragment;
                break;
            case R.id.sidebar_radio:
                fragment = radioFragment;
                break;
            case R.id.sidebar_videos:
                fragment = videoFragment;
                break;
            case R.id.sidebar_artists:
                fragment = artistsFragment;
                break;
            case R.id.sidebar_browse:
                fragment = browseFragment;
                break;
            case R.id.sidebar_manage:
                fragment = manageFragment;
                break;
            case R.id.sidebar_search:
                fragment = searchFragment;
                break;
            case R.id.sidebar_settings:
                fragment = settingsFragment;
                break;
            // Starts sign-in and leaves the current selection and the drawer untouched.
            case R.id.sidebar_button:
                AuthActivity.startAuthActivity(mainActivity, true, 0);
                isDrawerChange = false;
                break;
            // Signed-in users get the offline purchase playlist opened in ViewActivity for a
            // result, or a dialog when there is none; signed-out users are sent to sign-in with a
            // login-required message.
            case R.id.sidebar_purchases:
                if (UserManager.getUser() != null) {
                    Playlist purchasePlaylist = Global.getDatabaseManager().getOfflinePurchasePlaylist();
                    if (purchasePlaylist != null) {
                        purchasePlaylist.setTitle(mainActivity.getString(R.string.playlist_my_purchase_title));
                        Intent intent = new Intent(mainActivity, ViewActivity.class);
                        intent.putExtra(Constant.FRAGMENT_ID, Constant.FRAGMENT_ID_PLAYLIST);
                        intent.putExtra(Constant.PLAYLIST_EDIT, true);
                        intent.putExtra(Constant.PLAYLIST_JSON, purchasePlaylist.toString());
                        mainActivity.startActivityForResult(intent, ViewActivity.REQUEST_CODE);
                    } else {
                        // The dialog's context comes from the home fragment, which is what
                        // fragment still holds in this case.
                        new AlertDialog.Builder(fragment.getContext()).setCancelable(false)
                                .setTitle(R.string.dialog_purchase_no_playlist_title)
                                .setMessage(R.string.dialog_purchase_no_playlist_body)
                                .setNeutralButton(R.string.dialog_ol_list_created_ok, null).show();
                    }
                } else {
                    AuthActivity.startAuthActivity(fragment.getActivity(), true, R.string.toast_subs_login_required);
                }
                // Since fragment is still the home fragment, the block after the switch then
                // activates the purchases row, shows home if it is not current, and closes the
                // drawer.
                isDrawerChange = true;
                break;

            case R.id.sidebar_rate:
                // Tries the native store URL first and, if no activity handles it, retries with
                // the web URL built from the same package name; a failure of that second launch is
                // not caught.
                try {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getContext().getString(R.string.rate_url_native, getContext().getPackageName()))));
                } catch (ActivityNotFoundException e) {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getContext().getString(R.string.rate_url_web, getContext().getPackageName()))));
                }
                isDrawerChange = false;
                // Rate, share and feedback each log a drawer_action event whose action parameter
                // names the choice.
                params.put("action", "rate_app");
                Analytics.logEvent("drawer_action", params);
                break;
            case R.id.sidebar_share:
                // A chooser lets the user pick which app sends the plain-text subject and message.
                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_app_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_app_message));
                mainActivity.startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_select)));
                isDrawerChange = false;
                params.put("action", "share_app");
                Analytics.logEvent("drawer_action", params);
                break;
            case R.id.sidebar_feedback:
                // ACTION_SENDTO with the feedback address as data, wrapped in a chooser and with a
                // preset subject.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse(getContext().getString(R.string.feedback_address)));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.feedback_subject));
                mainActivity.startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.feedback_select)));
                isDrawerChange = false;
                params.put("action", "app_feedback");
                Analytics.logEvent("drawer_action", params);
                break;
        }
        // Section changes reset every row, activate the clicked one, swap the fragment only when
        // it differs from the current one, and close the drawer if one is set.
        if (isDrawerChange) {
            clear();
            view.setActivated(true);
            if (fragment != mainActivity.getFragment()) {
                // Home is set with a null tag; other fragments are tagged by class name, e.g.
                // "RadioFragment" for the radio row.
                String tag = fragment instanceof HomeFragment ? null : fragment.getClass().getSimpleName();
                mainActivity.setFragment(fragment, true, tag);
            }
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(SidebarLayout.this);
            }
        }
    }

    public BaseFragment getHomeFragment() {
        return homeFragment;
    }

    /**
     * Replays a click on the home row, so it goes through the same selection, fragment swap and
     * drawer close as a tap.
     */
    public void setToHome() {
        onClick(homeButton);
    }

    public void setToRadio() {
        onClick(radioButton);
    }

    public void setToVideo() {
        onClick(videosButton);
    }

    public void setToBrowse() {
        onClick(browseButton);
    }

    public void setToSearch() {
        onClick(searchButton);
    }
}
