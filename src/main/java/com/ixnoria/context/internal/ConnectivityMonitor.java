/*
 * Wraps a connectivity broadcast receiver around a single listener slot. The receiver is
 * registered with the application context when a listener is set while none is, and unregistered
 * when it is removed, so setListener and removeListener must be paired; replacing one listener
 * with another keeps the same registration. On each broadcast the current listener is told only if
 * the device reports a connected network.
 */
package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells one listener when a data connection comes up, while the listener is set.
 */
public class ConnectivityMonitor {
    public interface ConnectionListener {
        void onConnected();
    }

    private static ConnectivityMonitor instance;

    private final Context context;
    private ConnectionListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copied once so the null check and the call use the same listener even if
            // removeListener runs in between.
            ConnectionListener current = listener;
            if (current != null && NetworkUtils.isConnected(context)) {
                current.onConnected();
            }
        }
    };

    private ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectivityMonitor getInstance(Context context) {
        // One application context a process; a new one means a new monitor.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConnectivityMonitor(context);
        }
        return instance;
    }

    public synchronized void setListener(ConnectionListener listener) {
        if (this.listener == null) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        this.listener = listener;
    }

    public synchronized void removeListener() {
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }
}
