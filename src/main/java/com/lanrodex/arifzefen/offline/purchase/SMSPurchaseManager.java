/*
 * Runs a track purchase that is paid for by sending an SMS. Free tracks succeed at once and are
 * reported to the server as FREE_OFFER. Paid tracks go through the purchase check, the SEND_SMS
 * permission, a SIM check and receiver registration, and then an encoded message is sent to the
 * track's ET SKU number. The sent and delivered broadcasts then call the listener and notify the
 * server. Two pieces of static state are shared: the manager waiting for a permission answer, and
 * the manager whose receivers are registered. The static telephony helpers decide whether the
 * device's SIM and network qualify for this payment method.
 */
package com.lanrodex.arifzefen.offline.purchase;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.lanrodex.api.PurchaseAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;

public class SMSPurchaseManager {
    private static final String TAG = SMSPurchaseManager.class.getSimpleName();
    private static final String ISO_COUNTRY_CODE_ETHIOPIA = "et";
    private static final String MCC_ETHIOPIA = "636";

    /**
     * Holds at most one manager that is waiting for the SEND_SMS permission answer; a second
     * request made before the answer arrives replaces the first.
     */
    private static SMSPurchaseManager _tempSharedManager = null;
    /**
     * Acts only when a manager is waiting, and needs exactly one grant result that is
     * PERMISSION_GRANTED to resume the purchase.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(_tempSharedManager != null) {
            if (requestCode == Constant.PERMISSIONS_REQUEST_SEND_SMS) {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainApp.showToastLong(R.string.toast_purchase_sms_send_permission_granted);
                    // The retry runs sendSms from the start, so verifyCanPurchase and
                    // purchaseStarted are called again after the earlier SMS_PERMISSION_REQUESTED
                    // failure.
                    _tempSharedManager.sendSms();
                } else {
                    _tempSharedManager.listener.purchaseFailed(_tempSharedManager.track,
                            SMSPurchaseListener.PurchaseFailedReason.SMS_PERMISSION_DENIED,
                            _tempSharedManager.activity.getResources().getString(R.string.toast_purchase_enable_sms)
                            );
                }
            }
            // Cleared for any request code, so the result of an unrelated permission request also
            // drops the waiting purchase.
            _tempSharedManager = null;
        }
    }

    /**
     * This is the actual listener that notifies the UI and other components of the status of the purchase.
     */
    public interface SMSPurchaseListener
    {
        public enum PurchaseFailedReason {
            SMS_PERMISSION_DENIED,
            SMS_PERMISSION_REQUESTED,
            SMS_RECOVERABLE_ERROR,
            SMS_SERVICE_UNAVIALABLE,
            SMS_SEND_ERROR,
            USER_CANCELLED,
            OTHER_ERROR
        }
        /**
         * During track purchase process, this method will be called to verify if the caller is indeed authorized to purchase a track.
         */
        public boolean verifyCanPurchase(Track track);
        public void purchaseStarted(Track track);
        public void purchaseSucceded(Track track);
        public void purchaseFailed(Track track, PurchaseFailedReason reason, String message);
    }

    private SMSPurchaseListener listener;
    private Track track;
    private String transactionUUID;
    private Activity activity;
    /**
     * Shared by both inner receivers of this manager, so the first send or delivery outcome is the
     * only one the listener hears; later broadcasts can still notify the server.
     */
    private boolean purchaseNotificationSent = false;

    /**
     * The manager whose receivers are registered. A new purchase unregisters them before it
     * registers its own, so the SMS broadcasts reach only the receivers of the latest purchase.
     */
    private static SMSPurchaseManager registeredManager = null;
    /**
     * Inner-class receivers read this manager's listener, track and flag, and are kept here so
     * unregisterReceivers can remove the same instances.
     */
    private SentReceiver sentReceiver;
    private DeliverReceiver deliverReceiver;

    public SMSPurchaseManager(Activity activity, Track track, String transactionUUID, SMSPurchaseListener listener)
    {
        this.activity = activity;
        this.track = track;
        this.listener = listener;
        this.transactionUUID = transactionUUID;
    }

    /**
     * The price string is parsed with 0 passed as the fallback, and any price that comes out as
     * 0.0 takes the free path. That path sends no SMS, calls no verifyCanPurchase or
     * purchaseStarted, and reports success before notifying the server.
     */
    public static void purchaseTrack(Track track, String transactionUUID, Activity activity, SMSPurchaseListener listener)
    {
        if (Util.optParseDouble(track.getPriceBirr(), 0) == 0.0d) {
            listener.purchaseSucceded(track);
            notifyServer(track,transactionUUID, PurchaseAPI.TransactionStatus.FREE_OFFER, activity);
        }
        else
        {
            new SMSPurchaseManager(activity, track, transactionUUID, listener).sendSms();
        }
    }

