/*
 * Lets the user add one or more tracks to a listener playlist, either a new one named in the text
 * field or an existing one picked from a list of radio rows. onCreate reads the track ids from the
 * arguments, loads the tracks and the listener playlists from the local database, and drops
 * radio-only tracks that are not offline. onCreateView builds a header for the first track and one
 * row per playlist, and stores each Playlist in the tag of its radio button. Saving starts from
 * the toolbar menu or the keyboard: handleSave reads the name or the checked radio and calls
 * PlaylistAPI, then stores the result locally and closes on success. The text field and the rows
 * clear each other, so a typed name and a checked playlist do not stand together.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class ManageAddFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Log tag used only when building a save request throws.
     */
    private static final String TAG = "ManageAddFragment";
    /**
     * Listener playlists from the local database, one radio row each; they stay null if the
     * fragment has no arguments.
     */
    private List<Playlist> playlists;
    private List<Track> tracks;
    /**
     * One radio per playlist row, in the same order as playlists and tagged with its Playlist. It
     * is cleared in onCreateView, so a rebuilt view does not keep buttons from an earlier one.
     */
    private ArrayList<RadioButton> radios = new ArrayList<>();
    private EditText nameEdit;
    /**
     * Shows how many characters the typed playlist name has.
     */
    private TextView countText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt gives 0 for a missing key, so a positive TRACK_ID takes precedence and the
            // TRACK_IDS list is used only otherwise.
            int trackId = getArguments().getInt(Constant.TRACK_ID);
            ArrayList<Integer> trackIds = getArguments().getIntegerArrayList(Constant.TRACK_IDS);

            if (trackId > 0) {
                tracks = new ArrayList<>();
                Track track = Global.getDatabaseManager().getTrack(trackId);
                // An id the database does not know leaves the list empty instead of holding null.
                if (track != null) {
                    tracks.add(track);
                }
            } else if (!Util.isEmpty(trackIds)) {
                tracks = Global.getDatabaseManager().getTracks(trackIds);
            }

            // Removal goes through the iterator because removing inside a for-each loop would
            // throw ConcurrentModificationException.
            Iterator<Track> iterator = tracks.iterator();

            // Radio-only tracks can only be added when they are available offline
            while (iterator.hasNext()) {
                Track track = iterator.next();

                if (track.isRadioOnly() && !OfflineTrackStatus.isTrackOffline(track, null)) {
                    iterator.remove();
                }
            }

            playlists = Global.getDatabaseManager().getListenerPlaylists();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_add, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleRes());
        toolbar.inflateMenu(R.menu.menu_playlist_add);
        toolbar.setOnMenuItemClickListener(this);

        countText = (TextView) view.findViewById(R.id.manage_add_count);
        nameEdit = (EditText) view.findViewById(R.id.manage_add_name);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnEditorActionListener(this);

        // The header shows the first track, and its album and artist ids pick the cover image.
        // With no track left to add, it stays empty.
        if (!tracks.isEmpty()) {
            Integer albumId = tracks.get(0).getAlbumId();
            Integer artistId = tracks.get(0).getArtistId();
            // With three tracks, the title is the first track's name followed by manage_add_suffix
            // formatted with 2.
            String title = tracks.get(0).getName() + (tracks.size() > 1 ? getString(R.string.manage_add_suffix, tracks.size() - 1) : "");
            String album = tracks.get(0).getAlbumName();
            String artist = getString(R.string.manage_artist_title, tracks.get(0).getArtistName());

            ((TextView)view.findViewById(R.id.manage_add_title)).setText(title);
            ((TextView)view.findViewById(R.id.manage_add_album)).setText(album);
            ((TextView)view.findViewById(R.id.manage_add_artist)).setText(artist);

            // Picasso loads the cover asynchronously into the header image.
            Picasso.with(getContext()).load(API.getInstance().getImageEndpoint(API.ImageType.COVER, albumId, artistId)).into((ImageView)view.findViewById(R.id.manage_add_image));
        }

        ViewGroup layout = (ViewGroup) view.findViewById(R.id.manage_add_lists);

        // INVISIBLE hides the select label but keeps its space when there are no playlists.
        view.findViewById(R.id.manage_add_select).setVisibility(playlists.size() == 0 ? View.INVISIBLE : View.VISIBLE);

        radios.clear();

        for (Playlist playlist : playlists) {
            // The row takes its layout params from the list but is attached by the explicit
            // addView below. Child 0 is the title and child 1 the radio, and onClick relies on
            // that order.
            ViewGroup item = (ViewGroup)inflater.inflate(R.layout.row_manage_add, layout, false);
            item.setOnClickListener(this);
            ((TextView)item.getChildAt(0)).setText(playlist.getTitle());
            RadioButton radio = (RadioButton)item.getChildAt(1);
            radio.setTag(playlist);
            // Taps go to the row's click listener instead of the radio itself, so onClick can keep
            // at most one radio checked.
            radio.setClickable(false);
            radios.add(radio);
            layout.addView(item);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Toolbar)view.findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.abc_ic_clear_material);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu item saves; it returns true to consume the click.
        handleSave();
        return true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The hardware Enter key or the keyboard's Done action both save. Returning false leaves
        // the event to the default handling.
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            handleSave();
        }

        return false;
    }

    /**
     * A non-empty name wins over a checked playlist. For example, the name "Road" with a playlist
     * checked creates a new playlist called "Road". With no name and nothing checked, nothing is
     * sent.
     */
    private void handleSave() {
        String name = nameEdit.getText().toString();
        Playlist selected = null;

        // The first checked radio decides the target; onClick and afterTextChanged keep at most
        // one checked.
        for (RadioButton radio : radios) {
            if (radio.isChecked()) {
                selected = (Playlist)radio.getTag();
                break;
            }
        }

        try {
            // A typed name creates a new playlist; otherwise the tracks go into the selected one
            if (!Util.isEmpty(name)) {
                // The new playlist carries the typed name and the filtered tracks.
                final Playlist playlist = new Playlist(null, null, name, null, null, tracks);
                PlaylistAPI.createListenerPlaylist(playlist).addListener(new PromiseListener<Playlist>() {
                    @Override
                    public void onPromiseUpdate(Promise<Playlist> promise) {
                        switch (promise.getStatus()) {
                            case LOADING:
                                // Each LOADING update dismisses any earlier dialog before showing
                                // a new one, so two dialogs do not pile up.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                progressDialog = UIUtil.showProgressDialog(getContext(), getString(R.string.dialog_title_loading), getString(R.string.manage_dialog_saving), true, false);
                                break;
                            case SUCCESS:
                                // On success the playlist returned by the server, not the local
                                // object, is stored in the database before the fragment closes.
                                Global.getDatabaseManager().setListenerPlaylist(promise.getModel(), false);
                                progressDialog.dismiss();
                                close();
                                break;
                            case FAILURE:
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                dialogBuilder.setMessage(promise.getErrorMessage());
                                dialogBuilder.show();
                                break;
                        }
                    }
                });
            } else if (selected != null) {
                final Playlist playlist = selected;
                // The tracks are appended to the selected playlist object itself before the
                // request. That same object is what gets stored locally on success.
                playlist.addTracks(tracks);
                PlaylistAPI.changeListenerPlaylist(selected).addListener(new PromiseListener<Boolean>() {
                    @Override
                    public void onPromiseUpdate(Promise<Boolean> promise) {
                        switch (promise.getStatus()) {
                            case LOADING:
                                // Unlike the create path, this branch also checks that the old
                                // dialog is still showing before dismissing it.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                progressDialog = UIUtil.showProgressDialog(getContext(), getString(R.string.dialog_title_loading), getString(R.string.manage_dialog_saving), true, false);
                                break;
                            case SUCCESS:
                                Global.getDatabaseManager().setListenerPlaylist(playlist, false);
                                progressDialog.dismiss();
                                close();
                                break;
                            case FAILURE:
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                dialogBuilder.setMessage(promise.getErrorMessage());
                                dialogBuilder.show();
                                break;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Only a JSONException raised while building the request ends up here. It is logged
            // and shown as the request's failure would be.
            Log.e(TAG, e.getMessage(), e);
            dialogBuilder.setTitle(getString(R.string.dialog_title_error));
            dialogBuilder.setMessage(e.getMessage());
            dialogBuilder.show();
        }
    }

    @Override
    public void onClick(View view) {
        for (RadioButton radio : radios) {
            radio.setChecked(false);
        }

        // The clicked view is a row; its child 1 is the radio to check.
        RadioButton selected = (RadioButton)((ViewGroup)view).getChildAt(1);
        selected.setChecked(true);

        // Clearing the text fires afterTextChanged with an empty name, which leaves the radios
        // alone. The next line then replaces the count with the zero-count string.
        nameEdit.setText(null);
        nameEdit.clearFocus();
        countText.setText(R.string.manage_add_count_zero);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Any typed character unchecks every radio, so a name and a selection do not stand
        // together. An empty name leaves the radios as they are.
        String name = editable.toString();
        countText.setText(getString(R.string.manage_add_count, name.length()));

        if (!Util.isEmpty(name)) {
            for (RadioButton radio : radios) {
                radio.setChecked(false);
                radio.clearFocus();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard that the name field may have opened when the fragment leaves the
        // foreground.
        ContextUtil.hideKeyboard(getView());
    }

    @Override
    public int getTitleRes() {
        // onCreateView sets this string as the toolbar title.
        return R.string.fragment_manage_add;
    }
}
