/*
 * Turns the sender's current situation into one headline, hint and display color for the pilot
 * view. Checks run in a fixed priority order and the first one that matches decides: stream off,
 * paused or failed capture, unconfirmed transport, unconfirmed pending video, missing heartbeat
 * replies, weak Wi-Fi, send backlog, quiet link, and finally a route-specific confirmation.
 */
package de.fenlenor.sender;

final class PilotStatus {
    /**
     * Display fields produced by of(); the color is an int handed to the view as is.
     */
    final String title;
    final String hint;
    final int color;

    private PilotStatus(String title, String hint, int color) {
        this.title = title;
        this.hint = hint;
        this.color = color;
    }

    static PilotStatus of(boolean active, String status, TransportSnapshot transport,
            Integer wifiRssi) {
        // Checked first, so while the stream is off the status text and transport snapshot are
        // never read.
        if (!active) {
            return new PilotStatus("Stream aus",
                "Der Verlauf bleibt gespeichert. Neue Ereignisse erscheinen beim nächsten Streamstart.",
                0xFFB6B6B6);
        }
        // Matched by substrings of the free-text status, which must be non-null while active; a
        // status containing both "pausiert" and "fehlgeschlagen" reports the pause.
        if (status.contains("pausiert")) {
            return new PilotStatus("Bildschirmaufnahme pausiert",
                "Bildschirm einschalten und Fernbedienung entsperren.", 0xFFFFC46F);
        }
        if (status.contains("konnte") || status.contains("fehlgeschlagen")) {
            return new PilotStatus("Bildschirmaufnahme gestört",
                "Bildschirmfreigabe und Übertragung neu starten. Der Fehler steht im Verlauf.",
                0xFFFF7777);
        }
        // The hint wording depends on whether the route is exactly "Internet-Relay"; any other
        // route gets the receiver-side wording.
        if (!transport.confirmed) {
            String hint = transport.route.equals("Internet-Relay")
                ? "Der Relay-Server bestätigt noch keine Videodaten. Hotspot, Internet und Relay prüfen."
                : "Der Empfänger bestätigt noch keine Videodaten. ELW-Programm, Kopplung und WLAN prüfen.";
            return new PilotStatus("Bestätigung ausstehend", hint, 0xFFFFC46F);
        }
        // Fires when unacknowledged video has waited more than 2500 ms. Example: pending 3,
        // pendingAgeMs 4000, contactAgeMs 1000 yields the hint that the receiver answers but does
        // not confirm; with contactAgeMs 3000 the generic link hint is shown instead.
        if (transport.pending > 0 && transport.pendingAgeMs > 2500) {
            return new PilotStatus("Videobestätigung fehlt", transport.contactAgeMs < 2500
                ? "Der Empfänger meldet sich, bestätigt aber ausstehende Videodaten nicht. " +
                    "Empfänger und Übertragungsweg prüfen."
                : "Videodaten werden nicht bestätigt. WLAN beziehungsweise Hotspot und Empfänger prüfen.",
                0xFFFFC46F);
        }
        // On heartbeat routes more than 6500 ms without contact is a warning; the same age without
        // heartbeat is only reported further down in neutral tone, after the backlog checks.
        if (transport.heartbeat && transport.contactAgeMs > 6500) {
            return new PilotStatus("Antwort bleibt aus",
                "Der Übertragungsweg antwortet nicht mehr. WLAN beziehungsweise Hotspot und Empfänger prüfen.",
                0xFFFFC46F);
        }
        // null skips the Wi-Fi check; a reading of -80 or lower is reported as weak.
        if (wifiRssi != null && wifiRssi <= -80) {
            return new PilotStatus("WLAN-Signal schwach",
                "Abstand und Standort zum WLAN-Zugangspunkt beziehungsweise Hotspot prüfen. Das kann Aussetzer verursachen.",
                0xFFFFC46F);
        }
        // Backlog means at least 4 queued frames waiting over 1000 ms, or pending data whose write
        // has taken over 700 ms.
        if ((transport.queuedFrames >= 4 && transport.queueMs > 1000)
                || (transport.pending > 0 && transport.writeMs > 700)) {
            return new PilotStatus("Bilder warten auf Versand",
                "Es gibt Rückstau beim Senden. Verbindung verbessern oder die Bitrate in Bildqualität reduzieren.",
                0xFFFFC46F);
        }
        if (!transport.heartbeat && transport.contactAgeMs > 6500) {
            return new PilotStatus("Kein neuer Versand",
                "Seit einiger Zeit wurden keine neuen Videodaten bestätigt. Bei einem unveränderten Bildschirm kann das normal sein.",
                0xFFB6B6B6);
        }
        return transport.route.equals("Internet-Relay")
            ? new PilotStatus("Relay bestätigt",
                "Videodaten erreichen den Relay-Server. Fehlt im ELW das Bild, dort Internetverbindung und Wiedergabe prüfen.",
                0xFF72DFA2)
            : new PilotStatus("ELW bestätigt",
                "Videodaten erreichen den ELW. Steht dort das Bild, die Wiedergabe im ELW-Programm prüfen.",
                0xFF72DFA2);
    }
}
