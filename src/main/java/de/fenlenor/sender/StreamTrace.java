package de.fenlenor.sender;

/**
 * Turns the life of a stream into journal events, each once per change. Every stream gets a token;
 * calls that carry the token of an earlier stream are ignored, so a transport that is still
 * finishing cannot write into the next stream's history.
 */
final class StreamTrace {
    private static long current;
    /** "" while no stream runs; otherwise started, waiting, connected, lost, switching, paused or resumed. */
    private static String state = "";
    private static String route;

    static synchronized long token() {
        return current;
    }

    static synchronized void start() {
        current++;
        state = "started";
        route = null;
        Diagnostics.log("stream.started", "Bildschirmfreigabe gestartet");
    }

    static synchronized void waiting(long token) {
        if (token != current || state.isEmpty() || state.equals("waiting")) return;
        state = "waiting";
        Diagnostics.log("stream.waiting", "Weder ELW noch Internet-Relay antworten. WLAN, Hotspot und Kopplung prüfen.");
    }

    static synchronized void connected(long token, String next) {
        if (token != current || state.isEmpty() || state.equals("connected") && next.equals(route)) return;
        // A route that differs from the last confirmed one is a route change; a confirmation after a
        // loss, a network switch or a pause on the same route is a recovery.
        if (route != null && !next.equals(route)) Diagnostics.log("stream.route_changed", "Jetzt über " + next);
        else if (route != null) Diagnostics.log("stream.recovered", "Wieder verbunden über " + next);
        else Diagnostics.log("stream.connected", "Videodaten werden über " + next + " bestätigt");
        state = "connected";
        route = next;
    }

    static synchronized void lost(long token) {
        if (token != current || state.isEmpty() || state.equals("lost")) return;
        state = "lost";
        Diagnostics.log("stream.reconnecting", (route == null ? "Verbindung" : route) + " antwortet nicht mehr. Die Verbindung wird neu aufgebaut.");
    }

    static synchronized void switching(long token) {
        if (token != current || state.isEmpty() || state.equals("switching")) return;
        state = "switching";
        Diagnostics.log("stream.network_switch", "Android meldet ein anderes Netzwerk. Die Verbindung wird neu aufgebaut.");
    }

    /** The transport logs the pause itself; a resumed stream reports its next confirmation as a recovery. */
    static synchronized void paused(long token, boolean paused) {
        if (token != current || state.isEmpty()) return;
        state = paused ? "paused" : "resumed";
    }

    static synchronized void stop(String reason) {
        if (state.isEmpty()) return;
        state = "";
        current++;
        Diagnostics.log("stream.stopped", reason);
    }
}
