/*
 * Shows one catalog's playlists, parsed from a JSON string in the fragment arguments under
 * Constant.CATALOG_JSON. onCreateView builds the Catalog, puts its title on the toolbar and hands
 * it to a new adapter; a JSON error is only logged and leaves catalog unset. Card taps run the
 * same play check as browse, but after any choice in the prompt this screen is closed with finish,
 * and finishToRadio runs first when radio is chosen. "More" taps open the playlist detail, and
 * getTitle reports the catalog title to analytics.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.CatalogListAdapter;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CatalogFragment";

    /**
     * Null until the arguments parse; getTitle then falls back to TAG.
     */
    private Catalog catalog;

    @Override
    public String getTitle() {
	// getTitleRes returns EMPTY_TITLE, so the title comes from the parsed catalog instead of a
	// resource.
	return catalog != null ? catalog.getTitle() : TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Set RecyclerView
	View view = inflater.inflate(R.layout.fragment_catalog, container, false);
	// A new adapter for each inflated view, filled only when the arguments parse.
	CatalogListAdapter catalogListAdapter = new CatalogListAdapter(this);
	RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.catalog_list);
	recyclerView.addItemDecoration(new SpacingItemDecoration(false));
	recyclerView.setAdapter(catalogListAdapter);

	// Retrieve data from bundle
	if (getArguments() != null) {
	    // On a parse error, the toolbar title and the adapter are left untouched.
	    try {
		// Set catalog
		catalog = new Catalog(new JSONObject(getArguments().getString(Constant.CATALOG_JSON)));

		// Load catalog into the fragment
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		// Assumes the layout contains a toolbar view.
		toolbar.setTitle(catalog.getTitle());
		catalogListAdapter.setCatalog(catalog);
	    } catch (JSONException e) {
		Log.e(TAG, e.getMessage(), e.getCause());
	    }
	}

	return view;
    }

    @Override
    public void onClick(View view) {
	HashMap<String, String> params = Analytics.getParams();
	// The tag is read before the switch, so every handled branch uses the same Playlist.
	final Playlist playlist = (Playlist) view.getTag();
	switch (view.getId()) {
	    case R.id.card_left:
	    case R.id.card_center:
	    case R.id.card_right:
		final List tracks = Global.getDatabaseManager().getTracks(playlist);
		// Unlike browse, the positive choice goes through finishToRadio, which handles both the
		// phone and tablet hosts.
		CheckUtil.checkPlay(this, tracks, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			    case DialogInterface.BUTTON_NEUTRAL:
				RadioPlayer player = MainApp.getPlayer();
				if (player != null) player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
				break;
			    case DialogInterface.BUTTON_POSITIVE:
				finishToRadio();
				break;
			}
			// Runs after any button in the prompt, so this screen closes after playing as well.
			finish();
		    }
		});
		params.put("action", "play");
		// "featured_other" separates these taps from the browse screen's "featured_browse" in
		// analytics.
		params.put("source", "featured_other");
		params.put("playlist_id", playlist.getId().toString());
		params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
		params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
		break;
	    case R.id.more_left:
	    case R.id.more_center:
	    case R.id.more_right:
		ViewActivity.startPlaylistFragment(getActivity(), playlist, false);
		params.put("action", "detail");
		params.put("source", "featured_other");
		params.put("playlist_id", playlist.getId().toString());
		params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
		params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
		break;
	}
	Analytics.logEvent("featured_action", params);
    }

    @Override
    public int getTitleRes() {
	// Title sentinel; the catalog's own title is used through the overridden getTitle.
	return EMPTY_TITLE;
    }
}