    void sendSms()
    {
        // A refused purchase returns quietly, with no purchaseFailed callback.
        if(!listener.verifyCanPurchase(track)) return;

        listener.purchaseStarted(track);
        // The permission check runs first, and because of the short circuit the SIM check is
        // skipped while permission is pending. Each check reports its own failure to the listener.
        if (checkSmsSendPermission() && checkSIMReadiness()) {
            try
            {
                // Both PendingIntents use request code 0 and an intent that holds only the action
                // name, so broadcasts from any purchase match any receiver registered for that
                // action. This is why the previous manager's receivers are removed first.
                final PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent(BroadcastFilterToken.SMS_SENT.name()), 0);
                final PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0, new Intent(BroadcastFilterToken.SMS_DELIVERED.name()), 0);
                // Unregistering before registering keeps one pair of receivers per action, which
                // the registeredManager comment relies on.
                if (registeredManager != null) registeredManager.unregisterReceivers();
                registeredManager = this;
                sentReceiver = new SentReceiver(transactionUUID);
                deliverReceiver = new DeliverReceiver(transactionUUID);
                activity.registerReceiver(sentReceiver, new IntentFilter(BroadcastFilterToken.SMS_SENT.name()));
                activity.registerReceiver(deliverReceiver, new IntentFilter(BroadcastFilterToken.SMS_DELIVERED.name()));
                // The plain payload is four comma-separated fields: user id, track id, transaction
                // UUID and a literal 2. For example, user 7, track 42 and UUID "u1" give
                // "7,42,u1,2".
                String dataToSend = UserManager.getUser().getId()+","+ track.getId() +","+ transactionUUID +",2";
                try {
                    // Base64.DEFAULT wraps lines and ends the output with a newline, so the sent
                    // text is "X", then the encoding, then a line break. If encoding throws, the
                    // unencoded payload is sent instead.
                    dataToSend = "X"+ Base64.encodeToString(dataToSend.getBytes("UTF-8"),Base64.DEFAULT);
                }
                catch (Exception ex)
                {
                    Log.e(TAG,"Failed to base64 encode string", ex);
                }
                // The destination is the track's ET store SKU, and the null service-centre
                // argument means the device's default SMS centre is used.
                SmsManager.getDefault().sendTextMessage(track.getStoreSKUForET(),null, dataToSend, sentPI, deliveredPI);
            }
            catch (Exception ex)
            {
                // Any exception from building intents, registering or sending is reported as
                // OTHER_ERROR, with the exception's localized message, which may be null.
                Log.e(TAG,"Failed to send sms",ex);
                listener.purchaseFailed(track, SMSPurchaseListener.PurchaseFailedReason.OTHER_ERROR, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * The system has already dropped the receivers of a destroyed activity; unregistering them
     * again throws, which is only logged.
     */
    private void unregisterReceivers()
    {
        try {
            activity.unregisterReceiver(sentReceiver);
            activity.unregisterReceiver(deliverReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receivers already unregistered", e);
        }
    }

    /**
     * Only SIM_STATE_READY returns true. An absent SIM is reported as SMS_SERVICE_UNAVIALABLE.
     * Every other state is reported as SMS_RECOVERABLE_ERROR, with a state-specific message for
     * the four listed states and the generic message otherwise. simIsReady is never set, so the
     * final return is always false.
     */
    boolean checkSIMReadiness()
    {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = manager.getSimState();
        boolean simIsReady = false;
        if(simState == TelephonyManager.SIM_STATE_READY) return true;
        else if(simState == TelephonyManager.SIM_STATE_ABSENT)
        {
            listener.purchaseFailed(track, SMSPurchaseListener.PurchaseFailedReason.SMS_SERVICE_UNAVIALABLE, activity.getResources().getString(R.string.toast_sms_sim_state_absent));
        }
        else
        {
            String message = activity.getResources().getString(R.string.toast_sms_sim_generic_error);
            switch (simState) {
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    message = activity.getResources().getString(R.string.toast_sms_sim_network_locked);
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    message = activity.getResources().getString(R.string.toast_sms_sim_pin_required);
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    message = activity.getResources().getString(R.string.toast_sms_sim_puk_required);
                    break;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    message = activity.getResources().getString(R.string.toast_sms_sim_state_unknown);
                    break;
            }
            listener.purchaseFailed(track, SMSPurchaseListener.PurchaseFailedReason.SMS_RECOVERABLE_ERROR, message);
        }

        return simIsReady;
    }

    /**
     * When permission is missing, this manager is parked in _tempSharedManager before the request
     * is made. The listener gets SMS_PERMISSION_REQUESTED straight away, and the purchase is
     * retried only if onRequestPermissionsResult is invoked with a grant.
     */
    boolean checkSmsSendPermission()
    {
        boolean permissionGranted = isSMSSendPermissionGranted();

        if(!permissionGranted)
        {
            _tempSharedManager = this;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, Constant.PERMISSIONS_REQUEST_SEND_SMS);
            listener.purchaseFailed(track, SMSPurchaseListener.PurchaseFailedReason.SMS_PERMISSION_REQUESTED, activity.getResources().getString(R.string.toast_purchase_enable_sms));
        }

        return permissionGranted;
    }

    boolean isSMSSendPermissionGranted()
    {
        return ContextCompat.checkSelfPermission(activity,Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    private enum BroadcastFilterToken
    {
        SMS_SENT,
        SMS_DELIVERED
    }

    /**
     * Result codes other than RESULT_OK and RESULT_CANCELED are ignored. A delivery report with
     * RESULT_OK always notifies the server with SMS_DELIVERED, even when the sent receiver has
     * already reported success.
     */
    class DeliverReceiver extends BroadcastReceiver
    {
        private String transactionUUID;
        public DeliverReceiver(String transactionUUID)
        {
            this.transactionUUID = transactionUUID;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is the one the SMS system attached when it fired the delivery
            // PendingIntent.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    // Report success here unless the sent receiver already did.
                    if(!purchaseNotificationSent) {
                        purchaseNotificationSent = true;
                        listener.purchaseSucceded(track);
                    }
                    notifyServer(track,transactionUUID, PurchaseAPI.TransactionStatus.SMS_DELIVERED, activity);
                    break;
                // A cancelled delivery is reported as USER_CANCELLED with the no-delivery-report
                // message, unless an outcome was already reported.
                case Activity.RESULT_CANCELED:
                    if(!purchaseNotificationSent) {
                        purchaseNotificationSent = true;
                        listener.purchaseFailed(track,
                                SMSPurchaseListener.PurchaseFailedReason.USER_CANCELLED,
                                activity.getResources().getString(R.string.toast_sms_no_delivery_report));
                    }
                    break;
            }
        }
    }
    /**
     * When both broadcasts arrive with RESULT_OK, the listener hears success once, from whichever
     * arrives first, and the server is notified twice: SMS_SENT here and SMS_DELIVERED in
     * DeliverReceiver.
     */
    class SentReceiver extends BroadcastReceiver
    {
        private String transactionUUID;
        public SentReceiver(String transactionUUID)
        {
            this.transactionUUID = transactionUUID;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    // Report success here unless the delivery receiver already did.
                    if(!purchaseNotificationSent) {
                        purchaseNotificationSent = true;
                        listener.purchaseSucceded(track);
                    }
                    notifyServer(track,transactionUUID, PurchaseAPI.TransactionStatus.SMS_SENT, activity);
                    break;
                // Every code other than RESULT_OK lands here. The inner switch picks a message for
                // four known SmsManager errors and keeps the generic failure text for any other
                // code.
                default:
                    if(!purchaseNotificationSent) {
                        purchaseNotificationSent = true;
                        String message = activity.getResources().getString(R.string.toast_sms_generic_failure);
                        switch (getResultCode()) {
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                message = activity.getResources().getString(R.string.toast_sms_generic_failure);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                message = activity.getResources().getString(R.string.toast_sms_no_service);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                message = activity.getResources().getString(R.string.toast_sms_radio_off);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                message = activity.getResources().getString(R.string.toast_sms_null_pdu);
                                break;
                        }
                        listener.purchaseFailed(track, SMSPurchaseListener.PurchaseFailedReason.SMS_SEND_ERROR, message);
                    }
            }
        }
    }

    /**
     * Tries the line-1 number, then the voicemail number, then the device id, and returns "" if
     * all three are null. Exceptions from these calls, such as a missing phone-state permission,
     * propagate to notifyServer, which catches them.
     */
    static String getTelephoneNumber(Activity activity)
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        if(number == null) number = tm.getVoiceMailNumber();
        if(number == null) number = tm.getDeviceId();
        if(number == null) number = "";
        return number;
    }

    /**
     * Sends the transaction with the raw birr price string, ETB as the currency, the ET SKU and
     * the ETHIO_TELE payment method value. Failures are only logged, so the listener outcome
     * already given is never changed.
     */
    static void notifyServer(Track track, String transactionUUID, PurchaseAPI.TransactionStatus status, Activity activity)
    {
        try {
            PurchaseAPI.notifyPurchase(transactionUUID,
                    PurchaseAPI.AssetType.TRACK,
                    track.getId(),
                    track.getPriceBirr(),
                    PurchaseAPI.Currency.ETB.name(),
                    status,
                    getTelephoneNumber(activity),
                    track.getStoreSKUForET(),
                    BuyManager.PaymentMethods.ETHIO_TELE.getValue()
            );
        } catch (Exception e) {
            Log.e(TAG, "Unable to notify server about the purchase",e);
        }
    }

    /**
     * Requires a SIM that is not absent, plus at least one of three network matches: country ISO,
     * operator name, or operator code prefix.
     */
    public static boolean isPreferedPaymentMethod(Activity activity)
    {

        return isSimValid(activity) && (isNetworkCountryCodeValid(activity) || isNetworkOperatorNameValid(activity) || isNetworkOperatorValid(activity));
    }

    /**
     * Matching is a case-insensitive substring test against each configured name after trimming.
     * For example, an operator name "Acme Mobile" matches a configured entry " acme". An empty
     * operator name never matches.
     */
    private static boolean isNetworkOperatorNameValid(Activity activity)
    {
        String networkOperatorName = getNetworkOperatorName(activity);
        Log.d(TAG, "Network operator name: "+networkOperatorName);
        if(networkOperatorName == null || networkOperatorName.length()==0) return false;
        for(String telephonyNetworkOperatorName:Global.getDeviceConfiguration().telephonyNetworkOperatorNames)
        {
            Log.d(TAG, "Checking if network operator name ("+networkOperatorName+") matches: " + telephonyNetworkOperatorName);
            if(networkOperatorName.toLowerCase().contains(telephonyNetworkOperatorName.trim().toLowerCase())) return true;
        }
        return false;
    }

    public static String getNetworkOperatorName(Activity activity)
    {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkOperatorName();
    }


    /**
     * The network country ISO is trimmed and compared with "et" ignoring case, so "ET " matches.
     */
    private static boolean isNetworkCountryCodeValid(Activity activity)
    {
        String networkCountryCode = getNetworkCountryIso(activity);
        return networkCountryCode!=null && networkCountryCode.trim().equalsIgnoreCase(ISO_COUNTRY_CODE_ETHIOPIA);
    }

    public static String getNetworkCountryIso(Activity activity)
    {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkCountryIso();
    }


    /**
     * The network operator string begins with the three-digit mobile country code, so a value such
     * as "636" followed by a two-digit network code passes.
     */
    private static boolean isNetworkOperatorValid(Activity activity)
    {
        String networkOperator = getNetworkOperator(activity);
        return networkOperator!=null && networkOperator.startsWith(MCC_ETHIOPIA);
    }

    public static String getNetworkOperator(Activity activity)
    {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkOperator();
    }

    public static String getSimCountryIso(Activity activity)
    {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getSimCountryIso();
    }

    public static String getSimOperator(Activity activity)
    {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getSimOperator();
    }

    /**
     * SIM_STATE_READY has no case of its own and falls to "unknown default". A ready SIM on
     * network "Net" gives "Net, SIM valid (SIM state unknown default)". A missing operator name
     * with no SIM gives "No Name, SIM invalid (SIM state absent)".
     */
    public static String networkDiagnosticInformation(Activity activity)
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        String networkOperatorName = tm.getNetworkOperatorName();
        String simStatus = null;
       switch (simState)
       {
           case TelephonyManager.SIM_STATE_ABSENT:simStatus = "absent";break;
           case TelephonyManager.SIM_STATE_NETWORK_LOCKED:simStatus= "network locked";break;
           case TelephonyManager.SIM_STATE_PIN_REQUIRED:simStatus = "PIN required";break;
           case TelephonyManager.SIM_STATE_PUK_REQUIRED:simStatus = "puk rquired";break;
           case TelephonyManager.SIM_STATE_UNKNOWN:simStatus = "unknown explicit";break;
           default:simStatus= "unknown default";break;
       }

       return (networkOperatorName!=null?networkOperatorName:"No Name")+", SIM "+(isSimValid(activity)?"":"in")+"valid (SIM state "+simStatus+")";
    }

    /**
     * Only SIM_STATE_ABSENT counts as invalid. Locked, PIN, PUK and unknown states pass here,
     * although checkSIMReadiness rejects them, so a device can qualify as preferred and still fail
     * when the purchase starts.
     */
    private static boolean isSimValid(Activity activity)
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();

        switch (simState)
        {
            case TelephonyManager.SIM_STATE_ABSENT: return false;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return true;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return true;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return true;
            case TelephonyManager.SIM_STATE_UNKNOWN: return true;
            default:return true;
        }
    }
}
