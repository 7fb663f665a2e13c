/*
 * Lists a playlist's tracks below one header row that shows the track count. Position 0 is the
 * header and position p shows track p-1, so every index into tracks subtracts one. On each bind,
 * the track's offline and downloaded flags are refreshed from OfflineTrackStatus, and a track that
 * is for sale gets a price label whose currency follows the preferred payment method. The editable
 * and thumblist flags given to the constructor go to every track row, and PlaylistFragment handles
 * clicks on rows and on price labels.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.PlaylistFragment;
import com.lanrodex.arifzefen.holder.CountViewHolder;
import com.lanrodex.arifzefen.holder.TrackViewHolder;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.offline.OfflineTrackStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display {@link Track} in {@link android.support.v7.widget.RecyclerView}
 *
 */
public class PlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PlaylistListAdapter";

    private PlaylistFragment playlistFragment;
    /**
     * Set only in the constructor and passed into each TrackViewHolder when it is created.
     */
    private boolean isEditable;
    private boolean isThumblist;

    private List<Track> tracks;

    public PlaylistListAdapter(PlaylistFragment playlistFragment, boolean editable, boolean thumblist) {
        this.playlistFragment = playlistFragment;
        this.isEditable = editable;
        this.isThumblist = thumblist;
        this.tracks = new ArrayList<>();

        setHasStableIds(true);
    }

    /**
     * Convenient method to set {@link #tracks} for passed playlist
     * by querying the database manager.
     *
     * @param playlist {@link Playlist} to display.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null) {
            throw new IllegalArgumentException("Playlist cannot be null");
        }

        // The tracks are loaded from the local database on every call, not taken from the Playlist
        // object.
        this.tracks = Global.getDatabaseManager().getTracks(playlist);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, whose tracks have their offline flags updated during
     * binding.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    @Override
    public long getItemId(int position) {
        // The header at position 0 gets id 0, and a track row gets its track's id times ten: a
        // track with id 12 at position 3 gets 120.
        return (!tracks.isEmpty() && position >= 1) ? tracks.get(position - 1).getId() * 10 : position;
    }

    @Override
    public int getItemCount() {
        // One more than tracks.size() - the Header
        return tracks.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case CountViewHolder.TYPE:
                View viewCount = inflater.inflate(R.layout.row_count, parent, false);
                vh = new CountViewHolder(viewCount);
                break;
            case TrackViewHolder.TYPE:
                View viewTrack = inflater.inflate(R.layout.row_track, parent, false);
                vh = new TrackViewHolder(viewTrack, isEditable, isThumblist);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header shows the number of tracks, and it is shown even when there are none.
        if (CountViewHolder.TYPE == getItemViewType(position)) {
            ((CountViewHolder)holder).setTracksCount(tracks.size());
        } else if (TrackViewHolder.TYPE == getItemViewType(position)) {
            TrackViewHolder trackHolder = (TrackViewHolder) holder;
            Track track = tracks.get(position - 1);
            // The flags are recomputed on every bind, so a row reflects any download that finished
            // since it was last shown.
            track.setAvailableOffline(OfflineTrackStatus.isTrackOffline(track, null));
            track.setDownloaded(OfflineTrackStatus.isTrackDownloaded(track));

            if (track.isForSale()) {
                // Stays empty if the payment method matches none of the cases below.
                String priceText = "";
                // ETHIO_TELE shows the birr price, while GOOGLE_PLAY and NONE both show the US
                // dollar price.
                switch (BuyManager.preferedPaymentMethod(playlistFragment.getActivity())) {
                    case ETHIO_TELE:
                        priceText = playlistFragment.getResources().getString(R.string.price_etb, track.getPriceBirr());
                        break;
                    case GOOGLE_PLAY:
                    case NONE:
                        priceText = playlistFragment.getResources().getString(R.string.price_usd, track.getPriceUSD());
                        break;
                }

                trackHolder.getBuyText().setText(priceText);
                trackHolder.getBuyText().setOnClickListener(playlistFragment);
                // The tag gives the click handler the track to buy.
                trackHolder.getBuyText().setTag(track);
            }

            // setTrack runs after the flags are set, so the row is drawn with the current offline
            // state.
            trackHolder.setTrack(track);
            trackHolder.setOnClickListener(playlistFragment);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header, and this type alone decides which layout
        // onCreateViewHolder inflates.
        return (position == 0) ? CountViewHolder.TYPE : TrackViewHolder.TYPE;
    }
}
