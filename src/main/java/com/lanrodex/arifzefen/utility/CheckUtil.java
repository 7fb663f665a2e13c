/*
 * Gates play, save and share actions on tracks against their offline and sale status. The play and
 * save checks first recompute each track's offline flag with OfflineTrackStatus and store it on
 * the track, then treat a for-sale or radio-only track that is not offline as blocked.
 * Single-track checks return a boolean and show a dialog when blocked. List checks instead hand
 * control to the supplied listener, either from a dialog button or directly with a null dialog and
 * BUTTON_NEUTRAL, so callers continue there. availableTracksOnly filters by the stored flags
 * without recomputing them.
 */
package com.lanrodex.arifzefen.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.common.utility.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckUtil {

    /**
     * Returns false for a null or blocked track and true otherwise; the dialog is shown without
     * waiting, so the result never depends on what the user picks in it.
     */
    public static boolean canPlay(final BaseFragment fragment, final Track track) {
        if (track == null)
            return false;
        // The refreshed flag is written back onto the track, so later reads such as
        // availableTracksOnly see it.
        track.setAvailableOffline(OfflineTrackStatus.isTrackOffline(track, null));

        // The for-sale test comes first, so a track that is both for sale and radio-only gets the
        // purchase dialog rather than the radio one.
        if (track.isForSale() && !track.isAvailableOffline()) {
            new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_purchase_for_sale_only_track_title)
                    .setMessage(
                            fragment.getContext().getResources().getString(R.string.dialog_purchase_for_sale_only_track_message, track.getName())
                    )
                    .setNeutralButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.dialog_purchase_for_sale_only_track_purchase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BuyManager.purchaseTrack(track, fragment.getActivity());
                        }
                    })
                    .show();
            return false;
        } else if (track.isRadioOnly() && !track.isAvailableOffline()) {
            // Radio-only tracks that are not offline can't be played directly; the dialog's
            // content depends on whether the track's station is in the local database.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_radio_tracks)
                    .setNeutralButton(R.string.dialog_okay, null);
            // A null station drops the play-station button and switches to the no-station message.
            final Station station = Global.getDatabaseManager().getStation(track.getStationId());
            if (station != null) {
                builder.setMessage(R.string.radio_dialog_track_unavailable);
                builder.setPositiveButton(R.string.radio_dialog_play_station, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment is finished even when no player exists, so the dialog
                        // always closes the screen on this button.
                        if (MainApp.getPlayer() != null) {
                            MainApp.getPlayer().setStation(station, true);
                            Global.getDatabaseManager().setStation(station);
                        }
                        fragment.finish();
                    }
                });
            } else
                builder.setMessage(R.string.radio_dialog_track_unavailable_no_station);
            builder.show();

            // The has_station value reflects only whether the track carries a station id, not
            // whether the station lookup above found it; getId() must be non-null for the toString
            // call.
            HashMap<String, String> params = Analytics.getParams();
            params.put("track_id", track.getId().toString());
            params.put("has_station", (track.getStationId() != null) ? "yes" : "no");
            params.put("has_buy_link", !Util.isEmpty(track.getGPlayUrl()) ? "yes" : "no");
            Analytics.logEvent("radio_only_track", params);
            return false;
        }
        return true;
    }

    /**
     * Saving uses exactly the same rules and dialogs as playing.
     */
    public static boolean canSave(final BaseFragment fragment, final Track track) {
        return canPlay(fragment, track);
    }

    /**
     * Sharing is never blocked; the parameters are unused.
     */
    public static boolean canShare(final Context context, final Track track) {
        return true;
    }

    /**
     * A null list or listener returns without calling anything. Example: three tracks, one for
     * sale, one radio-only, one playable gives 2 of 3 blocked, so the single-track purchase dialog
     * is shown and the radio-only track is not mentioned.
     */
    public static void checkPlay(final BaseFragment fragment, final List<Track> tracks, DialogInterface.OnClickListener listener) {
        if (tracks == null || listener == null)
            return;

        List<Track> radioOnly = new ArrayList<>();
        List<Track> forSaleOnly = new ArrayList<>();


        // Each track lands in at most one bucket; for-sale takes priority over radio-only, and
        // offline tracks land in neither.
        for (Track track: tracks) {
            track.setAvailableOffline(OfflineTrackStatus.isTrackOffline(track, null));
            if (!track.isAvailableOffline()) {
                if (track.isForSale())
                    forSaleOnly.add(track);
                else if (track.isRadioOnly())
                    radioOnly.add(track);
            }
        }

        // When every track is blocked the dismiss button has no listener, so the caller is never
        // called back. An empty list also matches, since 0 equals 0, and shows this dialog.
        if (forSaleOnly.size() + radioOnly.size() == tracks.size()) {
            new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                    .setCancelable(true)
                    .setTitle(R.string.dialog_unavailable_tracks_title)
                    .setMessage(R.string.dialog_unavailable_tracks_message)
                    .setNegativeButton(R.string.dialog_dismiss, null)
                    .show();
            Analytics.logEvent("unavailable_tracks");
        } else if (forSaleOnly.size() > 0) {
            // One for-sale track gets a named purchase dialog; several get a generic message
            // without a purchase button. In both, OK passes control to the listener.
            if (forSaleOnly.size() == 1) {
                final Track thisTrack = forSaleOnly.get(0);
                new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(R.string.dialog_purchase_for_sale_only_track_title)
                        .setMessage(
                                fragment.getContext().getResources().getString(R.string.dialog_purchase_for_sale_only_track_message, thisTrack.getName())
                        )
                        .setNeutralButton(R.string.dialog_okay, listener)
                        .setPositiveButton(R.string.dialog_purchase_for_sale_only_track_purchase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BuyManager.purchaseTrack(thisTrack, fragment.getActivity());
                            }
                        })
                        .show();
            } else {
                new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(R.string.dialog_purchase_for_sale_only_tracks_title)
                        .setMessage(R.string.dialog_purchase_for_sale_only_tracks_message)
                        .setNeutralButton(R.string.dialog_okay, listener)
                        .show();
            }
            Analytics.logEvent("for_sale_only_tracks");
        } else if (radioOnly.size() > 0) {
            // Both buttons call the same listener, which tells them apart by the which argument
            // (BUTTON_NEUTRAL or BUTTON_POSITIVE); when nothing is blocked, the listener is called
            // directly with a null dialog, so it must accept one.
            new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_radio_tracks)
                    .setMessage(R.string.radio_dialog_tracks_unavailable)
                    .setNeutralButton(R.string.dialog_okay, listener)
                    .setPositiveButton(R.string.radio_dialog_view_stations, listener)
                    .show();
            Analytics.logEvent("radio_only_tracks");
        } else
            listener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Unlike checkPlay, an empty list reaches the listener directly, and no analytics event is
     * logged.
     */
    public static void checkSave(final BaseFragment fragment, final List<Track> tracks, DialogInterface.OnClickListener listener) {
        if (tracks == null || listener == null)
            return;

        for (Track track: tracks) {
            track.setAvailableOffline(OfflineTrackStatus.isTrackOffline(track, null));
            // The first blocked track shows the dialog and returns, so tracks after it keep their
            // old offline flags. Cancel dismisses without calling the listener.
            if ((track.isRadioOnly() || track.isForSale()) && !track.isAvailableOffline()) {
                new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(R.string.dialog_title_radio_tracks)
                        .setMessage(R.string.radio_dialog_tracks_unavailable)
                        .setNeutralButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.radio_dialog_view_stations, listener)
                        .show();
                return;
            }
        }

        listener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Only null-checks its inputs, then always proceeds through the listener with a null dialog.
     */
    public static void checkShare(final Context context, final List<Track> tracks, DialogInterface.OnClickListener listener) {
        if (tracks == null || listener == null)
            return;

        listener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Null or empty input yields a new empty list rather than null.
     */
    public static List<Track> availableTracksOnly(List<Track> tracks) {
        if (Util.isEmpty(tracks))
            return new ArrayList<>();
        List<Track> available = new ArrayList<>(tracks.size());
        for (Track track: tracks) {
            // Reads the stored offline flag without refreshing it, so the result depends on the
            // last check that wrote it.
            if ((!track.isForSale() && !track.isRadioOnly()) || track.isAvailableOffline())
                available.add(track);
        }
        return available;
    }

}
