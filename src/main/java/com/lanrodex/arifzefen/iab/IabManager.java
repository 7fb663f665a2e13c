package com.lanrodex.arifzefen.iab;

import android.app.Activity;
import android.content.Intent;

import com.lanrodex.api.model.Track;

/**
 * In-app purchase of tracks through Google Play billing. No billing library is served, so the
 * billing side is a stand-in that is never available and leaves every purchase unpaid.
 */
public class IabManager {

    /**
     * Told about each step of a purchase, in the order verifyCanPurchase, purchaseStarted, then
     * purchaseSucceded or purchaseFailed.
     */
    public interface IabManagerPurchaseListener {
        enum PurchaseFailedReason {
            ERROR,
            CANCELLED
        }

        /**
         * A false answer ends the purchase before it starts.
         */
        boolean verifyCanPurchase(Track track);

        void purchaseStarted(Track track);

        void purchaseSucceded(Track track);

        void purchaseFailed(Track track, PurchaseFailedReason reason, String message);
    }

    /**
     * The billing side that answers whether a store SKU was paid for.
     */
    interface Billing {
        boolean isAvailable();

        /**
         * True only when the SKU was paid for.
         */
        boolean purchase(Activity activity, String sku);
    }

    /**
     * The stand-in for the unserved billing library: not available, nothing paid.
     */
    private static final class UnpaidBilling implements Billing {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean purchase(Activity activity, String sku) {
            return false;
        }
    }

    /**
     * Package-private so that only code in this package (tests) can put another billing side in
     * place.
     */
    static Billing billing = new UnpaidBilling();

    private static IabManager sharedManager;
    private Activity activity;

    private IabManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from each activity's onCreate. The manager is kept and moves to the newest activity.
     */
    public static void initializeManager(Activity activity) {
        if (sharedManager == null) {
            sharedManager = new IabManager(activity);
        } else {
            sharedManager.activity = activity;
        }
    }

    /**
     * Null until an activity has called initializeManager.
     */
    public static IabManager SharedManager() {
        return sharedManager;
    }

    /**
     * Drops the activity. The manager itself stays, as other activities still use it.
     */
    public void onDestroy() {
        activity = null;
    }

    /**
     * The stand-in opens no purchase screen, so no activity result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAvailableForPurchase() {
        return billing.isAvailable();
    }

    /**
     * Buys the track's store SKU. An unpaid answer ends in purchaseFailed with ERROR.
     */
    public void purchaseTrack(Track track, IabManagerPurchaseListener listener) {
        if (!listener.verifyCanPurchase(track)) {
            return;
        }

        listener.purchaseStarted(track);
        if (billing.purchase(activity, track.getStoreSKU())) {
            listener.purchaseSucceded(track);
        } else {
            listener.purchaseFailed(track, IabManagerPurchaseListener.PurchaseFailedReason.ERROR,
                    "Google Play billing is not available");
        }
    }
}
