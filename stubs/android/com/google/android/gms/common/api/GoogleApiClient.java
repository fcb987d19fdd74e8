// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: connecting needs no
// service here, so connect() reports onConnected() posted on the main thread; disconnect() drops what is pending.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The sign-in API is the only one here, so nothing needs choosing. */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private int state = DISCONNECTED;

    private GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = CONNECTED;
                for (ConnectionCallbacks cb : new ArrayList<>(callbacks))
                    if (callbacks.contains(cb)) cb.onConnected(null);
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public void registerConnectionCallbacks(final ConnectionCallbacks cb) {
        if (callbacks.contains(cb)) return;
        callbacks.add(cb);
        if (state == CONNECTED) post(new Runnable() {
            @Override
            public void run() {
                if (callbacks.contains(cb)) cb.onConnected(null);
            }
        });
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks cb) {
        callbacks.remove(cb);
    }

    void post(Runnable r) {
        handler.post(r);
    }
}
