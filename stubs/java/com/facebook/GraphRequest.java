package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Facebook SDK's GraphRequest, which asks Facebook's Graph API. The /me request
 * answers from the account written in account.properties beside this class: each asked field
 * that the account has, and "picture" as {"data":{"url":...}}.
 */
public class GraphRequest {

    private static final String ACCOUNT = "account.properties";

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /**
     * "fields" lists the asked fields, comma-separated, e.g. "id,name,picture.width(100)".
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The answer comes on the main thread, as the SDK's does. A missing account file answers an
     * error.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        FacebookRequestError error = null;
        try {
            Properties account = new Properties();
            InputStream in = GraphRequest.class.getResourceAsStream(ACCOUNT);
            if (in == null) {
                throw new IOException(ACCOUNT + " is missing");
            }
            try {
                account.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
            for (String field : parameters.getString("fields").split(",")) {
                String name = field.split("\\.")[0];
                if (name.equals("picture")) {
                    me.put(name, new JSONObject().put("data", new JSONObject().put("url", account.getProperty(name))));
                } else if (account.containsKey(name)) {
                    me.put(name, account.getProperty(name));
                }
            }
        } catch (IOException | JSONException e) {
            me = null;
            error = new FacebookRequestError(e.getMessage());
        }

        final JSONObject answer = me;
        final GraphResponse response = new GraphResponse(error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer, response);
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
