/*
 * Keeps two video quality profiles, one for the Wi-Fi route and one for the internet route, in
 * private preferences and syncs them with the paired endpoint from a background thread. save
 * applies an edit at once, persists it and queues it in an outbox under a random mutation id. The
 * worker sends the oldest queued mutation, or a request without a body when none is queued, to the
 * local endpoint or the relay. It then takes the returned profiles as the base, drops the
 * acknowledged mutation and reapplies the rest on top. The instance monitor guards profiles and
 * outbox and lets save wake the worker; the volatile wlan and internet fields give readers the
 * current profiles without locking.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreamSettings implements VideoProfile.Source {
    private static StreamSettings instance;

    /**
     * Stores the application context rather than the caller's; the first call also starts the
     * worker thread.
     */
    static synchronized StreamSettings get(Context context) {
        if (instance == null) instance = new StreamSettings(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Guarded by this; save and run replace it with a new object instead of editing it in place,
     * so a rollback only restores the old reference.
     */
    private JSONObject profiles;
    private JSONArray outbox;
    private volatile VideoProfile.Profile wlan = VideoProfile.DEFAULT.profile(true);
    private volatile VideoProfile.Profile internet = VideoProfile.DEFAULT.profile(false);
    /**
     * Human-readable sync state, overwritten by save and by each pass of the worker loop.
     */
    volatile String status = "Abgleich wartet auf Verbindung";

    /**
     * Stored profiles that are corrupt or invalid fall back to the defaults, and a corrupt outbox
     * becomes empty. The worker is a daemon so it does not keep the process alive.
     */
    private StreamSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("bildqualitaet", Context.MODE_PRIVATE);
        try {
            profiles = validateProfiles(new JSONObject(preferences.getString("profiles", "{}")));
        } catch (Exception ignored) {
            profiles = defaults();
        }
        try {
            outbox = new JSONArray(preferences.getString("outbox", "[]"));
        } catch (Exception ignored) {
            outbox = new JSONArray();
        }
        publishProfiles();
        Thread worker = new Thread(this::run, "Fenlenor Bildqualität");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public VideoProfile.Profile profile(boolean wifi) {
        return wifi ? wlan : internet;
    }

    /**
     * A deep copy made by a JSON round trip, so callers and apply can mutate it without affecting
     * the live state.
     */
    synchronized JSONObject snapshot() {
        try {
            return new JSONObject(profiles.toString());
        } catch (Exception ignored) {
            return defaults();
        }
    }

    /**
     * Bitrates are stored in kbps: a profile bitrate of 2,500,000 bit/s is stored as 2500.
     */
    static JSONObject defaults() {
        try {
            JSONObject result = new JSONObject();
            for (String route : new String[]{"wlan", "internet"}) {
                VideoProfile.Profile profile = VideoProfile.DEFAULT.profile(route.equals("wlan"));
                result.put(route, new JSONObject().put("resolution", profile.resolution)
                        .put("bitrateKbps", profile.bitrate / 1000));
            }
            return result;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Only "wlan" and "internet" are copied. A missing entry or an invalid resolution or bitrate
     * throws.
     */
    private static JSONObject validateProfiles(JSONObject raw) throws Exception {
        JSONObject result = new JSONObject();
        for (String route : new String[]{"wlan", "internet"}) {
            int resolution = raw.getJSONObject(route).getInt("resolution");
            int bitrate = raw.getJSONObject(route).getInt("bitrateKbps");
            if (!VideoProfile.validResolution(resolution) || !VideoProfile.validBitrate(bitrate))
                throw new IllegalArgumentException("Ungültige Bildqualität");
            result.put(route, new JSONObject().put("resolution", resolution).put("bitrateKbps", bitrate));
        }
        return result;
    }

    /**
     * changes is a flat map of one to four "route.field" keys, two routes times two fields, such
     * as {"wlan.bitrateKbps": 3000}. Keys are validated one at a time, so an error partway through
     * leaves target partly modified; both callers therefore pass copies.
     */
    private static void apply(JSONObject target, JSONObject changes) throws Exception {
        if (changes.length() < 1 || changes.length() > 4)
            throw new IllegalArgumentException("Keine gültige Änderung");
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.matches("(wlan|internet)\\.(resolution|bitrateKbps)"))
                throw new IllegalArgumentException("Ungültige Bildeinstellung");
            String[] parts = key.split("\\.");
            int value = changes.getInt(key);
            if (parts[1].equals("resolution") ? !VideoProfile.validResolution(value)
                    : !VideoProfile.validBitrate(value)) throw new IllegalArgumentException("Ungültiger Wertebereich");
            target.getJSONObject(parts[0]).put(parts[1], value);
        }
    }

    /**
     * Changes are applied to a copy first, so invalid input throws before anything changes, and
     * the outbox is capped at 128 entries. The new state is then swapped in and persisted, and the
     * references are rolled back if the write fails. notifyAll wakes the worker so syncing starts
     * promptly.
     */
    synchronized void save(JSONObject changes) throws Exception {
        JSONObject next = snapshot();
        apply(next, changes);
        if (outbox.length() >= 128) throw new IllegalStateException("Bitte zuerst ausstehende Änderungen abgleichen");
        byte[] id = new byte[16];
        // 16 random bytes give a 32-character hex id, which run uses to recognize the acknowledged
        // mutation.
        new SecureRandom().nextBytes(id);
        JSONObject previousProfiles = profiles;
        JSONArray previousOutbox = outbox;
        // The outbox is copied before appending, so previousOutbox stays untouched for the
        // rollback.
        outbox = new JSONArray(outbox.toString());
        outbox.put(new JSONObject().put("mutationId", SenderLink.hex(id)).put("changes", changes));
        profiles = next;
        try {
            persist();
        } catch (RuntimeException error) {
            profiles = previousProfiles;
            outbox = previousOutbox;
            throw error;
        }
        publishProfiles();
        status = "Lokal gespeichert · Abgleich folgt automatisch";
        notifyAll();
    }

    /**
     * Converts kbps back to bit/s, so 2500 becomes 2,500,000.
     */
    private void publishProfiles() {
        try {
            JSONObject local = profiles.getJSONObject("wlan");
            JSONObject global = profiles.getJSONObject("internet");
            wlan = new VideoProfile.Profile(local.getInt("resolution"), local.getInt("bitrateKbps") * 1000);
            internet = new VideoProfile.Profile(global.getInt("resolution"), global.getInt("bitrateKbps") * 1000);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * commit() writes synchronously and returns false on failure; that becomes an exception, which
     * triggers the callers' rollback.
     */
    private void persist() {
        if (!preferences.edit().putString("profiles", profiles.toString()).putString("outbox", outbox.toString()).commit())
            throw new IllegalStateException("Einstellungen konnten nicht gespeichert werden");
    }

    /**
     * Sends a JSON POST when a mutation is given and otherwise uses the connection's default
     * method. A status other than 200 fails. The size check runs after each 1024-byte chunk, so up
     * to 9216 bytes may be buffered before a reply is rejected as too large.
     */
    private JSONObject exchange(Endpoint endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = endpoint.settingsConnection();
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            if (connection.getResponseCode() != 200) throw new IOException("Abgleich nicht erreichbar");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    if (output.size() > 8192) throw new IOException("Antwort zu groß");
                }
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Never returns. Any failure, including a bad reply or an interrupt, leads to a 2.5 s wait and
     * a retry.
     */
    private void run() {
        SenderLink link = null;
        String code = "";
        while (true) {
            try {
                // Pairing is re-read on each pass so re-pairing is noticed, and a new SenderLink
                // is built when the code changes. Without a valid code the loop waits, and save's
                // notifyAll can wake it.
                SharedPreferences pairing = context.getSharedPreferences("verbindung", Context.MODE_PRIVATE);
                String current = pairing.getString("lanKey", "");
                if (!SenderLink.validCode(current)) {
                    synchronized (this) {
                        wait(2500);
                    }
                    continue;
                }
                if (link == null || !code.equals(current)) {
                    link = new SenderLink(pairing, context);
                    code = current;
                }
                // The local endpoint is tried first and the relay second.
                Endpoint endpoint = link.findLocal();
                if (endpoint == null) endpoint = link.internet();
                if (endpoint == null) throw new IOException("Keine Verbindung");
                JSONObject pending = null;
                synchronized (this) {
                    // Only the oldest mutation is sent; it is copied under the lock so a
                    // concurrent save cannot alter it during the network I/O.
                    if (outbox.length() != 0) pending = new JSONObject(outbox.getJSONObject(0).toString());
                }
                JSONObject response = exchange(endpoint, pending).getJSONObject("profiles");
                response = validateProfiles(response);
                boolean changed;
                synchronized (this) {
                    JSONArray remaining = new JSONArray();
                    // Drops the acknowledged mutation by id and reapplies the rest on top of the
                    // server state, including any saved during the exchange. Example: with outbox
                    // [A, B] and A sent, the result is the server profiles plus B, and the outbox
                    // becomes [B].
                    for (int index = 0; index < outbox.length(); index++) {
                        JSONObject mutation = outbox.getJSONObject(index);
                        if (pending != null && mutation.getString("mutationId").equals(pending.getString("mutationId")))
                            continue;
                        remaining.put(mutation);
                        apply(response, mutation.getJSONObject("changes"));
                    }
                    // Persists only if the profiles differ or a mutation was removed.
                    changed = !response.toString().equals(profiles.toString()) || remaining.length() != outbox.length();
                    if (changed) {
                        JSONObject previousProfiles = profiles;
                        JSONArray previousOutbox = outbox;
                        profiles = response;
                        outbox = remaining;
                        try {
                            persist();
                        } catch (RuntimeException error) {
                            profiles = previousProfiles;
                            outbox = previousOutbox;
                            throw error;
                        }
                        publishProfiles();
                        Diagnostics.log("quality.applied", profiles.toString());
                    }
                    status = outbox.length() == 0 ? "Einstellungen abgeglichen" : "Änderungen werden abgeglichen";
                    // While items remain, a short 100 ms wait drains the outbox quickly; once in
                    // sync it polls every 2500 ms. wait() releases the lock so save can proceed.
                    wait(outbox.length() == 0 ? 2500 : 100);
                }
            } catch (Exception ignored) {
                status = "Lokal gespeichert · Abgleich wartet auf Verbindung";
                synchronized (this) {
                    try {
                        wait(2500);
                    } catch (InterruptedException stop) {
                    }
                }
            }
        }
    }
}
