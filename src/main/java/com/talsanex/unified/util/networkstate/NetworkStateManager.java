/*
 * Delivers connectivity changes to a listener through a broadcast receiver registered on the
 * context. On API 21 and later, registering also installs a ConnectivityManager network callback
 * that turns onAvailable and onLost into broadcasts under the custom action, so the same receiver
 * handles both paths; older versions hear the system connectivity broadcast directly. The
 * receiverRegistered flag makes repeated register or unregister calls do nothing, so each register
 * should be paired with one unregister passing the same listener.
 */
package com.talsanex.unified.util.networkstate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkStateManager {
    private final Context context;
    private ConnectivityManager connectivityManager;
    private NetworkStateReceiver networkStateReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    private final String broadCastReceiverAction;
    /**
     * Set by the first onAvailable and cleared by onLost or unregister, so several onAvailable
     * calls while a network stays up produce a single broadcast.
     */
    private boolean availableCalled = false;
    private boolean receiverRegistered = false;

    public NetworkStateManager(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();

        // From Lollipop on, connectivity changes come from a network callback re-broadcast under a custom action
        broadCastReceiverAction = Build.VERSION.SDK_INT >= 21
                ? "com.carmacarpool.carmaridepool.CONNECTIVITY_ACTION_LOLLIPOP"
                : "android.net.conn.CONNECTIVITY_CHANGE";
    }

    public void registerNetworkChangeEvents(NetworkStateReceiver.NetworkStateReceiverListener listener) {
        // A second register returns before addListener, so the listener passed to it is not added.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        if (Build.VERSION.SDK_INT >= 21) {
            prepareForAndroid5();
        }

        context.registerReceiver(networkStateReceiver,
                new IntentFilter(broadCastReceiverAction));

        networkStateReceiver.addListener(listener);
    }

    public void unregisterNetworkChangeEvents(NetworkStateReceiver.NetworkStateReceiverListener listener) {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        if (Build.VERSION.SDK_INT >= 21) {
            clearNetworkCallback();
        }

        networkStateReceiver.removeListener(listener);
        context.unregisterReceiver(networkStateReceiver);
        // Clearing this lets the first onAvailable after the next registration broadcast again.
        availableCalled = false;
    }

    @TargetApi(21)
    private void prepareForAndroid5() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (availableCalled) {
                    return;
                }
                availableCalled = true;
                Intent intent = new Intent(broadCastReceiverAction);
                // EXTRA_NO_CONNECTIVITY false means connected, the same extra the system broadcast
                // carries, so the receiver reads both paths the same way.
                intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                context.sendBroadcast(intent);
            }

            @Override
            public void onLost(Network network) {
                availableCalled = false;
                Intent intent = new Intent(broadCastReceiverAction);
                intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                context.sendBroadcast(intent);
            }
        };

        // The callback stays registered until clearNetworkCallback, which unregister calls.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @TargetApi(21)
    private void clearNetworkCallback() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
        // Dropping the reference leaves the next register to build a fresh callback.
        networkCallback = null;
    }
}
