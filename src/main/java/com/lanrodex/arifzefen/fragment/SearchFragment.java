/*
 * Runs the search screen. Text typed in the host activity's shared search bar goes to a tabbed
 * pager adapter. Taps on result rows open an artist, queue a track, start a purchase or handle a
 * track menu item, and some of these log a "search_action" event. When the device configuration
 * enables test mode, pressing done with certain typed commands changes debug payment settings. A
 * user-change listener, registered only while the fragment is resumed, refreshes the results.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.SearchPagerAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.ClickUtil;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.view.SearchLayout;
import com.lanrodex.common.DebugMode;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;

public class SearchFragment extends BaseFragment implements
        SearchLayout.OnTextChangedListener, View.OnClickListener,
        SyncManager.OnUserFinishListener {

    private SearchLayout searchView;
    /**
     * The adapter is held as a field and receives this fragment, so it outlives any single created
     * view.
     */
    private SearchPagerAdapter searchPagerAdapter = new SearchPagerAdapter(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search bar belongs to MainActivity rather than to this layout, so the host must be a
        // MainActivity. The text is cleared before this fragment's listener is attached, so
        // clearing leftover text never reaches onTextChanged here.
        searchView = ((MainActivity) getActivity()).getSearchView();
        searchView.clearText();
        searchView.setTextChangedListener(this);
        ((MainActivity) getActivity()).showSearchBar(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.search_pager);
        viewPager.setAdapter(searchPagerAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.search_tabs);
        // The tab strip takes its tabs and selection from the pager, so the two stay in step.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only queries longer than two characters run a search. For example, "ab" clears the
        // results and "abc" searches. Every qualifying keystroke issues a new search.
        if (s.length() > 2) {
            searchPagerAdapter.search(s.toString());
        } else {
            searchPagerAdapter.clear();
        }
    }

    @Override
    public void onDoneKeyPressed(CharSequence charSequence) {
        // Outside test mode, the done key has no effect on this screen.
        if (!Global.getDeviceConfiguration().enableTestMode) {
            return;
        }

        // Each command must match the whole text, ignoring case. Because of that, "@cmd:forcebuy"
        // and "@cmd:forcebuy gp" are separate commands, not prefixes of each other.
        if (charSequence.toString().equalsIgnoreCase("@cmd:iabtest")) {
            boolean enabled = DebugMode.isIabStaticResponsePurcahsedEnabled();
            DebugMode.setIabStaticResponsePurcahsedEnabled(!enabled);
            // The flag has already been flipped, so the toast reports the new state: a flag that
            // was on reports "disabled".
            MainApp.showToastLong("Debug Mode: IAB " + (enabled ? "disabled" : "enabled"));

        } else if (charSequence.toString().equalsIgnoreCase("@cmd:forcebuy")) {
            // The bare forcebuy command clears any forced payment method.
            DebugMode.setForcePaymentMethod(DebugMode.PAYMENT_METHOD_FORCE_DISABLED);
            MainApp.showToastLong("Payment method force cleared");

        } else if (charSequence.toString().equalsIgnoreCase("@cmd:forcebuy gp")) {
            DebugMode.setForcePaymentMethod(DebugMode.PAYMENT_METHOD_FORCED_GOOGLE_PLAY);
            MainApp.showToastLong("Payment method forced to Google Play");

        } else if (charSequence.toString().equalsIgnoreCase("@cmd:forcebuy ethio")) {
            DebugMode.setForcePaymentMethod(DebugMode.PAYMENT_METHOD_FORCED_ETHIO_TELE);
            MainApp.showToastLong("Payment method forced to Ethio Tele");

        } else if (charSequence.toString().equalsIgnoreCase("@cmd:buystatus")) {
            BuyManager.showNetworkStatus(getActivity());
        }
    }

    @Override
    public void onClick(View view) {
        // The analytics parameters are built and the keyboard is hidden on every click, including
        // clicks that later return without logging.
        HashMap<String, String> data = Analytics.getParams();
        ContextUtil.hideKeyboard(view);

        switch (view.getId()) {
        case R.id.artist_row:
            Artist artist = (Artist) view.getTag();
            ViewActivity.startArtistFragment(getActivity(), artist);

            data.put("action", "view_artist");
            break;

        case R.id.track_row:
            Track track = (Track) view.getTag();
            RadioPlayer player = MainApp.getPlayer();
            // The event is logged as play_track even when canPlay refuses or there is no player,
            // so the logged event does not prove that playback started.
            if (CheckUtil.canPlay(this, track) && player != null) {
                player.addTrackToQueue(track, true);
            }

            data.put("action", "play_track");
            break;

        case R.id.track_buy:
            // A signed-out user is sent to sign in, with a message saying that purchase needs
            // login. Nothing is logged.
            if (UserManager.getUser() == null) {
                AuthActivity.startAuthActivity(getActivity(), true, R.string.
                        toast_purchase_login_required);
                return;
            }

            Track purchaseTrack = (Track) view.getTag();
            if (purchaseTrack == null) {
                return;
            }

            // The offline status is refreshed first so the choice below uses the track's current
            // state. The choice is: buy if the track is not available offline, else report that
            // the download is complete, else report that it is in progress.
            OfflineTrackStatus.updateTrackOfflineStatus(purchaseTrack);
            if (!purchaseTrack.isAvailableOffline()) {
                BuyManager.purchaseTrack(purchaseTrack, getActivity());

            } else if (purchaseTrack.isDownloaded()) {
                MainApp.showToastLong(R.string.toast_purchase_download_complete);
            } else {
                MainApp.showToastLong(R.string.toast_purchase_download_in_progress);
            }
            return;

        default:
            // Any other clicked id is treated as a track menu action on the Track in the view's
            // tag.
            ClickUtil.handleTrackMenuClick(this, view, (Track) view.getTag());
            return;
        }

        // Only the artist-row and track-row branches reach this point. Purchase and menu clicks
        // return without logging.
        Analytics.logEvent("search_action", data);
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_search;
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncManager.addUserListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncManager.removeUserListener(this);
    }

    @Override
    public void onUserFinish() {
        // Re-runs the current results after the user changes, so that user-specific details in the
        // results can update.
        searchPagerAdapter.refresh();
    }
}
