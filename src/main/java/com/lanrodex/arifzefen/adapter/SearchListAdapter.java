/*
 * Turns search results into one flat list of rows for a RecyclerView: setLists rebuilds a list of
 * DataHolder entries, each a track, an artist or an optional count header, and getItemViewType
 * maps each entry to a holder type that onCreateViewHolder inflates and onBindViewHolder fills.
 * When there are no entries, the adapter still reports one row, which shows an empty-result
 * message. Track rows, artist rows and track buy texts send their clicks to the search fragment,
 * with the track or artist stored as the view's tag.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.SearchFragment;
import com.lanrodex.arifzefen.holder.ArtistViewHolder;
import com.lanrodex.arifzefen.holder.CountViewHolder;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.TrackViewHolder;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.common.offline.OfflineTrackStatus;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives clicks from track, artist and buy views, and supplies the activity and resources
     * used to build price text.
     */
    private SearchFragment searchFragment;

    /**
     * Rows in display order, cleared and rebuilt from scratch on every setLists call.
     */
    private ArrayList<DataHolder> dataHolders;
    /**
     * When true, each non-null list is preceded by a header row that holds its size.
     */
    private boolean hasCount;

    public SearchListAdapter(SearchFragment searchFragment, boolean hasCount) {
        this.searchFragment = searchFragment;

        this.dataHolders = new ArrayList<>();

        this.hasCount = hasCount;
    }

    /**
     * Builds rows as track header, tracks, artist header, artists; for example, with hasCount, two
     * tracks and one artist give [count 2, track, track, count 1, artist], five rows. A null list
     * adds nothing, not even a header, while an empty list with hasCount still adds a header with
     * count 0. Passing both lists as null leaves no entries, so the adapter shows its single empty
     * row.
     */
    public void setLists(List<Track> tracks, List<Artist> artists) {
        dataHolders.clear();
        if (tracks != null) {
            if (hasCount) {
                dataHolders.add(new DataHolder(tracks.size(), true));
            }
            for (Track curTrack : tracks) {
                dataHolders.add(new DataHolder(curTrack));
            }
        }
        if (artists != null) {
            if (hasCount) {
                dataHolders.add(new DataHolder(artists.size(), false));
            }
            for (Artist curArtist : artists) {
                dataHolders.add(new DataHolder(curArtist));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * One row's data; the constructor that was used decides which row type it reports.
     */
    private static class DataHolder {
        private Track track;
        private Artist artist;
        /**
         * The value -1 marks a row that is not a header, since a real header count is 0 or more.
         */
        private int count = -1;
        private boolean isTrackCount;

        public DataHolder(int count, boolean isTrackCount) {
            this.count = count;
            this.isTrackCount = isTrackCount;
        }

        public DataHolder(Artist artist) {
            this.artist = artist;
        }

        public DataHolder(Track track) {
            this.track = track;
        }


        public Track getTrack() {
            return track;
        }

        public Artist getArtist() {
            return artist;
        }

        public int getCount() {
            return count;
        }

        public boolean isTrackCount() {
            return isTrackCount;
        }

        /**
         * The header check comes first because count is the only field a header sets; a header for
         * 0 results still counts as a header because the test is count >= 0.
         */
        public int getType() {
            if (count >= 0) {
                return CountViewHolder.TYPE;
            } else if (track != null) {
                return TrackViewHolder.TYPE;
            } else {
                return ArtistViewHolder.TYPE;
            }
        }
    }

    @Override
    public int getItemCount() {

        // Reports one row when the list is empty, so the empty-result message has a slot.
        return dataHolders.size() > 0 ? dataHolders.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With no entries, position 0 is the empty-result row and there is no DataHolder to ask.
        if (dataHolders.size() == 0) {
            return EmptyViewHolder.TYPE;
        } else {
            return dataHolders.get(position).getType();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TrackViewHolder.TYPE: { //track
                View v = inflater.inflate(R.layout.row_track, parent, false);
                viewHolder = new TrackViewHolder(v, false, false);
                ((TrackViewHolder) viewHolder).singleLine();
                viewHolder.itemView.setOnClickListener(searchFragment);
                break;
            }
            case CountViewHolder.TYPE: { //count
                View v = inflater.inflate(R.layout.row_count, parent, false);
                viewHolder = new CountViewHolder(v);
                break;
            }
            case ArtistViewHolder.TYPE: { //artist type
                View v = inflater.inflate(R.layout.row_artist, parent, false);
                viewHolder = new ArtistViewHolder(v);
                viewHolder.itemView.setOnClickListener(searchFragment);
                break;
            }
            case EmptyViewHolder.TYPE: {//empty search result
                View v = inflater.inflate(R.layout.row_empty, parent, false);
                viewHolder = new EmptyViewHolder(v);
                ((EmptyViewHolder) viewHolder).setText(R.string.search_empty);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Returning here keeps dataHolders.get from running on an empty list, where it would
        // throw.
        if (getItemViewType(position) == EmptyViewHolder.TYPE) {
            return;
        }
        DataHolder dataHolder = dataHolders.get(position);
        switch (getItemViewType(position)) {
            case TrackViewHolder.TYPE: { //track
                onBindTrackViewHolder((TrackViewHolder) holder, dataHolder.getTrack());
                break;
            }
            case CountViewHolder.TYPE: { //count
                onBindCountViewHolder((CountViewHolder) holder, dataHolder);
                break;
            }
            case ArtistViewHolder.TYPE: { //artist
                onBindArtistViewHolder((ArtistViewHolder) holder, dataHolder.getArtist());
                break;
            }
        }
    }

    private void onBindCountViewHolder(CountViewHolder holder, DataHolder dataHolder) {
        if(dataHolder.isTrackCount()) {
            holder.setTracksCount(dataHolder.getCount());
        } else {
            holder.setArtistsCount(dataHolder.getCount());
        }
    }

    private void onBindArtistViewHolder(ArtistViewHolder holder, Artist artist) {
        // The tag carries the artist to the view's click listener, the search fragment.
        holder.itemView.setTag(artist);
        holder.getTitleText().setText(artist.getName());
        holder.setTracksCount(artist.tracksCount());
        holder.showCaret(true);
        //set cover art
        String artistCoverUrl = API.getInstance().getImageArtistEndpoint(API.ImageType.ICON, artist.getId());
        holder.setImageUrl(artistCoverUrl);
    }

    private void onBindTrackViewHolder(TrackViewHolder holder, Track track) {
        //Check the downloaded or downloading status

        OfflineTrackStatus.updateTrackOfflineStatus(track);
        // Offline status is updated on the track before the holder is bound, so a row that is
        // rebound after a refresh reflects the current download state.
        if (track.isForSale()) {
            String priceText = "";
            // The currency follows the preferred payment method: ETHIO_TELE shows the birr price,
            // while GOOGLE_PLAY and NONE both show the USD price.
            switch (BuyManager.preferedPaymentMethod(searchFragment.getActivity())) {
                case ETHIO_TELE:
                    priceText = searchFragment.getResources().getString(R.string.price_etb, track.getPriceBirr());
                    break;
                case GOOGLE_PLAY:
                case NONE:
                    priceText = searchFragment.getResources().getString(R.string.price_usd, track.getPriceUSD());
                    break;
            }
            holder.getBuyText().setText(priceText);
            holder.getBuyText().setOnClickListener(searchFragment);
            // The tag carries the track to the fragment, which is this buy view's click listener.
            holder.getBuyText().setTag(track);
        }
        holder.setTrack(track);
        holder.setOnClickListener(searchFragment);
    }
}
