/*
 * Answers network questions from the ConnectivityManager's active network, treating a missing
 * service or no active network as not connected. isConnected, isWifiConnected and getNetworkType
 * agree: Wi-Fi only when the active network is connected and of Wi-Fi type, and any other
 * connected type counts as mobile.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * The device's network state. hasIpTraffic() blocks: call it on a worker thread.
 */
public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the SDK's server can be reached at all: a connection to it opens. */
    public static boolean hasIpTraffic(Context context) {
        try (Socket socket = new Socket()) {
            URL url = new URL(ConnectionManager.getInstance().getServiceDomain().getV1Url());
            // A URL with no explicit port falls back to the scheme's default, e.g. 443 for https;
            // the TCP connect waits at most 5000 ms.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** "wifi", "mobile" or "none". */
    public static String getNetworkType(Context context) {
        NetworkInfo network = activeNetwork(context);
        if (network == null || !network.isConnected()) {
            return "none";
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
