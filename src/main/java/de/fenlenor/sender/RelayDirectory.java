/*
 * Supplies the list of relays a sender can use. parse reads a version-1 JSON directory of at most
 * 8 relays and rejects it as a whole on any invalid entry. get prefers the directory cached in
 * preferences; when that is absent or unparsable it falls back to a single entry for the default
 * relay, built from a valid paired code, or to an empty list.
 */
package de.fenlenor.sender;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayDirectory {
    static final String DEFAULT =
        "https://relay.example";

    static final class Entry {
        final String name;
        final String url;
        final String key;

        Entry(String name, String url, String key) {
            this.name = name;
            this.url = url;
            this.key = key;
        }

        Endpoint endpoint() {
            return new Endpoint(url, key, true);
        }
    }

    /**
     * All or nothing: a wrong version, more than 8 relays, an entry whose url or key the Endpoint
     * constructor rejects, a blank or over-64-character trimmed name, or a repeated url throws,
     * and no partial list is returned. URLs are compared as exact strings.
     */
    static List<Entry> parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        if (root.getInt("version") != 1) throw new IllegalArgumentException();
        JSONArray relays = root.getJSONArray("relays");
        if (relays.length() > 8) throw new IllegalArgumentException();
        List<Entry> result = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < relays.length(); i++) {
            JSONObject item = relays.getJSONObject(i);
            String url = item.getString("url");
            String key = item.getString("senderKey");
            String name = item.getString("name").trim();
            new Endpoint(url, key, true);                // Built only to validate URL and key.
            if (name.isEmpty() || name.length() > 64 || !urls.add(url)) {
                throw new IllegalArgumentException();
            }
            result.add(new Entry(name, url, key));
        }
        return result;
    }

    static List<Entry> get(SharedPreferences preferences) {
        // An absent key reads as empty and goes straight to the paired-relay fallback.
        String cached = preferences.getString("relayDirectory", "");
        if (!cached.isEmpty()) {
            try {
                return parse(cached);
            } catch (Exception ignored) {
                // Fall back to the paired relay.
            }
        }
        List<Entry> result = new ArrayList<>();
        String key = preferences.getString("pairedRelay", "");
        // Without a valid paired code the result is an empty list.
        if (SenderLink.validCode(key)) {
            result.add(new Entry("Fenlenor Relay", DEFAULT, key));
        }
        return result;
    }

}
