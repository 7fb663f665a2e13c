/*
 * Lists videos from the local database and opens VideoActivity with a video's URL when it is
 * tapped, logging an analytics event. The list loads when the view is created and reloads when a
 * sync finishes while the fragment is resumed. The sync listener is added in onResume and removed
 * in onPause.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Video;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.adapter.VideoAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;

public class VideosFragment extends BaseFragment implements SyncManager.OnSyncFinishListener {

    private RecyclerView recyclerView;
    /**
     * This field must stay declared above videoAdapter. Field initializers run in order, so
     * swapping them would hand the adapter a null listener.
     */
    VideoAdapter.OnItemClickListener itemClickListener = new VideoAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Video video) {
            // Taps that arrive after the fragment has been detached are ignored.
            if (getActivity() != null) {
                Analytics.logEvent("Video Played_List");

                startActivity(VideoActivity.buildIntent(getActivity(), video.getUrl(), VideoActivity.ACTION_DO_NOTHING));
            }
        }
    };
    private VideoAdapter videoAdapter = new VideoAdapter(itemClickListener);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        // The root of the inflated layout is the RecyclerView itself, so the cast depends on that
        // layout.
        recyclerView = (RecyclerView) view;
        recyclerView.setAdapter(videoAdapter);
        // The first load runs directly during view creation, with no wait for a layout pass.
        videoAdapter.setVideos(Global.getDatabaseManager().getVideos());
        return view;
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_video;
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
        videoAdapter.setVideos(Global.getDatabaseManager().getVideos());
    }
}
