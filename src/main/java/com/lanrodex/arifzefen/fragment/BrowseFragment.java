/*
 * Shows the featured catalogs in a RecyclerView and handles taps on their cards. onSyncFinish
 * fills the adapter from Global.getCatalogs; it runs once after the first layout pass and again
 * whenever SyncManager reports a finished sync while the fragment is resumed. Tapping a card
 * checks playability through CheckUtil and then either queues the tracks on the player or switches
 * to radio. The "more" buttons open a playlist detail, the catalog label opens that catalog, and
 * each tap logs featured_action.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.BrowseListAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;
import java.util.List;

public class BrowseFragment extends BaseFragment implements View.OnClickListener, SyncManager.OnSyncFinishListener {

    /**
     * Created with the fragment instance rather than the view, so every onSyncFinish call refills
     * the same adapter.
     */
    private BrowseListAdapter browseListAdapter = new BrowseListAdapter(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Set RecyclerView
	View view = inflater.inflate(R.layout.fragment_browse, container, false);
	// The listener removes itself on its first call, so the initial load runs once per inflated
	// view, after layout.
	view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    @Override
	    public void onGlobalLayout() {
		// Run only once, on the first layout pass
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		// Add content to the layout
		onSyncFinish();
	    }
	});

	// The layout root is the RecyclerView itself, so the inflated view is cast directly.
	RecyclerView recyclerView = (RecyclerView) view;
	recyclerView.addItemDecoration(new SpacingItemDecoration(false));
	recyclerView.setAdapter(browseListAdapter);

	return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	// Needed for onCreateOptionsMenu to be called; the search item from this menu is handled in
	// BaseFragment.onOptionsItemSelected.
	setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Inflate menu
	inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onClick(View view) {
	HashMap<String, String> params = Analytics.getParams();
	switch (view.getId()) {
	    case R.id.card_left:
	    case R.id.card_center:
	    case R.id.card_right:
		// Every card view carries its Playlist in its tag, so the left, center and right cards
		// share one handler.
		final Playlist playlist = (Playlist) view.getTag();
		final List tracks = Global.getDatabaseManager().getTracks(playlist);

		// Check if the user is able to play tracks
		CheckUtil.checkPlay(this, tracks, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			    case DialogInterface.BUTTON_NEUTRAL:
				// Play the tracks
				RadioPlayer player = MainApp.getPlayer();
				// The player can be null, in which case nothing is queued.
				if (player != null) player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
				break;
			    case DialogInterface.BUTTON_POSITIVE:
				// Go to the radio fragment
				((MainActivity) getActivity()).getSidebarLayout().setToRadio();
				break;
			}
		    }
		});
		params.put("action", "play");
		params.put("source", "featured_browse");
		params.put("playlist_id", playlist.getId().toString());
		// A null title is logged as an empty string; type is "artist" when the playlist has an
		// artist id and "songs" otherwise.
		params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
		params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
		break;
	    case R.id.more_left:
	    case R.id.more_center:
	    case R.id.more_right:
		Playlist detailPlaylist = (Playlist) view.getTag();
		ViewActivity.startPlaylistFragment(getActivity(), detailPlaylist, false);
		params.put("action", "detail");
		params.put("source", "featured_browse");
		params.put("playlist_id", detailPlaylist.getId().toString());
		params.put("title", detailPlaylist.getTitle() != null ? detailPlaylist.getTitle() : "");
		params.put("type", detailPlaylist.getArtistId() != null ? "artist" : "songs");
		break;
	    case R.id.label_more:
		// The catalog label only opens the catalog screen and puts no action into params, yet
		// featured_action is still logged below.
		Catalog catalog = (Catalog) view.getTag();
		ViewActivity.startCatalogFragment(getActivity(), catalog);
		break;
	}
	Analytics.logEvent("featured_action", params);
    }

    @Override
    public void onResume() {
	super.onResume();

	// Add sync listener to refresh the catalogs
	SyncManager.addSyncListener(this);
    }

    @Override
    public void onPause() {
	super.onPause();

	// Remove sync listener
	SyncManager.removeSyncListener(this);
    }

    @Override
    public void onSyncFinish() {
	Catalog.Catalogs catalogs = Global.getCatalogs();
	// Replaces the adapter's content with the current global catalogs.
	browseListAdapter.setCatalogs(catalogs.catalogs);
    }

    @Override
    public int getTitleRes() {
	// Resolved by BaseFragment.getTitle for the analytics view title.
	return R.string.fragment_browse;
    }
}
