/*
 * Runs a low-priority background thread that, about every five seconds, checks Wi-Fi and whether
 * the paired ELW is reachable on the local network. At a slower pace it also probes each
 * configured relay. Results are published through volatile fields that other threads read. finish
 * ends the loop, and refreshNow forces an immediate relay round.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Low-priority measurement of the local ELW and the configured internet relays. */
    final class HomeConnection extends Thread
{
    /**
     * One measured relay: ping is the probe time in milliseconds, or -1 when no measurement was
     * made.
     */
    static final class Relay
    {
        final String name;
        final String url;
        final String state;
        final long ping;

        Relay(String name, String url, String state, long ping)
        {
            this.name = name;
            this.url = url;
            this.state = state;
            this.ping = ping;
        }
    }


    private final Context context;
    private final SharedPreferences settings;
    private volatile boolean stopped;
    private volatile boolean force;
    volatile boolean local;
    volatile boolean wifi;
    /**
     * Replaced as a whole by an unmodifiable list after each round, so readers never see a
     * half-filled list.
     */
    volatile List<Relay> relays = Collections.emptyList();

    HomeConnection(Context context)
    {
        super("Fenlenor Verbindungsstatus");
        this.context = context.getApplicationContext();
        settings = context.getSharedPreferences("verbindung", Context.MODE_PRIVATE);
        setPriority(Thread.MIN_PRIORITY);
    }

    void finish()
    {
        stopped = true;
        interrupt();
    }

    void refreshNow()
    {
        force = true;
        // force is set before notifying so the woken loop runs a relay round; notifyAll needs the
        // monitor the loop waits on.
        synchronized (this) { notifyAll(); }
    }

    @Override
    public void run()
    {
        String activeCode = "";
        SenderLink activeLink = null;
        long nextRelayPing = 0;

        while (!stopped)
        {
            // The key is reread on every pass, so a changed pairing is picked up without
            // restarting the thread.
            String code = settings.getString("lanKey", "");
            wifi = WifiLan.current(context) != null;
            if (SenderLink.validCode(code))
            {
                // A new SenderLink is built only when none exists or the code changed, and the
                // relay schedule then restarts at once.
                if (activeLink == null || !activeCode.equals(code))
                {
                    try
                    {
                        activeLink = new SenderLink(settings, context);
                        activeCode = code;
                        nextRelayPing = 0;
                    }
                    catch (IllegalArgumentException invalidCode)
                    {
                        activeLink = null;
                        local = false;
                        relays = Collections.emptyList();
                        // Clears the published state and returns to the top of the loop without
                        // waiting.
                        continue;
                    }
                }

                local = activeLink.findLocalWifi(context) != null;
                if (force || SystemClock.elapsedRealtime() >= nextRelayPing)
                {
                    force = false;
                    List<Relay> measured = new ArrayList<>();
                    for (RelayDirectory.Entry configured : RelayDirectory.get(settings))
                    {
                        if (stopped) return;
                        // With internet disabled, each relay is listed without a probe.
                        measured.add(settings.getBoolean("internetEnabled", true)
                            ? measure(configured)
                            : new Relay(configured.name, configured.url, "Internet deaktiviert", -1));
                    }
                    relays = Collections.unmodifiableList(measured);
                    // Relays are probed every 15 s, or every 30 s while LinkService.screen is set.
                    nextRelayPing = SystemClock.elapsedRealtime() + (LinkService.screen != null ? 30_000 : 15_000);
                }
            }
            else
            {
                local = false;
                relays = Collections.emptyList();
            }

            synchronized (this)
            {
                // Checked under the monitor so that finish during a round ends the loop;
                // refreshNow or interrupt cut the 5 s wait short.
                if (stopped) return;
                try { wait(5_000); } catch (InterruptedException ignored) { }
            }
        }
    }

    private Relay measure(RelayDirectory.Entry configured)
    {
        // The time includes building the endpoint and the probe request; a probe answered after
        // 120 ms is listed with ping 120.
        long start = SystemClock.elapsedRealtime();
        try
        {
            Endpoint endpoint = configured.endpoint();
            Endpoint.Response probe = endpoint.probe();
            // A non-204 answer or a non-relay role counts as unreachable, as does any exception.
            if (probe.status != 204 || !"relay".equals(probe.role)) throw new IOException();
            return new Relay(configured.name, configured.url, "Relay erreichbar", SystemClock.elapsedRealtime() - start);
        }
        catch (Exception unavailable)
        {
            return new Relay(configured.name, configured.url, "Relay nicht erreichbar", -1);
        }
    }
    }
