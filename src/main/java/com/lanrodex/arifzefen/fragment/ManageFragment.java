/*
 * Shows the user's playlists as cards and lets the user play, share, rename, delete or sync each
 * one. The list is filled by onUserFinish, which runs once after the first layout pass and again
 * whenever SyncManager calls back while the fragment sits between onResume and onPause. Taps on a
 * card or its more button reach onClick, which stores the tapped playlist in selectedPlaylist. The
 * popup item chosen afterwards acts on that stored playlist in onMenuItemClick. Server changes go
 * through PlaylistAPI promises, whose LOADING, SUCCESS and FAILURE updates drive a progress
 * dialog, the local database and the adapter.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.ManageListAdapter;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.OfflineManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.IconPopupMenu;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.lanrodex.media.RadioPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements three listener interfaces so that the adapter, the popup menus and SyncManager can
 * all call back into this one instance.
 */
public class ManageFragment extends BaseFragment implements View.OnClickListener, IconPopupMenu.OnMenuItemClickListener, SyncManager.OnUserFinishListener
{
    private static final String TAG = "ManageFragment";

    /**
     * The adapter is built with this fragment as its click listener, which is how card and
     * more-button taps reach onClick below.
     */
    private ManageListAdapter manageListAdapter = new ManageListAdapter(this);
    /**
     * Written at the start of every onClick. The popup items and the dialog and promise callbacks
     * read this field when they run rather than holding their own copy, so they act on whichever
     * playlist was tapped last.
     */
    private Playlist selectedPlaylist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = inflater.inflate(R.layout.fragment_manage, container, false);
        // load the playlists once, after the first layout pass
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Unregistering first makes the load run only once, because the global layout
                // listener would otherwise fire again on every later layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onUserFinish();
            }
        });

        // The inflated root is cast straight to RecyclerView, so the root of fragment_manage must
        // be a RecyclerView or this throws ClassCastException.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.addItemDecoration(new SpacingItemDecoration(false));
        recyclerView.setAdapter(manageListAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the main menu does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onClick(View v)
    {
        // Each card and more view must carry its Playlist as the view tag, because every branch
        // below relies on this cast.
        selectedPlaylist = (Playlist) v.getTag();

        switch(v.getId())
        {
            // play
            case R.id.card_center:
            case R.id.card_left:
            case R.id.card_right:
                // The track list is read from the database once. The dialog callback then uses
                // that same list, so it queues exactly the tracks that CheckUtil was shown.
                final List tracks = Global.getDatabaseManager().getTracks(selectedPlaylist);
                CheckUtil.checkPlay(ManageFragment.this, tracks, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The neutral button queues the playable tracks on the player, and the
                        // positive button switches the sidebar to the radio screen. Any other
                        // button value does nothing.
                        switch(which)
                        {
                            case AlertDialog.BUTTON_NEUTRAL:
                                RadioPlayer player = MainApp.getPlayer();
                                if(player != null)
                                {
                                    // Only tracks that pass availableTracksOnly are queued. If no
                                    // player exists yet, nothing happens.
                                    player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
                                }
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                ((MainActivity) ManageFragment.this.getActivity()).getSidebarLayout().setToRadio();
                                break;
                        }
                    }
                });
                break;

            case R.id.more_center:
            case R.id.more_left:
            case R.id.more_right:
                IconPopupMenu popupMenu = new IconPopupMenu(getActivity(), v);
                // The order of the checks sets the priority: a playlist that is a thumblist gets
                // the thumb menu even if it also matches a later test. Ordinary listener playlists
                // fall through to menu_manage.
                if(selectedPlaylist.isThumblist())
                {
                    popupMenu.inflate(R.menu.menu_manage_thumb);
                }
                else if(selectedPlaylist.isOfflineSubscriptionList())
                {
                    popupMenu.inflate(R.menu.menu_manage_subscription);
                }
                else if(selectedPlaylist.isOfflinePurchaseList())
                {
                    popupMenu.inflate(R.menu.menu_manage_purchase);
                }
                else
                {
                    popupMenu.inflate(R.menu.menu_manage);
                }
                // Routes the chosen popup item to onMenuItemClick, which acts on the
                // selectedPlaylist that was set a moment earlier in this method.
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_manage_tracks:
                ViewActivity.startPlaylistFragment(getActivity(), selectedPlaylist, true);
                break;
            case R.id.menu_manage_play:
                // Same play flow as a card tap, reached through the popup menu instead.
                final List tracks = Global.getDatabaseManager().getTracks(selectedPlaylist);
                CheckUtil.checkPlay(ManageFragment.this, tracks, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case AlertDialog.BUTTON_NEUTRAL:
                                RadioPlayer player = MainApp.getPlayer();
                                if(player != null)
                                {
                                    player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
                                }
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                ((MainActivity) ManageFragment.this.getActivity()).getSidebarLayout().setToRadio();
                                break;
                        }
                    }
                });
                break;

            case R.id.menu_manage_share:
                final List shareTracks = Global.getDatabaseManager().getTracks(selectedPlaylist);
                // Uses the same two-button pattern as play. Here the neutral button shares the
                // tracks, passing the playlist's title and album art URL along.
                CheckUtil.checkShare(getContext(), shareTracks, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case AlertDialog.BUTTON_NEUTRAL:
                                ShareManager.shareTracks(getContext(), shareTracks, selectedPlaylist.getTitle(), selectedPlaylist.getAlbumArtUrl(), true);
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                ((MainActivity) ManageFragment.this.getActivity()).getSidebarLayout().setToRadio();
                                break;
                        }
                    }
                });
                break;

            case R.id.menu_manage_delete:
                // Deletion sends no request until the user confirms with OK. Cancel only closes
                // the dialog.
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setTitle(R.string.manage_dialog_delete_title)
                    .setMessage(R.string.manage_dialog_delete_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Building the request can throw JSONException. In that case the
                                // error is logged, no progress dialog appears and the playlist
                                // stays as it was.
                                PlaylistAPI.deleteListenerPlaylist(selectedPlaylist).addListener(new PromiseListener<Boolean>()
                                {
                                    @Override
                                    public void onPromiseUpdate(Promise<Boolean> promise)
                                    {
                                        switch(promise.getStatus())
                                        {
                                            case LOADING:
                                                // Any dialog that is still showing is dismissed
                                                // before the field is replaced, so it is not left
                                                // open with no reference to it.
                                                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                                progressDialog = UIUtil.showProgressDialog(getContext(), getString(R.string.dialog_title_loading), getString(R.string.manage_dialog_deleting), true, false);
                                                break;
                                            case SUCCESS:
                                                // After the server confirms, the local record is
                                                // updated with the flag set to true. The adapter's
                                                // list is then rebuilt with the thumbs playlist
                                                // first and the listener playlists after it, the
                                                // same order onUserFinish uses.
                                                Global.getDatabaseManager().setListenerPlaylist(selectedPlaylist, true);
                                                List<Playlist> playlists = new ArrayList<>();
                                                playlists.add(Global.getDatabaseManager().getThumbsPlaylist(true));
                                                playlists.addAll(Global.getDatabaseManager().getListenerPlaylists());
                                                manageListAdapter.setPlaylists(playlists);
                                                manageListAdapter.notifyDataSetChanged();
                                                progressDialog.dismiss();
                                                break;
                                            case FAILURE:
                                                if(progressDialog != null) progressDialog.dismiss();
                                                // dialogBuilder comes from the base class. Its title
                                                // and message are overwritten here with the
                                                // promise's error text before it is shown.
                                                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                                dialogBuilder.setMessage(promise.getErrorMessage());
                                                dialogBuilder.show();
                                                break;
                                        }
                                    }
                                });
                            }
                            catch(JSONException e)
                            {
                                Log.e(TAG, e.getMessage(), e.getCause());
                            }
                            // The confirmation dialog closes as soon as the request has been
                            // started, or has failed to start. From then on, progress and errors
                            // appear only through the promise callbacks.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    })
                    .show();
                break;

            case R.id.menu_manage_rename:
                // The layout is inflated with no parent, so its root must be a TextInputLayout
                // containing the manage_name_edit field.
                final TextInputLayout nameEditLayout = (TextInputLayout) View.inflate(getContext(), R.layout.dialog_manage_rename, null);
                final TextInputEditText nameEdit = (TextInputEditText) nameEditLayout.findViewById(R.id.manage_name_edit);
                // Pre-filling the current title lets the user edit the existing name rather than
                // retype it.
                nameEdit.setText(selectedPlaylist.getTitle());

                // The positive button is given a null listener here. Its real handler is attached
                // in onShow below, so that validation can keep the dialog open.
                final AlertDialog renameDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setTitle(R.string.manage_rename_title)
                    .setView(nameEditLayout)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    }).create();

                final View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String name = nameEdit.getText().toString();
                        // Only an empty string is rejected; the text is not trimmed, so a name
                        // made of spaces passes. On rejection, the error is shown under the field,
                        // focus returns to it and the dialog stays open.
                        if(name.length() == 0)
                        {
                            nameEditLayout.setError(getString(R.string.manage_rename_error));
                            nameEdit.requestFocus();
                        }
                        else
                        {
                            final String oldName = selectedPlaylist.getTitle();
                            // The new title is set before the request so that the list shows it at
                            // once. It is put back on FAILURE and in the JSONException branch, and
                            // each of those paths restores the old value.
                            selectedPlaylist.setTitle(name);
                            try
                            {
                                PlaylistAPI.changeListenerPlaylist(selectedPlaylist).addListener(new PromiseListener<Boolean>()
                                {
                                    @Override
                                    public void onPromiseUpdate(Promise<Boolean> promise)
                                    {
                                        switch(promise.getStatus())
                                        {
                                            case LOADING:
                                                if(progressDialog != null) progressDialog.dismiss();
                                                progressDialog = UIUtil.showProgressDialog(getContext(), getString(R.string.dialog_title_loading), getString(R.string.manage_dialog_saving), true, false);
                                                break;
                                            case SUCCESS:
                                                // The title was already changed locally, so success
                                                // only needs a redraw to show it.
                                                manageListAdapter.notifyDataSetChanged();
                                                progressDialog.dismiss();
                                                break;
                                            case FAILURE:
                                                selectedPlaylist.setTitle(oldName);
                                                // The redraw after restoring the old title undoes
                                                // the optimistic rename in the visible list.
                                                manageListAdapter.notifyDataSetChanged();
                                                if(progressDialog != null) progressDialog.dismiss();
                                                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                                dialogBuilder.setMessage(promise.getErrorMessage());
                                                dialogBuilder.show();
                                                break;
                                        }
                                    }
                                });
                            }
                            catch(JSONException e)
                            {
                                // No request went out, so the old title comes back.
                                selectedPlaylist.setTitle(oldName);
                                Log.e(TAG, e.getMessage(), e.getCause());
                            }
                            renameDialog.dismiss();
                        }
                    }
                };
                nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
                    {
                        // A hardware Enter key event or the keyboard's Done action both run the
                        // same check as the OK button. For IME actions keyEvent can be null, which
                        // is why the null test comes before the key code is read.
                        if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || action == EditorInfo.IME_ACTION_DONE)
                        {
                            // Passing null is harmless because the listener never reads its view
                            // argument.
                            listener.onClick(null);
                        }
                        // Returning false leaves the event unconsumed, so the editor's default
                        // handling still runs after the check.
                        return false;
                    }
                });
                renameDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        // The button exists only once the dialog is shown, which is why this
                        // happens in onShow. Replacing its listener skips AlertDialog's automatic
                        // dismiss, so the empty-name error can keep the dialog open, and a valid
                        // name closes it through the explicit dismiss in the listener.
                        Button okButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(listener);
                    }
                });
                renameDialog.show();
                break;

            case R.id.menu_manage_sync:
                // Both branches download the missing offline track files. A purchase list passes
                // true and every other playlist passes false.
                if(selectedPlaylist.isOfflinePurchaseList())
                {
                    OfflineManager.downloadMissingOfflineTrackFiles(getActivity(), true);
                }
                else
                {
                    OfflineManager.downloadMissingOfflineTrackFiles(getActivity(), false);
                }
                break;
        }

        // Every item, including an id that no case matches, is reported as handled.
        return true;
    }

    @Override
    public int getTitleRes()
    {
        return R.string.fragment_manage;
    }

    public void onResume()
    {
        super.onResume();
        // Listening only while resumed means sync completions that arrive while the fragment is
        // paused do not reload the list. The first load comes from the layout listener in
        // onCreateView instead.
        SyncManager.addUserListener(this);
    }

    public void onPause()
    {
        super.onPause();
        // Removal mirrors the registration in onResume, so SyncManager stops holding this fragment
        // as a listener while it is not in the foreground.
        SyncManager.removeUserListener(this);
    }

    @Override
    public void onUserFinish()
    {
        // A fresh list is built on each call. The thumbs playlist comes first, and either source
        // is skipped when the database returns null, so the adapter can receive an empty list but
        // never a null one.
        List<Playlist> playlists = new ArrayList<>();

        Playlist thumbPlaylist = Global.getDatabaseManager().getThumbsPlaylist(true);
        if(thumbPlaylist != null) playlists.add(thumbPlaylist);
        List<Playlist> listenerPlaylists = Global.getDatabaseManager().getListenerPlaylists();
        if(listenerPlaylists != null) playlists.addAll(listenerPlaylists);

        manageListAdapter.setPlaylists(playlists);
    }
}
