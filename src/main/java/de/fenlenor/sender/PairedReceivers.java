/*
 * Keeps every paired receiver as a JSON array in SharedPreferences, next to the flat keys of the
 * active pairing: lanKey, peerName, pairedRelay and relayDirectory. rememberCurrent copies the
 * active pairing into the array. list, pair and activate call it first, so the outgoing receiver's
 * relay data is saved before its flat keys are overwritten. All methods are synchronized on the
 * class, so array updates within the process do not interleave.
 */
package de.fenlenor.sender;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PairedReceivers {
    /**
     * pairedAt is the millisecond time at which the key was first stored, or 0 when the entry
     * lacks it.
     */
    static final class Peer { final String key, name; final long pairedAt; Peer(String key, String name, long pairedAt) { this.key = key; this.name = name; this.pairedAt = pairedAt; } }

    private static JSONArray data(SharedPreferences preferences) {
        // Unreadable JSON yields an empty array, so the next write replaces the stored value.
        try { return new JSONArray(preferences.getString("pairedReceivers", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    static synchronized void rememberCurrent(SharedPreferences preferences) {
        String key = preferences.getString("lanKey", ""); if (!SenderLink.validCode(key)) return;
        JSONArray array = data(preferences); JSONObject found = null;
        for (int i = 0; i < array.length(); ++i) { JSONObject item = array.optJSONObject(i); if (item != null && key.equals(item.optString("key"))) found = item; }
        try {
            // pairedAt is written only on insert, so saving an entry again keeps its original
            // time. When a key appears twice, the last match above is the one updated.
            if (found == null) { found = new JSONObject().put("key", key).put("pairedAt", System.currentTimeMillis()); array.put(found); }
            found.put("name", preferences.getString("peerName", "ELW"));
            found.put("relay", preferences.getString("pairedRelay", ""));
            found.put("directory", preferences.getString("relayDirectory", ""));
            // The array is written only when its serialised form differs, so repeated calls leave
            // preferences untouched.
            if (!array.toString().equals(preferences.getString("pairedReceivers", ""))) preferences.edit().putString("pairedReceivers", array.toString()).apply();
        } catch (Exception problem) { throw new IllegalStateException("Kopplung konnte nicht gespeichert werden", problem); }
    }

    static synchronized List<Peer> list(SharedPreferences preferences) {
        // Saving the active receiver first ensures it appears in the list even if it was never
        // stored before.
        rememberCurrent(preferences); JSONArray array = data(preferences); List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i); if (item == null) continue; String key = item.optString("key");
            if (SenderLink.validCode(key)) peers.add(new Peer(key, item.optString("name", "ELW"), item.optLong("pairedAt")));
        }
        return peers;
    }

    static synchronized void pair(SharedPreferences preferences, String key, String name) {
        if (!SenderLink.validCode(key)) throw new IllegalArgumentException("Ungültige Kopplung");
        List<Peer> peers = list(preferences); String trimmed = name.trim();
        for (Peer peer : peers) if (peer.key.equals(key)) { activate(preferences, key); if (!trimmed.isEmpty()) rename(preferences, key, trimmed); return; }
        // An unnamed new receiver is numbered after the existing ones; for example, two stored
        // peers give "ELW 3". The relay keys are cleared so the new pairing does not inherit the
        // previous receiver's relay.
        preferences.edit().putString("lanKey", key).putString("peerName", trimmed.isEmpty() ? "ELW " + (peers.size() + 1) : trimmed)
                .remove("pairedRelay").remove("relayDirectory").remove("lan").remove("relay").remove("relayKey").apply();
        rememberCurrent(preferences);
    }

    static synchronized void activate(SharedPreferences preferences, String key) {
        rememberCurrent(preferences); JSONArray array = data(preferences);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i); if (item == null || !key.equals(item.optString("key"))) continue;
            SharedPreferences.Editor changes = preferences.edit().putString("lanKey", key).putString("peerName", item.optString("name", "ELW"));
            changes.remove("pairedRelay").remove("relayDirectory");
            // Relay and directory are restored only when the stored values are usable; otherwise
            // they stay removed, so the previous receiver's values never carry over.
            if (SenderLink.validCode(item.optString("relay"))) changes.putString("pairedRelay", item.optString("relay"));
            if (!item.optString("directory").isEmpty()) changes.putString("relayDirectory", item.optString("directory"));
            changes.apply(); return;
        }
        throw new IllegalArgumentException("Kopplung nicht mehr verfügbar");
    }

    static synchronized void rename(SharedPreferences preferences, String key, String name) {
        // A name must be 1 to 48 characters long after trimming. Every entry with a matching key
        // is renamed.
        String trimmed = name.trim(); if (trimmed.isEmpty() || trimmed.length() > 48) throw new IllegalArgumentException("Bitte einen Namen mit höchstens 48 Zeichen eingeben");
        JSONArray array = data(preferences);
        try {
            for (int i = 0; i < array.length(); ++i) { JSONObject item = array.optJSONObject(i); if (item != null && key.equals(item.optString("key"))) item.put("name", trimmed); }
            SharedPreferences.Editor changes = preferences.edit().putString("pairedReceivers", array.toString());
            if (key.equals(preferences.getString("lanKey", ""))) changes.putString("peerName", trimmed);
            changes.apply();
        } catch (Exception problem) { throw new IllegalArgumentException("Name konnte nicht gespeichert werden"); }
    }

    static synchronized void remove(SharedPreferences preferences, String key) {
        JSONArray array = data(preferences), kept = new JSONArray();
        for (int i = 0; i < array.length(); ++i) { JSONObject item = array.optJSONObject(i); if (item != null && !key.equals(item.optString("key"))) kept.put(item); }
        SharedPreferences.Editor changes = preferences.edit().putString("pairedReceivers", kept.toString());
        // Removing the active receiver also clears the flat keys; without this, the next
        // rememberCurrent would add the receiver back.
        if (key.equals(preferences.getString("lanKey", ""))) changes.remove("lanKey").remove("peerName").remove("pairedRelay").remove("relayDirectory");
        changes.apply();
    }
}
