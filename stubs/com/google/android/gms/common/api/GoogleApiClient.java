/*
 * Play services stand-in (a device service, not rebuilt): the client connects, unless the device
 * reports a connection error in deviceConnectionError. connect() answers on the main thread, as
 * Play services does; blockingConnect answers at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    /**
     * The device's answer to a connection: ConnectionResult.SUCCESS or an error code.
     */
    public static volatile int deviceConnectionError = ConnectionResult.SUCCESS;

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final Set<String> apis = new HashSet<String>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(String api) {
            apis.add(api);
            return this;
        }

        /**
         * The scope is ignored in this stub, unlike Play services, which includes each added scope
         * in the connection request.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Set<String> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = builder.apis;
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public boolean hasConnectedApi(String api) {
        return connected && apis.contains(api);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        ConnectionResult result = new ConnectionResult(deviceConnectionError);
        connected = result.isSuccess();
        return result;
    }

    /**
     * Each call reads deviceConnectionError again and tells the listeners again, even on a
     * connected client, unlike Play services, where connect on a client that is already connected
     * does nothing.
     */
    public void connect() {
        final ConnectionResult result = blockingConnect(0, TimeUnit.MILLISECONDS);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * A callback added while connected is not told at once in this stub, unlike Play services,
     * which calls its onConnected immediately.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }
}
