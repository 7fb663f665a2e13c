/*
 * Runs the purchase of a single track from the UI. `purchaseTrack` logs an analytics event,
 * requires a logged-in user, and asks the server to check licensing for the preferred payment
 * method. On success it dispatches either to Google Play in-app billing or to an SMS carrier
 * purchase. A successful or free purchase marks the track offline and starts its download.
 * Failures show dialogs whose retry button restarts the whole flow from `purchaseTrack`, so login
 * and licensing are checked again. Every stage logs a "purchase" analytics event whose
 * purchase_state names the step reached.
 */
package com.lanrodex.arifzefen.offline.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.DeviceAPI;
import com.lanrodex.api.PurchaseAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.iab.IabManager;
import com.lanrodex.arifzefen.offline.OfflineManager;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.RegionUtil;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.DebugMode;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;
import java.util.UUID;

public class BuyManager
{
  /**
   * The int values are what the server receives, both in the licensing check and in purchase
   * notifications; NONE is -1.
   */
  public enum PaymentMethods
  {
    ETHIO_TELE(1),
    GOOGLE_PLAY(2),
    APPLE_ITUNES(3),
    NONE(-1),;

    private final int value;

    PaymentMethods(int x)
    {
      this.value = x;
    }

    public int getValue()
    {
      return this.value;
    }
  }

  private static final String TAG = "BuyManager";

  /**
   * Returns the preferred payment method.
   */
  public static PaymentMethods preferedPaymentMethod(Activity context)
  {
    // A debug override can force either method; it is checked before any device or store state.
    boolean simpleInPhoneMethodIsSelected = (DebugMode.forcedPaymentMethodForced() == DebugMode.PAYMENT_METHOD_FORCED_ETHIO_TELE);
    boolean googleMethodIsSelected = (DebugMode.forcedPaymentMethodForced() == DebugMode.PAYMENT_METHOD_FORCED_GOOGLE_PLAY);

    // Forcing Google Play suppresses the SMS route even when the device prefers SMS; without a
    // forced choice, SMS preference wins over Google Play availability.
    if (simpleInPhoneMethodIsSelected || (SMSPurchaseManager.isPreferedPaymentMethod(context) && !googleMethodIsSelected))
    {
      return PaymentMethods.ETHIO_TELE;
    }
    // Reached only when SMS is not chosen; NONE means neither route applies.
    if (googleMethodIsSelected || IabManager.SharedManager().isAvailableForPurchase())
    {
      return PaymentMethods.GOOGLE_PLAY;
    }
    return PaymentMethods.NONE;
  }

  public static boolean isNetworkConnected(Activity activity)
  {
    ConnectivityManager connMgr = (ConnectivityManager)
        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Tries the active network first, then mobile, then Wi‑Fi, and returns false only if none
    // reports connected.
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    return false;
  }

  public static void purchasePlaylist(Playlist playlist, final Activity activity)
  {
    // A playlist is bought by way of its first stored track.
    purchaseTrack(Global.getDatabaseManager().getTracks(playlist).get(0), activity);
  }

