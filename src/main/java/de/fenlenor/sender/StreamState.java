/*
 * Maps a running flag and free-form status text to a short German label and an opaque ARGB color
 * for display.
 */
package de.fenlenor.sender;

final class StreamState {
    final String label;
    final int color;

    private StreamState(String label, int color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Order matters: error keywords are checked before the running flag, so an error shows even
     * when stopped, and exact live texts come before substring checks. A null status is treated as
     * empty and, while running, falls through to "Verbindung wird aufgebaut".
     */
    static StreamState of(boolean running, String status) {
        String value = status == null ? "" : status;
        if (value.contains("konnte") || value.contains("fehlgeschlagen"))
            return new StreamState("Streamfehler", 0xffff7777);
        if (!running) return new StreamState("Stream aus", 0xffb8b8b8);
        if (value.equals("Live über ELW-WLAN")) return new StreamState("Live · ELW-WLAN", 0xff72dfa2);
        if (value.equals("Live über Internet")) return new StreamState("Live · Internet", 0xff72dfa2);
        if (value.contains("pausiert")) return new StreamState("Stream pausiert", 0xffffcf72);
        if (value.contains("Netz gewechselt")) return new StreamState("Netzwerkwechsel", 0xffffcf72);
        if (value.contains("neu aufgebaut")) return new StreamState("Verbindung wird wiederhergestellt", 0xffffcf72);
        return new StreamState("Verbindung wird aufgebaut", 0xffffcf72);
    }
}
