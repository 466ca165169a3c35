package com.talsanex.unified.util.networkstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners whether the device is online, from the EXTRA_NO_CONNECTIVITY flag of the
 * broadcasts NetworkStateManager registers it for.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public void addListener(NetworkStateReceiverListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // A copy, because a listener may remove itself while being notified.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (noConnectivity) {
                listener.networkUnavailable();
            } else {
                listener.networkAvailable();
            }
        }
    }
}
