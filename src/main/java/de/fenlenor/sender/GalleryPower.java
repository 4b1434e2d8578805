/*
 * Keeps the CPU and Wi-Fi awake while open. The constructor takes a partial wake lock with a
 * five-minute timeout and a full Wi-Fi lock, maintain extends the wake lock, and close releases
 * both.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

final class GalleryPower implements AutoCloseable
{
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    private long renewed;

    GalleryPower(Context context)
    {
        try
        {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null)
            {
                cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fenlenor:Galerie");
                // Not reference-counted, so each acquire replaces the timeout instead of stacking
                // holds, and one release frees it.
                cpu.setReferenceCounted(false);
                cpu.acquire(5 * 60_000L);
                renewed = SystemClock.elapsedRealtime();
                }
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                {
                    wifi = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Fenlenor Galerie");
                    wifi.setReferenceCounted(false);
                    wifi.acquire();
                }

        }
        catch (RuntimeException unavailable)
        {
            // Releases whatever lock was already taken before the failure.
            close();
            Diagnostics.log("gallery.power_unavailable", unavailable.getClass().getSimpleName());
        }
    }

    void maintain()
    {
        // Renews at most once a minute, pushing the five-minute timeout back; callers must keep
        // calling this or the CPU lock lapses.
        if (cpu != null && SystemClock.elapsedRealtime() - renewed > 60_000L)
        {
            cpu.acquire(5 * 60_000L);
            renewed = SystemClock.elapsedRealtime();
            }
    }

    @Override
    public void close()
    {
        // Releases only locks currently held, so repeated calls do nothing.
        if (wifi != null && wifi.isHeld()) wifi.release();
        if (cpu != null && cpu.isHeld()) cpu.release();
    }
}