  public static void purchaseTrack(final Track track, final Activity activity)
  {
    if (!ContextUtil.isActivityValid(activity))
    {
      return;
    }

    HashMap<String, String> map = new HashMap<>();
    // This event is logged before the login check, so it also records attempts made without a
    // user.
    map.put("user_available", UserManager.getUser() != null ? "yes" : "no");
    map.put("track_id", (track != null ? track.getId() + "" : "null"));
    map.put("purchase_state", "pre_request");
    Analytics.logEvent("purchase", map);

    // Without a user, the auth screen opens with a purchase-login message and no licensing request
    // is made.
    if (UserManager.getUser() == null)
    {
      AuthActivity.startAuthActivity(activity, true, R.string.toast_purchase_login_required);
      return;
    }

    DeviceAPI.checkLicensing(preferedPaymentMethod(activity).getValue()/*3 - Apple Itunes, 2 - Google Play, 1 - Simple in Phone ID*/).addListener(new PromiseListener<Boolean>()
    {
      // Held across promise updates so that the SUCCESS or FAILURE update can dismiss the dialog
      // opened on LOADING.
      private ProgressDialog dialog;

      @Override
      public void onPromiseUpdate(final Promise<Boolean> promise)
      {
        // The promise can update after the activity has closed; dialogs are not shown on a dead
        // activity.
        if (!ContextUtil.isActivityValid(activity))
        {
          return;
        }

        switch (promise.getStatus())
        {
          case LOADING:
            dialog = UIUtil.showProgressDialog(activity, "", activity.getString(R.string.dialog_purchase_loading), true, false);
            break;
          case SUCCESS:
            if (dialog != null)
            {
              dialog.dismiss();
            }
            purchaseTrackPrivate(track, activity);

            break;
          case FAILURE:
            if (dialog != null)
            {
              dialog.dismiss();
            }
            // A licensing failure is presented as a connection problem; "try again" restarts from
            // purchaseTrack rather than retrying only the licensing call.
            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(R.string.dialog_no_internet_connection_title).setMessage(R.string.dialog_no_internet_connection_body).setNeutralButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_cta_text_try_again, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                BuyManager.purchaseTrack(track, activity);
              }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            break;
        }
      }

    });
  }

  private static void purchaseTrackPrivate(final Track track, final Activity activity)
  {
    // The preferred method is computed again here, after licensing, rather than reusing the value
    // sent to the server.
    final BuyManager.PaymentMethods preferedBuyMethod = BuyManager.preferedPaymentMethod(activity);
    switch (preferedBuyMethod)
    {
      case ETHIO_TELE:
        BuyManager.purchaseTrackSMS(track, activity);
        break;
      case GOOGLE_PLAY:
        BuyManager.purchaseTrackGooglePlay(track, activity);
        break;
      case NONE:
        // With no preferred method, Ethiopia's region still falls back to SMS; any other region
        // gets the error dialog with no extra message.
        if (API.getInstance().getRegion() == RegionUtil.Region.ETHIOPIA.getValue())
        {
          BuyManager.purchaseTrackSMS(track, activity);
        } else
        {
          BuyManager.purchaseTrackError(track, activity, null);
        }
        break;
    }

    // Logged after dispatch, with the preferred method's name, so a region fallback to SMS is
    // recorded as NONE.
    HashMap<String, String> map = new HashMap<>();
    map.put("payment_method", preferedBuyMethod.name());
    map.put("purchase_state", "requested");
    map.put("track_id", (track != null ? track.getId() + "" : "null"));
    Analytics.logEvent("purchase", map);
  }

  private static void purchaseTrackGooglePlay(final Track track, final Activity activity)
  {
    // One id per attempt, captured by the listener and sent with the purchase notification.
    final String transactionId = UUID.randomUUID().toString();

    // A missing or blank store SKU means the track cannot be bought through Google Play; the user
    // sees an "unavailable" dialog and the attempt ends.
    if (track.getStoreSKU() == null || track.getStoreSKU().trim().length() == 0)
    {
      new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).setCancelable(true).setTitle(R.string.dialog_purchase_track_unavailable_title).setMessage(R.string.dialog_purchase_track_unavailable_body).setNegativeButton(R.string.dialog_dismiss, null).show();
      HashMap<String, String> map = new HashMap<>();
      map.put("payment_method", PaymentMethods.GOOGLE_PLAY.name());
      map.put("purchase_state", "unavailable");
      map.put("track_id", (track != null ? track.getId() + "" : "null"));
      Analytics.logEvent("purchase", map);
      return;
    }

    IabManager.IabManagerPurchaseListener purchaseListener = new IabManager.IabManagerPurchaseListener()
    {
      @Override
      public boolean verifyCanPurchase(Track track)
      {
        // No extra check is made before billing starts.
        return true;
      }

      @Override
      public void purchaseStarted(Track track)
      {
      }

      @Override
      public void purchaseSucceded(final Track track)
      {
        // The track is marked for offline use and its download is started before the server is
        // told of the sale.
        track.setAvailableOffline(true);
        OfflineManager.downloadTrack(track, activity, true);
        Log.d(TAG, "Purchase successful, track: " + track);

        // A USD price that parses to 0, or that falls back to the 0.0 default, counts as a free
        // offer; for example "0.99" reports SALE_CONFIRMED and "0" reports FREE_OFFER.
        boolean isFreeOffer = (Util.optParseDouble(track.getPriceUSD(), 0.0d) == 0.0d);

        // A failed server notification is only logged; the toast and analytics still follow.
        try
        {
          PurchaseAPI.notifyPurchase(transactionId,
              PurchaseAPI.AssetType.TRACK,
              track.getId(),
              track.getPriceUSD(),
              PurchaseAPI.Currency.USD.name(),
              isFreeOffer ? PurchaseAPI.TransactionStatus.FREE_OFFER : PurchaseAPI.TransactionStatus.SALE_CONFIRMED,
              null,
              track.getStoreSKU(),
              PaymentMethods.GOOGLE_PLAY.getValue());
        } catch (Exception e)
        {
          Log.e(TAG, "Unable to notify server about the purchase", e);
        }
        MainApp.showToastLong(R.string.toast_purchase_payment_successful);
        HashMap<String, String> map = new HashMap<>();
        map.put("payment_method", BuyManager.PaymentMethods.GOOGLE_PLAY.name());
        map.put("purchase_state", isFreeOffer ? "free_offer" : "success");
        map.put("track_id", (track != null ? track.getId() + "" : "null"));
        Analytics.logEvent("purchase", map);
      }

      @Override
      public void purchaseFailed(Track track, IabManager.IabManagerPurchaseListener.PurchaseFailedReason reason, String message)
      {
        Log.e(TAG, "Purchase failed with reason " + reason + ", message " + message + ", track: " + track);
        // Only ERROR offers a retry dialog and CANCELLED only a toast; any other reason is just
        // logged and recorded.
        switch (reason)
        {
          case ERROR:
            purchaseTrackError(track, activity, null);
            break;
          case CANCELLED:
            MainApp.showToastLong(R.string.dialog_ol_payment_user_cancelled);
            break;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("payment_method", BuyManager.PaymentMethods.GOOGLE_PLAY.name());
        map.put("purchase_state", "failed");
        map.put("failure_reason", (reason != null ? reason.name() : "null"));
        map.put("track_id", (track != null ? track.getId() + "" : "null"));
        Analytics.logEvent("purchase", map);
      }
    };

    IabManager.SharedManager().purchaseTrack(track, purchaseListener);

  }

  private static void purchaseTrackSMS(final Track track, final Activity activity)
  {
    if (track.getStoreSKUForET() == null || track.getStoreSKUForET().trim().length() == 0)
    {
      new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).
          setCancelable(true).
          setTitle(R.string.dialog_purchase_track_unavailable_title).
          setMessage(R.string.dialog_purchase_track_unavailable_body).
          setNegativeButton(R.string.dialog_dismiss, null).
          show();
      HashMap<String, String> map = new HashMap<>();
      map.put("payment_method", PaymentMethods.ETHIO_TELE.name());
      map.put("purchase_state", "unavailable");
      map.put("track_id", (track != null ? track.getId() + "" : "null"));
      Analytics.logEvent("purchase", map);
      return; // If no SKU has been set yet, then that track is not purchasable yet
    }

    // Same free-offer rule as the Google Play path, applied to the Birr price.
    boolean isFreeOffer = (Util.optParseDouble(track.getPriceBirr(), 0.0d) == 0.0d);
    // A free track skips the confirmation dialog and the SMS entirely; it is downloaded at once
    // and reported as FREE_OFFER in ETB with a fresh transaction id.
    if (isFreeOffer)
    {
      track.setAvailableOffline(true);
      OfflineManager.downloadTrack(track, activity, true);
      Log.d(TAG, "Free track offer successful, track: " + track);
      MainApp.showToastLong(R.string.toast_purchase_payment_successful);

      try
      {
        PurchaseAPI.notifyPurchase(UUID.randomUUID().toString(),
            PurchaseAPI.AssetType.TRACK,
            track.getId(),
            track.getPriceBirr(),
            PurchaseAPI.Currency.ETB.name(),
            PurchaseAPI.TransactionStatus.FREE_OFFER,
            null,
            track.getStoreSKUForET(),
            PaymentMethods.ETHIO_TELE.getValue());
      } catch (Exception e)
      {
        Log.e(TAG, "Unable to notify server about the free offer", e);
      }
      HashMap<String, String> map = new HashMap<>();
      map.put("payment_method", BuyManager.PaymentMethods.ETHIO_TELE.name());
      map.put("purchase_state", "free_offer");
      map.put("track_id", (track != null ? track.getId() + "" : "null"));
      Analytics.logEvent("purchase", map);
      return;
    }
    // Not cancelable, so the user must choose cancel or buy; the message shows the track name and
    // Birr price.
    new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).
        setCancelable(false).
        setTitle(R.string.dialog_purchase_track_title).
        setNeutralButton(R.string.dialog_ol_cancel, null).
        setMessage(activity.getResources().getString(R.string.dialog_purchase_track_body, track.getName(), track.getPriceBirr())).
        setPositiveButton(R.string.dialog_ol_buy, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Runs the purchase on the shared handler 5 ms later, after the click handler has
            // returned.
            Global.getHandler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                // A new id is made for each confirmed click, so each retry is a separate
                // transaction.
                final String transactionId = UUID.randomUUID().toString();

                SMSPurchaseManager.SMSPurchaseListener purchaseListener = new SMSPurchaseManager.SMSPurchaseListener()
                {

                  @Override
                  public boolean verifyCanPurchase(Track track)
                  {
                    return true;
                  }

                  @Override
                  public void purchaseStarted(Track track)
                  {
                    MainApp.showToastLong(activity.getResources().getString(R.string.toast_purchase_payment_initiated, track.getName()));
                  }

                  @Override
                  public void purchaseSucceded(Track track)
                  {
                    track.setAvailableOffline(true);
                    OfflineManager.downloadTrack(track, activity, true);
                    Log.d(TAG, "Purchase successful, track: " + track);
                    MainApp.showToastLong(R.string.toast_purchase_payment_successful);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("payment_method", BuyManager.PaymentMethods.ETHIO_TELE.name());
                    map.put("purchase_state", "success");
                    map.put("track_id", (track != null ? track.getId() + "" : "null"));
                    Analytics.logEvent("purchase", map);
                  }

                  @Override
                  public void purchaseFailed(Track track, PurchaseFailedReason reason, String message)
                  {
                    // Permission requests and recoverable errors only show the message, with no
                    // retry dialog.
                    switch (reason)
                    {
                      case SMS_PERMISSION_REQUESTED:
                      case SMS_RECOVERABLE_ERROR:
                        MainApp.showToastLong(message);
                        break;
                      // A denied permission puts its message inside the error dialog.
                      case SMS_PERMISSION_DENIED:
                        purchaseTrackError(track, activity, message);
                        break;
                      // These failures show the error dialog without a message and show the
                      // message separately as a toast.
                      case SMS_SERVICE_UNAVIALABLE:
                      case SMS_SEND_ERROR:
                      case USER_CANCELLED:
                      case OTHER_ERROR:
                        purchaseTrackError(track, activity, null);
                        MainApp.showToastLong(message);
                        break;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("payment_method", BuyManager.PaymentMethods.ETHIO_TELE.name());
                    map.put("purchase_state", "failed");
                    map.put("failure_reason", (reason != null ? reason.name() : "null"));
                    map.put("track_id", (track != null ? track.getId() + "" : "null"));
                    Analytics.logEvent("purchase", map);
                  }
                };
                SMSPurchaseManager.purchaseTrack(track, transactionId, activity, purchaseListener);
              }
            }, 5);
          }
        })
        .show();
  }

  private static void purchaseTrackError(final Track track, final Activity activity, String message)
  {
    // A null message leaves an empty insert in the text; otherwise the message is set off by line
    // breaks.
    new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).
        setCancelable(false).
        setTitle(R.string.dialog_purchase_payment_error_title).
        setMessage(
            activity.getResources().
                getString(R.string.dialog_purchase_payment_error_message,
                    message == null ? "" : "\n" + message + "\n"
                )
        ).
        setNeutralButton(R.string.dialog_dismiss, null).
        setPositiveButton(R.string.dialog_cta_text_try_again, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Retry restarts from purchaseTrack, repeating login, licensing and method selection.
            BuyManager.purchaseTrack(track, activity);
          }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
  }

  public static void showNetworkStatus(Activity activity)
  {
    // Diagnostic dialog of connectivity, the chosen payment method, SIM and network details, and
    // region; "dis" is prefixed only when isNetworkConnected is false.
    new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle("Connection Status").setMessage(
        "Internet Connection Status: " +
            (isNetworkConnected(activity) ? "" : "dis") + "connected\n\n" +
            "Preferred Payment Method: " + BuyManager.preferedPaymentMethod(activity).name() + "\n\n" +
            "Network Operator Name: " + SMSPurchaseManager.networkDiagnosticInformation(activity) + "\n\n" +
            "Network Country ISO: " + SMSPurchaseManager.getNetworkCountryIso(activity) + "\n\n" +
            "SIM Country ISO: " + SMSPurchaseManager.getSimCountryIso(activity) + "\n\n" +
            "SIM Operator: " + SMSPurchaseManager.getSimOperator(activity) + "\n\n" +
            "Region: " + RegionUtil.Region.fromValue(API.getInstance().getRegion())

        ).setPositiveButton(R.string.dialog_dismiss, null).show();
  }

}
