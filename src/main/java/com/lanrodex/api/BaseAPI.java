/*
 * Shared transport for every API call. sendRequest wraps a handler name, method name and
 * parameters in a JSON envelope, posts it with one static OkHttp client to the movie or music
 * endpoint from API.getInstance, and moves the caller's Promise to LOADING. parseResponse turns
 * the reply into a Body, and only a successful Body reaches the caller's Listener, which sets the
 * model and final status. Failed bodies, network errors and parsing errors all take the failure
 * path, where an interactive retry offered by the promise may send the same request again with the
 * same callback.
 */
package com.lanrodex.api;

import android.util.Log;

import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.security.HMAC;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAPI {

    private static final String TAG = "BaseAPI";

    private static final String TYPE_JSON = "application/json; charset=utf-8";

    protected static final String KEY_HANDLER = "handler";
    protected static final String KEY_METHOD = "method";
    protected static final String KEY_PARAMS = "params";
    protected static final String KEY_DATA = "data";
    protected static final String KEY_SUCCESS = "success";
    protected static final String KEY_ERROR_CODE = "errorCode";
    protected static final String KEY_ERROR_MESSAGE = "errorMessage";

    public static final String CLIENT_ID="clientId";

    /**
     * One client is shared by every subclass and every retry, so all requests use its connection
     * pool and dispatcher.
     */
    protected static final OkHttpClient HttpClient = new OkHttpClient();

    /**
     * Called only after the server marks the response successful. It runs on OkHttp's callback
     * thread, and any exception it throws is routed to the failure path.
     */
    protected interface Listener {
        public abstract void onSuccess(Body body) throws JSONException;
    }

    /**
     * Holds the envelope fields of one response. The data stays as whatever JSON type the server
     * sent, so each Listener can cast it.
     */
    protected static class Body {
        private Object data;
        private boolean success;
        private int errorCode;
        private String errorMessage;

        public Body(Object data, boolean success, int errorCode, String errorMessage) {
            this.data = data;
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public Object getData() {
            return this.data;
        }

        public boolean isSuccessful() {
            return this.success;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }
    }

    /**
     * Reads the whole body as UTF-8 and requires all four envelope keys. A missing success,
     * errorCode, errorMessage or data key makes the org.json getter throw JSONException, which
     * onResponse treats as a failure.
     */
    private static Body parseResponse(Response response) throws IOException, JSONException {
        JSONObject json = new JSONObject(response.body().source().readUtf8());
        boolean success = json.getBoolean(KEY_SUCCESS);
        int errorCode = json.getInt(KEY_ERROR_CODE);
        String errorMessage = json.getString(KEY_ERROR_MESSAGE);
        return new Body(json.get(KEY_DATA), success, errorCode, errorMessage);
    }

    /**
     * API.createInstance must have run first, because both the common parameters and the endpoint
     * URL come from API.getInstance. Caller parameters are written over the common ones, so a key
     * such as region in params replaces the common value.
     */
    protected static void sendRequest(boolean isMovie, String handler, String method, Map<String, String> params,
                                      final Promise<?> promise, final Listener listener) throws JSONException {
        final JSONObject bodyJson =  new JSONObject();
        bodyJson.put(KEY_HANDLER, handler);
        bodyJson.put(KEY_METHOD, method);

        JSONObject paramsJson = API.getInstance().getCommonParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet())
                paramsJson.put(entry.getKey(), entry.getValue());
        }

        bodyJson.put(KEY_PARAMS, paramsJson);

        // Request parameters for logging, without the API key
        JSONObject logJson = new JSONObject(bodyJson.toString());
        // The copy is made by parsing the serialized body again, so removing api_key does not
        // change the object that is sent.
        logJson.getJSONObject(KEY_PARAMS).remove("api_key");
        final String logParams = logJson.toString();

        Request request = new Request.Builder()
                .url(isMovie ? API.getInstance().getMovieEndpoint() : API.getInstance().getMusicEndpoint())
                .post(RequestBody.create(MediaType.parse(TYPE_JSON), bodyJson.toString()))
                .build();

        // Music requests are signed with an HMAC header
        if (!isMovie) {
            try {
                // The signature is computed over the same bodyJson string that is posted. If
                // signing throws, the request built above, without the header, is sent instead.
                String hmac = HMAC.calculateHMAC(bodyJson.toString(), "HMAC_SECRET_PLACEHOLDER");
                request = new Request.Builder()
                        .url(isMovie ? API.getInstance().getMovieEndpoint() : API.getInstance().getMusicEndpoint())
                        .header(HMAC.HMAC_HEADER_KEY, hmac)
                        .post(RequestBody.create(MediaType.parse(TYPE_JSON), bodyJson.toString()))
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "Unable to calculate HMAC for request", e);
            }
        }

        // LOADING is published on the caller's thread before the call is queued.
        promise.setStatus(Promise.Status.LOADING);
        promise.notifyUpdate();

        Log.d(TAG, String.format("URL: %s params/ %s", request.url().toString(), logParams));

        // The request and this callback are kept so that a retry can queue an identical call with
        // the same handlers.
        final Request finalRequest = request;
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When the promise offers an interactive retry, no failure is reported and the
                // status is left unchanged here.
                if(!checkRetry(promise, finalRequest, this)) {
                    Log.d(TAG+"-FAILED-RETRY", String.format("URL: %s request/ %s, exception/ %s ", finalRequest.url().toString(), logParams, e.toString()));

                    promise.setStatus(Promise.Status.FAILURE);
                    promise.setException(e);
                    promise.notifyUpdate();
                } else {
                    Log.d(TAG+"-FAILED", String.format("URL: %s request/ %s, exception/ %s ", finalRequest.url().toString(), logParams, e.toString()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Body body = parseResponse(response);
                    // A successful body goes to the Listener, which alone sets SUCCESS and the
                    // model.
                    if (body.isSuccessful()) {
                        Log.d(TAG+"-SUCCESS", String.format("URL: %s request/ %s, result/ %s ", finalRequest.url().toString(), logParams, body.getData().toString()));

                        listener.onSuccess(body);
                    }else if(!checkRetry(promise, finalRequest, this)) {
                            Log.d(TAG+"-FAILED-RETRY", String.format("URL: %s request/ %s, response/ %s ", finalRequest.url().toString(), logParams, response));

                            promise.setStatus(Promise.Status.FAILURE);
                            promise.setException(new Exception(body.getErrorMessage()));
                            promise.notifyUpdate();
                    } else {
                        Log.d(TAG+"-FAILED", String.format("URL: %s request/ %s, response/ %s ", finalRequest.url().toString(), logParams, response));
                    }
                } catch (Exception e) {
                    // Parse errors, cast errors in the Listener and JSONExceptions land here. Each
                    // is wrapped in an IOException and follows the same retry-or-fail path as a
                    // network error.
                    onFailure(call, new IOException(e));
                } finally {
                    // Closing the response in finally releases it on every path, including after
                    // the failure handling above.
                    response.close();
                }
            }
        };

        HttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Returns true when the promise has taken over by showing a retry prompt. Its retry action
     * queues a new Call for the same request, because an OkHttp Call can be executed only once.
     */
    private static boolean checkRetry(final Promise<?> promise, final Request request, final Callback callback){
        if(promise.isInteractiveRetryEnabled()) {
            promise.presentInteractiveRetry(new Promise.InteractiveRetryResult() {
                @Override
                public void retry() {
                    HttpClient.newCall(request).enqueue(callback);
                }
            });
            return true;
        }
        return false;
    }


}
