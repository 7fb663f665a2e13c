/*
 * Reports a purchase transaction to the remote "offline" handler as a single
 * savePurchaseTransaction request. notifyPurchase flattens its parameters into string arguments,
 * substituting placeholder text for missing values. It returns a Promise whose model becomes true
 * when the listener's onSuccess runs. The nested AssetType and TransactionStatus enums supply the
 * numeric codes sent for asset type and status.
 */
package com.lanrodex.api;

import com.lanrodex.api.promise.Promise;

import java.util.HashMap;

import org.json.JSONException;

public class PurchaseAPI extends BaseAPI {
	private static final String KEY_HANDLER_OFFLINE = "offline";
	private static final String KEY_METHOD_SAVE_PURCHASE_TRANSACTION = "savePurchaseTransaction";
	
	private static final String STATUS_KEY = "status";
	private static final String TRANSACTION_ID_KEY = "transaction_id";
	private static final String ASSET_TYPE_KEY = "asset_type";
	private static final String ASSET_ID_KEY = "asset_id";
	private static final String CURRENCY_KEY = "currency";
	private static final String PRICE_KEY = "price";
	private static final String PURCHASE_SKU = "purchase_sku";
	private static final String PURCHASE_METHOD = "purchase_method";
	private static final String TELEPHONE_NUMBER = "telephone_number";

	/**
	 * getValue returns the code as decimal text; for example, ALBUM gives "2".
	 */
	public enum AssetType {
		TRACK(1), ALBUM(2);

		private final int value;

		AssetType(int i) {
			value = i;
		}

		public String getValue() {
			return new Integer(value).toString();
		}
	}

	public enum Currency {
		ETB, USD;
	}

	/**
	 * The codes are not consecutive, and getValue sends the number itself rather than the ordinal,
	 * so PAYMENT_FAILED goes out as "13".
	 */
	public enum TransactionStatus {
		SMS_SENT(1), SMS_DELIVERED(2), SALE_CONFIRMED(3), PAYMENT_REQUESTED(11), PAYMENT_PROCESSED(12), PAYMENT_FAILED(
				13), FREE_OFFER(21);

		private final int value;

		TransactionStatus(int i) {
			value = i;
		}

		public String getValue() {
			return new Integer(value).toString();
		}
	}

    /**
     * Each optional string passes through Util.defaultIfEmpty with a placeholder, and a null enum
     * becomes "unknown", so all nine keys are put into every request. assetId and purchaseMethod
     * are sent as plain decimal numbers without checks.
     */
    public static Promise<Boolean> notifyPurchase(String transactionId, AssetType assetType, int assetId,
                                                  String price, String currency, TransactionStatus status, String telephoneNumber,
                                                  String purchaseSku, int purchaseMethod) throws JSONException {
        HashMap<String, String> args = new HashMap<>();
        // transactionId falls back to "no-transaction-id" and price falls back to "no-price",
        // while the other strings fall back to "unknown".
        args.put(TRANSACTION_ID_KEY, Util.defaultIfEmpty(transactionId, "no-transaction-id"));
        args.put(ASSET_TYPE_KEY, assetType != null ? assetType.getValue() : "unknown");
        args.put(ASSET_ID_KEY, new Integer(assetId).toString());
        args.put(PRICE_KEY, Util.defaultIfEmpty(price, "no-price"));
        args.put(CURRENCY_KEY, Util.defaultIfEmpty(currency, "unknown"));
        args.put(PURCHASE_SKU, Util.defaultIfEmpty(purchaseSku, "unknown"));
        args.put(PURCHASE_METHOD, new Integer(purchaseMethod).toString());
        args.put(TELEPHONE_NUMBER, Util.defaultIfEmpty(telephoneNumber, "unknown"));
        args.put(STATUS_KEY, status != null ? status.getValue() : "unknown");
        final Promise<Boolean> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_OFFLINE, KEY_METHOD_SAVE_PURCHASE_TRANSACTION, args,
                promise, new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(true);
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }
	
}
