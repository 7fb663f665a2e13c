/*
 * Feeds an alphabetical artist list with A to Z section headers. setArtists records, for each
 * Latin capital letter, the row of the first artist whose name starts with it, and the
 * SectionIndexer methods convert between those rows and section numbers. getView binds each row's
 * name, track count and icon, and shows the letter only on the first row of its section. onScroll
 * asks a PinnedHeaderListView to refresh its floating header, which reads getPinnedHeaderState and
 * configurePinnedHeader. Section lookups take sections in letter order, so they match row
 * positions when artists arrive sorted by initial.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Artist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.ArtistsFragment;
import com.lanrodex.arifzefen.view.PinnedHeaderListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Индекс исполнителей.
 */
public class ArtistIndexAdapter extends BaseAdapter
        implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Only these 26 Latin capitals can open a section, and setArtists matches them
     * case-sensitively. An artist whose name starts with a lowercase or non-Latin character never
     * opens one.
     */
    private static final String[] alphabet = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    /**
     * Copy of sectionAlphabet that getSections returns; it is null until setArtists runs.
     */
    private Object[] sectionAlphabetArray;

    private Context context;
    private ArtistsFragment artistsFragment;

    private List<Artist> artists;
    /**
     * Letters that are present, in the order their first artist appears.
     */
    private ArrayList<String> sectionAlphabet;
    /**
     * Maps a letter's index in alphabet to the row where its section starts. Because it is sparse
     * and sorted by key, valueAt(n) is the start of the n-th letter present: with only B and D
     * present, valueAt(0) belongs to B and valueAt(1) to D.
     */
    private SparseIntArray sectionIndices;

    /**
     * The fragment supplies the context for inflation and strings, and it also serves as the click
     * listener for every row.
     */
    public ArtistIndexAdapter(ArtistsFragment fragment) {
        this.artistsFragment = fragment;
        this.context = fragment.getContext();

        sectionIndices = new SparseIntArray();
        sectionAlphabet = new ArrayList<>();
        artists = new ArrayList<>();
    }

    public void setArtists(List<Artist> artists) {
        // A null list becomes an empty one, so getCount and the section tables remain usable.
        if (artists == null) {
            artists = new ArrayList<>();
        }
        this.artists = artists;

        // The row position of each artist; only artists with a non-empty name start a section.
        int position = 0;
        sectionIndices.clear();
        sectionAlphabet.clear();

        for (Artist artist: artists) {
            if (artist.getName() != null && artist.getName().length() > 0) {
                String initial = Character.toString(artist.getName().charAt(0));
                for (int i = 0; i < alphabet.length; i++) {
                    // The get(i, -1) test keeps only the first artist for each letter. With Adam,
                    // Alice and Bob, section A starts at row 0 and section B at row 2.
                    if (sectionIndices.get(i, -1) == -1 && alphabet[i].equals(initial)) {
                        sectionIndices.put(i, position);
                        sectionAlphabet.add(alphabet[i]);
                        break;
                    }
                }
            }
            // Counts every artist, named or not, so the stored starts are real row positions.
            position++;
        }

        // Copied once here, so getSections does no work on each call.
        sectionAlphabetArray = sectionAlphabet.toArray();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int position) {
        return artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id's int value becomes the row id, which hasStableIds relies on.
        return artists.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in. The click listener is
        // attached once and stays with the view through recycling.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_artist_head, parent, false);
            convertView.setOnClickListener(artistsFragment);
        }
        bindView(convertView, position, (Artist) getItem(position));
        return convertView;
    }

    private void bindView(View view, int position, Artist artist) {
        // The tag carries the artist, so the view that reaches the fragment's click listener
        // identifies its artist.
        view.setTag(artist);

        TextView head = view.findViewById(R.id.artist_head);
        TextView name = view.findViewById(R.id.artist_title);
        TextView countText = view.findViewById(R.id.artist_count);
        ImageView image = view.findViewById(R.id.artist_image);

        name.setText(artist.getName());
        int tracksCount = artist.tracksCount();
        // A count of zero uses its own string instead of the plural resource.
        if (tracksCount == 0) {
            countText.setText(context.getString(R.string.tracks_count_zero));
        } else {
            countText.setText(context.getResources().getQuantityString(R.plurals.tracks_count, tracksCount, tracksCount));
        }

        // Picasso fetches the icon by artist id and shows bg_default until the icon arrives.
        Picasso.with(context)
                .load(API.getInstance().getImageArtistEndpoint(API.ImageType.ICON, artist.getId()))
                .placeholder(R.drawable.bg_default)
                .into(image);

        bindHeaderView(head, position);
    }

    private void bindHeaderView(View view, int position) {
        TextView header = (TextView) view;

        int section = getSectionForPosition(position);
        // The letter shows only on the row that starts its section. With A at 0 and B at 3, row 3
        // shows B, while row 4 also falls in section B and hides its header. With no sections,
        // getPositionForSection returns -1, so every header hides and getSections is never
        // indexed.
        if (getPositionForSection(section) == position) {
            String title = (String) getSections()[section];
            header.setText(title);
            header.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so rows with and without a
            // letter share one layout.
            header.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Negative positions, an empty list and a list with no section (no name starts with a
        // letter of the alphabet) return 0.
        if (position < 0 || getCount() == 0 || sectionIndices.size() == 0) {
            return 0;
        }

        // The header should get pushed up if the top item shown
        // is the last item in a section for a particular letter.
        int section = getSectionForPosition(position);
        // With A starting at 0 and B at 3, row 2 is in section 0 and the next section starts at 3.
        // Since 2 == 3 - 1, the state is 2.
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        // Every other row gets state 1, including every row of the last section, where
        // getPositionForSection(section + 1) returns -1.
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, float alphaValue) {
        TextView textView = (TextView) header;

        // Uses the same section lookup as the in-row headers; the pinned view takes the given
        // alpha unchanged.
        int section = getSectionForPosition(position);
        String title = (String) getSections()[section];
        textView.setText(title);
        textView.setAlpha(alphaValue);
    }

    @Override
    public Object[] getSections() {
        return sectionAlphabetArray;
    }

    @Override
    public int getPositionForSection(int section) {
        // Sections out of range give -1, and getPinnedHeaderState relies on this for the section
        // after the last.
        if (section < 0 || section >= sectionIndices.size()) {
            return -1;
        }
        return sectionIndices.valueAt(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section whose start is at or before the position. With starts 0, 3 and
        // 7, position 5 passes i = 0 and i = 1, then stops at 7 > 5, giving 1. Positions before
        // the first start give 0.
        int section = 0;
        for (int i = 0; i < sectionIndices.size(); i++) {
            if (sectionIndices.valueAt(i) > position) {
                break;
            }
            section = i;
        }
        return section;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // обновить закреплённый хедер
        if (listView instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) listView).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from artist ids through getItemId, so they follow the data rather than the
        // position.
        return true;
    }
}
