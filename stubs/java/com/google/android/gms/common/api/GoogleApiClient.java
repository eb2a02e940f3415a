/*
 * Stand-in for Google Play services' API client (a sign-in service). connect reports onConnected
 * when Play services are available on the device, else onConnectionFailed with their status; a
 * connected client ignores further connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final Map<Api, Object> apis = new HashMap<Api, Object>();
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return addApi(api, null);
        }

        public Builder addApi(Api api, Object options) {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Keeps only the last callbacks given; the Play services builder keeps every one
            // added.
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect(int signInMode) {
        if (connected) {
            return;
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(builder.context);
        if (status == ConnectionResult.SUCCESS) {
            connected = true;
            // onConnected runs inside connect on the caller's thread, while Play services reports
            // it later, asynchronously.
            builder.connectionCallbacks.onConnected(null);
        } else {
            builder.failedListener.onConnectionFailed(new ConnectionResult(status));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && builder.apis.containsKey(api);
    }

    public ConnectionResult getConnectionResult(Api api) {
        return hasConnectedApi(api) ? new ConnectionResult(ConnectionResult.SUCCESS) : null;
    }

    public Object getApiOptions(Api api) {
        return builder.apis.get(api);
    }
}
