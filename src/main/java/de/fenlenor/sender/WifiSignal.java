/*
 * Takes one reading of Wi-Fi signal strength as dBm plus a 0-4 level and turns it into a label.
 * read returns an empty reading (null dBm, 0 bars) on emulator hardware, without a completed
 * association, on an out-of-range RSSI or on a SecurityException.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/** Reads the current Wi-Fi signal strength; on the emulator no value is reported. */
final class WifiSignal {
    /**
     * Null means no usable reading.
     */
    final Integer dbm;
    final int bars;

    private WifiSignal(Integer dbm, int bars) {
        this.dbm = dbm;
        this.bars = bars;
    }

    static WifiSignal read(Context context) {
        if ("ranchu".equals(Build.HARDWARE) || "goldfish".equals(Build.HARDWARE)) return new WifiSignal(null, 0);
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            // A negative network id or an unfinished supplicant state means no completed
            // association.
            if (info == null || info.getNetworkId() < 0 ||
                    info.getSupplicantState() != SupplicantState.COMPLETED)
                return new WifiSignal(null, 0);
            int value = info.getRssi();
            // Values at or below -127, or at 0 and above, are treated as invalid.
            if (value <= -127 || value >= 0) return new WifiSignal(null, 0);
            return new WifiSignal(value, WifiManager.calculateSignalLevel(value, 5));
        } catch (SecurityException ignored) {
            return new WifiSignal(null, 0);
        }
    }

    String label() {
        if (dbm == null) return "Kein Funkwert verfügbar";
        // With the five levels from calculateSignalLevel, 3 and 4 count as strong, 2 as medium,
        // and 0 and 1 as weak.
        return bars >= 3 ? "Stark" : bars >= 2 ? "Mittel" : "Schwach";
    }
}
