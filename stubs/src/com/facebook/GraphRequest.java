// Stand-in for the Facebook SDK's GraphRequest: a "me" request answers from FacebookSdk's account, no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    // Answers on the main thread with the account's id, email and name, or null when no account is set.
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                if (token != null && FacebookSdk.accountId != null) {
                    try {
                        object = new JSONObject();
                        object.put("id", FacebookSdk.accountId);
                        object.putOpt("email", FacebookSdk.accountEmail);
                        object.putOpt("name", FacebookSdk.accountName);
                    } catch (JSONException e) {
                        object = null;
                    }
                }
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
