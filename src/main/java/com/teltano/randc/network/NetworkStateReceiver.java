/*
 * Reads connectivity from ConnectivityManager when constructed and again on each broadcast, keeps
 * it in connected, and pushes it to listeners through notifyState. addListener pushes the current
 * state at once. It reports only that a network is connected, not that the internet answers.
 */
package com.teltano.randc.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives CONNECTIVITY_ACTION and tells its listeners whether a network is connected. A listener
 * is told the current state as soon as it is added.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * A set, so adding the same listener twice keeps one entry, though each add notifies it again.
     */
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    private boolean connected;

    public NetworkStateReceiver(Context context) {
        connected = isConnected(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = isConnected(context);
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (NetworkStateReceiverListener listener : new HashSet<>(listeners)) {
            notifyState(listener);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
