/*
 * Finds a Wi-Fi network by scanning every network ConnectivityManager reports instead of the
 * default one, and reads its interface name. current returns the first network that connected
 * accepts. Each method returns null or false when the connectivity service is unavailable.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/** Finds the connected WLAN network among all networks instead of relying on the default network. */
final class WifiLan {
    static Network current(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        // When several networks qualify, the order of getAllNetworks decides which one is
        // returned.
        for (Network network : manager.getAllNetworks())
            if (connected(context, network)) return network;
        return null;
    }

    static boolean connected(Context context, Network network) {
        if (network == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        NetworkInfo info = manager.getNetworkInfo(network);
        // On the emulator hardware names, an Ethernet transport is accepted in place of Wi-Fi.
        boolean emulator = "ranchu".equals(Build.HARDWARE) || "goldfish".equals(Build.HARDWARE);
        return capabilities != null && info != null && info.isConnected()
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || emulator && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    static String interfaceName(Context context, Network network) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = manager == null ? null : manager.getLinkProperties(network);
        // Null when the network has no link properties.
        return properties != null ? properties.getInterfaceName() : null;
    }
}
