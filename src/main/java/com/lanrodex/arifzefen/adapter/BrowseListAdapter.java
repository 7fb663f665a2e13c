/*
 * Turns a list of catalogs into a flat RecyclerView: a label row for each catalog, followed by its
 * playlists three to a row. setCatalogs builds the flat list of DataHolder entries, and every
 * count, type, id and bind method reads it by position. An entry with a catalog is a label and an
 * entry without one is a playlist row. While the list is empty a single placeholder row is shown.
 * Label buttons and playlist cells pass their clicks to the fragment.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.BrowseFragment;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.LabelViewHolder;
import com.lanrodex.arifzefen.holder.RowViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BrowseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BrowseFragment browseFragment;

    /**
     * Flat row list rebuilt by setCatalogs; it is empty until the first call.
     */
    private ArrayList<DataHolder> dataHolders = new ArrayList<>();

    public BrowseListAdapter(BrowseFragment browseFragment) {
        this.browseFragment = browseFragment;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A playlist row takes its left playlist's id times ten. setCatalogs fills the left slot
        // of every row, so that playlist is never null. Label and placeholder rows keep their
        // position as their id.
        if (!dataHolders.isEmpty() && getItemViewType(position) == RowViewHolder.TYPE) {
            DataHolder dataHolder = dataHolders.get(position);
            Playlist playlist = dataHolder.getLeftPlaylist();
            return playlist.getId().intValue() * 10;
        }

        return position;
    }

    @Override
    public int getItemCount() {
        // One placeholder row stands in for an empty list.
        return !dataHolders.isEmpty() ? dataHolders.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (dataHolders.size() == 0) {
            return EmptyViewHolder.TYPE;
        }

        Catalog catalog = dataHolders.get(position).getCatalog();
        // Only label entries carry a catalog, so a null catalog marks a playlist row.
        return catalog != null ? LabelViewHolder.TYPE : RowViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;
        switch (viewType) {
            case EmptyViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_empty, parent, false);
                holder = new EmptyViewHolder(view);
                EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
                // The placeholder shows the loading_empty text and is never bound, because
                // onBindViewHolder returns early for it.
                emptyHolder.setText(R.string.loading_empty);
                break;

            case LabelViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_label, parent, false);
                holder = new LabelViewHolder(view);
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                labelHolder.getMoreButton().setOnClickListener(browseFragment);
                break;

            case RowViewHolder.TYPE:
                view = inflater.inflate(R.layout.row_cols_3, parent, false);
                holder = new RowViewHolder(view);
                RowViewHolder rowHolder = (RowViewHolder) holder;
                rowHolder.leftCardView.setOnClickListener(browseFragment);
                rowHolder.centerCardView.setOnClickListener(browseFragment);
                rowHolder.rightCardView.setOnClickListener(browseFragment);
                rowHolder.leftMoreView.setOnClickListener(browseFragment);
                rowHolder.centerMoreView.setOnClickListener(browseFragment);
                rowHolder.rightMoreView.setOnClickListener(browseFragment);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == EmptyViewHolder.TYPE) {
            return;
        }

        DataHolder dataHolder = dataHolders.get(position);
        switch (getItemViewType(position)) {
            case LabelViewHolder.TYPE:
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                Catalog catalog = dataHolder.getCatalog();
                // The catalog travels as the more button's tag to the fragment's listener. The
                // button shows only when the catalog holds more than the three playlists of its
                // first row.
                labelHolder.getMoreButton().setTag(catalog);
                labelHolder.getLabelText().setText(catalog.getTitle());
                if (catalog.getPlaylists().size() > 3) {
                    labelHolder.getMoreButton().setVisibility(View.VISIBLE);
                } else {
                    labelHolder.getMoreButton().setVisibility(View.GONE);
                }
                break;

            case RowViewHolder.TYPE:
                RowViewHolder rowHolder = (RowViewHolder) holder;
                // Missing center or right playlists are passed through as null slots.
                rowHolder.onBindViewHolder(new Groupable[]{
                        dataHolder.getLeftPlaylist(),
                        dataHolder.getCenterPlaylist(),
                        dataHolder.getRightPlaylist()
                }, null);
                break;
        }
    }

    public void setCatalogs(List<Catalog> catalogs) {
        if (catalogs == null) {
            throw new IllegalArgumentException("Catalog list cannot be null");
        }

        // Each call replaces every previous row.
        dataHolders.clear();
        for (Catalog catalog : catalogs) {
            dataHolders.add(new DataHolder(catalog));

            List<Playlist> playlists = catalog.getPlaylists();

            // Each catalog must contain at least one playlist, because get(0) throws on an empty
            // list.
            Playlist leftPlaylist = playlists.get(0);
            Playlist centerPlaylist = (1 < playlists.size()) ? playlists.get(1) : null;
            Playlist rightPlaylist = (2 < playlists.size()) ? playlists.get(2) : null;
            dataHolders.add(new DataHolder(leftPlaylist, centerPlaylist, rightPlaylist));

            // Phones show only the first row of each catalog; tablets, as set by the is_tablet
            // resource, show every playlist. With 8 playlists, rowCount = ceil(8 / 3.0) = 3, so
            // rows 1 and 2 start at indexes 3 and 6. The last row holds playlists 6, 7 and null.
            if (browseFragment.getContext().getResources().getBoolean(R.bool.is_tablet)) {
                int rowCount = (int) Math.ceil(playlists.size() / 3.0);
                for (int row = 1; row < rowCount; row++) {
                    final int i = row * 3;
                    leftPlaylist = playlists.get(i);
                    centerPlaylist = (i + 1 < playlists.size()) ? playlists.get(i + 1) : null;
                    rightPlaylist = (i + 2 < playlists.size()) ? playlists.get(i + 2) : null;
                    dataHolders.add(new DataHolder(leftPlaylist, centerPlaylist, rightPlaylist));
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Either a label entry built from a catalog, or a row entry with up to three playlists.
     * getItemViewType tells the two apart by whether catalog is null.
     */
    private static class DataHolder {

        private Catalog catalog; // заголовок

        private Playlist leftPlaylist; // левый плейлист
        private Playlist centerPlaylist; // центральный плейлист
        private Playlist rightPlaylist; // правый плейлист

        public DataHolder(Catalog catalog) {
            this.catalog = catalog;
        }

        public DataHolder(Playlist left, Playlist center, Playlist right) {
            this.leftPlaylist = left;
            this.centerPlaylist = center;
            this.rightPlaylist = right;
        }

        public Catalog getCatalog() {
            return catalog;
        }

        public Playlist getLeftPlaylist() {
            return leftPlaylist;
        }

        public Playlist getCenterPlaylist() {
            return centerPlaylist;
        }

        public Playlist getRightPlaylist() {
            return rightPlaylist;
        }
    }

}
