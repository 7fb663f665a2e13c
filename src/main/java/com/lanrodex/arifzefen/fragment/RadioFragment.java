/*
 * Shows the radio stations from the local database as a card list and plays the station whose card
 * is tapped. The first load waits for the view's first layout pass. After that, the list reloads
 * after a tap and whenever a sync finishes while the fragment is resumed. The sync listener is
 * added in onResume and removed in onPause, so syncs that finish while the fragment is paused do
 * not update the list.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lanrodex.api.model.Station;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.adapter.RadioListAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;

public class RadioFragment extends BaseFragment implements
        View.OnClickListener, SyncManager.OnSyncFinishListener {

    private RecyclerView recyclerView;
    /**
     * The adapter gets this fragment, which serves as its View.OnClickListener. It is created with
     * the fragment, so the same instance is reattached if the view is created again.
     */
    private RadioListAdapter radioListAdapter = new RadioListAdapter(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_radio, container, false);
        // The first load waits until the view has been laid out once. The listener removes itself
        // first, so the load runs once for each created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onSyncFinish();
            }
        });

        // The root of the inflated layout is the RecyclerView itself, so this cast depends on that
        // layout keeping a RecyclerView as its root.
        recyclerView = (RecyclerView) view;
        recyclerView.addItemDecoration(new SpacingItemDecoration(false));
        recyclerView.setAdapter(radioListAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onClick(View view) {
        // The tag is expected to hold the Station the adapter bound to the tapped card. It is read
        // before the id check.
        Station station = (Station) view.getTag();

        switch (view.getId()) {
        case R.id.card_left:
        case R.id.card_center:
        case R.id.card_right:
            RadioPlayer player = MainApp.getPlayer();
            // Without a player the tap does nothing: nothing is written to the database, the list
            // is not reloaded and no analytics event is logged.
            if (player == null) {
                return;
            }

            player.setStation(station, true);
            // The station is saved before the list is reloaded, so getStations(0) returns data
            // that already reflects this choice.
            Global.getDatabaseManager().setStation(station);
            radioListAdapter.setStations(Global.getDatabaseManager().getStations(0));

            // The list scrolls back to the top only when it has been scrolled further than the
            // height of the first attached child. For example, with 300px rows, an offset of 500
            // scrolls back but an offset of 200 does not.
            if (recyclerView.computeVerticalScrollOffset() >
                    recyclerView.getChildAt(0).getHeight()) {
                recyclerView.smoothScrollToPosition(0);
            }

            HashMap<String, String> data = Analytics.getParams();
            data.put("action", "play");
            data.put("source", "radio");
            // The id is turned into a string, so it must not be null. A missing title is logged as
            // an empty string.
            data.put("station_id", station.getId().toString());
            data.put("station_name", station.getTitle() != null ? station.getTitle() : "");
            Analytics.logEvent("radio_action", data);
            break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_radio;
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncManager.addSyncListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncManager.removeSyncListener(this);
    }

    @Override
    public void onSyncFinish() {
        // Uses the same query as the click path, so syncs and taps leave the adapter in the same
        // shape.
        radioListAdapter.setStations(Global.getDatabaseManager().getStations(0));
    }
}
