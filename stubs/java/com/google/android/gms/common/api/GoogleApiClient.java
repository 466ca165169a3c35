// Stand-in for Google Play services' GoogleApiClient (not served for android.support); a connection to the on-device stand-in services.
package com.google.android.gms.common.api;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in services run in-process, so connecting succeeds at once. An auto-managed client is
 * connected when built and then follows its activity: connected from start, disconnected at stop.
 */
public final class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = Collections.unmodifiableList(new ArrayList<>(apis));
    }

    public Context getContext() {
        return context;
    }

    public List<Api> getApis() {
        return apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The failure listener is kept by the real services for failed connections; the
         * in-process stand-in never fails to connect, so it is not called.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            this.autoManageActivity = activity;
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, apis);
            if (autoManageActivity != null) {
                client.connect();
                autoManageActivity.getLifecycle().addObserver((GenericLifecycleObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_START) {
                        client.connect();
                    } else if (event == Lifecycle.Event.ON_STOP) {
                        client.disconnect();
                    }
                });
            }
            return client;
        }
    }
}
