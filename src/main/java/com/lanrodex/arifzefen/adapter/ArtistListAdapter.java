/*
 * Lays out one artist's screen in a RecyclerView. The order is an optional info row, a row for all
 * the artist's tracks, a row counting albums, and then the albums three to a row. setArtist loads
 * the tracks and albums from the local database and decides whether the info row appears; every
 * count, type, id and index method shifts by one when it does. Rows send clicks to the fragment,
 * with the relevant playlist or URL stored in a view tag. Album cells call back into this adapter
 * through RowViewHolder.OnBindListener for their subtitle and cover URL.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.ArtistFragment;
import com.lanrodex.arifzefen.holder.CountViewHolder;
import com.lanrodex.arifzefen.holder.RowViewHolder;
import com.lanrodex.common.Global;

import java.util.List;

public class ArtistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RowViewHolder.OnBindListener {

    private ArtistFragment artistFragment;

    /**
     * True when the artist has a biography, a page URL or an event URL. The info row then takes
     * position 0 and every other row moves down by one.
     */
    boolean showInfo;

    private Artist artist;
    /**
     * tracks and albums stay null until setArtist runs, so setArtist must be called before the
     * list asks for counts or views.
     */
    private Playlist tracks;
    private List<Playlist> albums;

    public ArtistListAdapter(ArtistFragment artistFragment) {
        this.artistFragment = artistFragment;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // offset is the number of header rows before the first album row.
        final int offset = showInfo ? 3 : 2;

        // Header rows keep their position as their id. Rows from offset onward take an album id
        // times ten, looked up at position minus offset.
        if (!albums.isEmpty() && position >= offset) {
            final int albumPosition = position - offset;
            return albums.get(albumPosition).getId().intValue() * 10;
        }

        return position;
    }

    @Override
    public int getItemCount() {
        final int offset = showInfo ? 1 : 0;
        // Header rows plus album rows of three, rounded up. With the info row and 7 albums this is
        // 3 + ceil(7 / 3.0) = 3 + 3 = 6 rows.
        return 2 + offset + (int) Math.ceil(albums.size() / 3.0);
    }

    @Override
    public int getItemViewType(int position) {
        if (showInfo) {
            switch (position) {
                case 0:
                    return InfoViewHolder.TYPE;
                case 1:
                    return AllTracksViewHolder.TYPE;
                case 2:
                    return CountViewHolder.TYPE;
            }
        } else {
            switch (position) {
                case 0:
                    return AllTracksViewHolder.TYPE;
                case 1:
                    return CountViewHolder.TYPE;
            }
        }

        // Every position after the header rows is an album row.
        return RowViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unrecognised view type leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;
        switch (viewType) {
            case AllTracksViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_artist_tracks, parent, false);
                viewHolder = new AllTracksViewHolder(view);
                viewHolder.itemView.setOnClickListener(artistFragment);

                AllTracksViewHolder tracksViewHolder = (AllTracksViewHolder) viewHolder;
                tracksViewHolder.playButton.setOnClickListener(artistFragment);

                // The track count is written once, when the holder is created, not in
                // onBindViewHolder. It therefore reflects the tracks loaded at that moment.
                tracksViewHolder.setCount(tracks.getSongsCount());
                break;

            case RowViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_cols_3, parent, false);
                viewHolder = new RowViewHolder(view);

                RowViewHolder rowHolder = (RowViewHolder) viewHolder;
                rowHolder.leftCardView.setOnClickListener(artistFragment);
                rowHolder.centerCardView.setOnClickListener(artistFragment);
                rowHolder.rightCardView.setOnClickListener(artistFragment);

                rowHolder.leftMoreView.setOnClickListener(artistFragment);
                rowHolder.centerMoreView.setOnClickListener(artistFragment);
                rowHolder.rightMoreView.setOnClickListener(artistFragment);
                break;

            case CountViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_count, parent, false);
                viewHolder = new CountViewHolder(view);

                CountViewHolder countHolder = (CountViewHolder) viewHolder;
                // The album count is also set only at creation, from the albums loaded at that
                // moment.
                countHolder.setAlbumsCount(albums.size());
                break;

            case InfoViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_artist_info, parent, false);
                viewHolder = new InfoViewHolder(view);

                InfoViewHolder infoViewHolder = (InfoViewHolder) viewHolder;
                infoViewHolder.pageButton.setOnClickListener(artistFragment);
                infoViewHolder.eventButton.setOnClickListener(artistFragment);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case RowViewHolder.TYPE: {
                final int offset = showInfo ? 1 : 0;

                RowViewHolder rowHolder = (RowViewHolder) holder;

                // Maps a row to its first album. With the info row, position 5 gives (5 - 2 - 1) *
                // 3 = 6, so with 7 albums the row holds album 6 followed by two null cells.
                final int index = (position - 2 - offset) * 3;
                Playlist leftAlbum = albums.get(index);
                Playlist centerAlbum = (index + 1 < albums.size()) ? albums.get(index + 1) : null;
                Playlist rightAlbum = (index + 2 < albums.size()) ? albums.get(index + 2) : null;
                // Passing this adapter lets the row call onBindSubtitle and onBindImageUrl for
                // each non-null album.
                rowHolder.onBindViewHolder(new Groupable[]{leftAlbum, centerAlbum, rightAlbum}, this);
                break;
            }

            case AllTracksViewHolder.TYPE: {
                AllTracksViewHolder tracksViewHolder = (AllTracksViewHolder) holder;
                // The tracks playlist is attached to both the row and its play button, so either
                // view that reaches the fragment's listener carries it.
                tracksViewHolder.itemView.setTag(tracks);
                tracksViewHolder.playButton.setTag(tracks);
                break;
            }

            case InfoViewHolder.TYPE: {
                InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
                // Each of the three parts shows only when its value is non-empty. The URLs reach
                // the fragment's listener as button tags.
                if (!Util.isEmpty(artist.getBiography())) {
                    infoViewHolder.infoText.setText(artist.getBiography());
                    infoViewHolder.infoText.setVisibility(View.VISIBLE);
                } else {
                    infoViewHolder.infoText.setVisibility(View.GONE);
                }
                if (!Util.isEmpty(artist.getPageUrl())) {
                    infoViewHolder.pageButton.setTag(artist.getPageUrl());
                    infoViewHolder.pageButton.setVisibility(View.VISIBLE);
                } else {
                    infoViewHolder.pageButton.setVisibility(View.GONE);
                }
                if (!Util.isEmpty(artist.getEventUrl())) {
                    infoViewHolder.eventButton.setTag(artist.getEventUrl());
                    infoViewHolder.eventButton.setVisibility(View.VISIBLE);
                } else {
                    infoViewHolder.eventButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public String onBindSubtitle(Groupable groupable) {
        // Every cell this adapter binds holds a Playlist from albums, so the cast succeeds for its
        // rows.
        Playlist playlist = (Playlist) groupable;
        int count = playlist.getSongsCount();
        if (count == 0) {
            return artistFragment.getContext().getString(R.string.tracks_count_zero);
        } else {
            return artistFragment.getResources().getQuantityString(R.plurals.tracks_count, count, count);
        }
    }

    @Nullable
    @Override
    public String onBindImageUrl(Groupable groupable) {
        Playlist album = (Playlist) groupable;
        // The cover comes from the album's first track. If the album does not hold that track, the
        // database is searched by its first song id, and the method returns null when neither
        // gives a track.
        Track firstTrack = album.getFirstTrack();
        if (firstTrack == null) {
            firstTrack = Global.getDatabaseManager().getTrack(album.getFirstSongId());
        }
        if (firstTrack != null) {
            return API.getInstance().getImageEndpoint(API.ImageType.COVER, firstTrack.getAlbumId(), firstTrack.getArtistId());
        }
        return null;
    }

    public void setArtist(Artist artist) {
        if (artist == null) {
            throw new IllegalArgumentException("Artist cannot be null");
        }

        this.artist = artist;

        // The info row appears if any one of the three fields is non-empty.
        showInfo = !Util.isEmpty(artist.getBiography())
                || !Util.isEmpty(artist.getPageUrl())
                || !Util.isEmpty(artist.getEventUrl());

        // Both lists come from the local database. No change notification is sent here, so the
        // list refreshes only when the caller notifies it.
        tracks = Global.getDatabaseManager().getTracksByArtistId(artist.getId());
        albums = Global.getDatabaseManager().getAlbumsByArtistId(artist.getId());
        // The tracks playlist gets a title formatted with the artist's name.
        tracks.setTitle(artistFragment.getString(R.string.artist_tracks_title, artist.getName()));
    }

    public static class AllTracksViewHolder extends RecyclerView.ViewHolder {

        /**
         * This holder's view type is 1 and InfoViewHolder's is 0. getItemViewType and
         * onCreateViewHolder both switch on these values.
         */
        public static final int TYPE = 1;

        private View playButton;
        private TextView countText;

        public AllTracksViewHolder(View itemView) {
            super(itemView);
            playButton = itemView.findViewById(R.id.artist_play);
            countText = itemView.findViewById(R.id.artist_count);
        }

        /**
         * Zero uses its own string, and other counts use the plural resource.
         */
        public void setCount(int count) {
            if (count == 0) {
                countText.setText(itemView.getContext().getString(R.string.tracks_count_zero));
            } else {
                countText.setText(itemView.getResources().getQuantityString(R.plurals.tracks_count, count, count));
            }
        }
    }

    public static class InfoViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;

        private View pageButton;
        private View eventButton;
        private TextView infoText;

        public InfoViewHolder(View itemView) {
            super(itemView);
            pageButton = itemView.findViewById(R.id.artist_page);
            eventButton = itemView.findViewById(R.id.artist_events);
            infoText = itemView.findViewById(R.id.artist_info);
        }
    }

}
