/*
 * Sends device-handler calls on the music endpoint: registering a push token with a seed flag, and
 * checking licensing for a payment method. Both resolve their Promise with true once the server
 * reports success, and both rely on BaseAPI for failures and retries.
 */
package com.lanrodex.api;

import com.lanrodex.api.promise.Promise;

import java.util.HashMap;

import org.json.JSONException;

public class DeviceAPI extends BaseAPI {

    /**
     * The seed flags that register accepts; values outside 0 to 2 are rejected before anything is
     * sent.
     */
    public static final int FLAG_PRODUCTION = 0;
    public static final int FLAG_EXTERNAL = 1;
    public static final int FLAG_INTERNAL = 2;

    private static final String KEY_HANDLER_DEVICE = "device";

    private static final String KEY_METHOD_DEVICE_REGISTER = "registerForNotification";
    private static final String KEY_TOKEN = "deviceToken";
    private static final String KEY_FLAG = "seedFlag";

    private static final String KEY_METHOD_CHECK_LICENSING = "checkLicensing";

    public static Promise<Boolean> register(String token, Integer flag) throws JSONException {
        if (Util.isEmpty(token))
            throw new IllegalArgumentException("Push notification token is invalid");
        // flag is unboxed for this check, so a null flag throws NullPointerException rather than
        // IllegalArgumentException.
        if (flag < 0 || flag > FLAG_INTERNAL)
            throw new IllegalArgumentException("Seed flag is invalid");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_TOKEN, token);
        // The token and flag are the only parameters added to the common ones.
        params.put(KEY_FLAG, flag.toString());

        final Promise<Boolean> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_DEVICE, KEY_METHOD_DEVICE_REGISTER, params, promise, new
                Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(true);
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }


    /**
     * payment_method is sent as its decimal string with no range check. Unlike register, this
     * method catches the JSONException that building the request can throw and reports it on the
     * promise as FAILURE with model false, so callers only need to watch the promise.
     */
    public static Promise<Boolean> checkLicensing(int payment_method) {

        HashMap<String, String> params = new HashMap<>();
        params.put("payment_method", payment_method + "");

        final Promise<Boolean> promise = new Promise<>();

        try {
            sendRequest(false, KEY_HANDLER_DEVICE, KEY_METHOD_CHECK_LICENSING, params, promise, new
                    Listener() {

                        @Override
                        public void onSuccess(Body body) throws JSONException {
                            promise.setStatus(Promise.Status.SUCCESS);
                            promise.setModel(true);
                            promise.notifyUpdate();
                        }
                    });
        }catch (JSONException e){
            promise.setStatus(Promise.Status.FAILURE);
            promise.setModel(false);
            promise.notifyUpdate();

        }
        return promise;
    }
}
