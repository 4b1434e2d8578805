/*
 * Validates a receiver address and shared key once, then builds authenticated HTTP requests
 * against that base URI, optionally over a given Android Network and never through a proxy. Local
 * ELW endpoints need http to a private IPv4 host, and relay endpoints need https. request is the
 * common path: it opens a connection, sends the bearer key and an optional body, reads status and
 * receiver headers into a Response and drains a small body. probe records whether the receiver
 * offers a persistent video stream, which videoSocket depends on. RequestGroup lets another thread
 * cancel requests in flight.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A validated sender endpoint. */
    final class Endpoint
{
    /**
     * Tracks open connections so another thread can abort them together; after cancel, any further
     * add fails, so a request that starts late is refused rather than left running.
     */
    static final class RequestGroup
    {
        private final Set<HttpURLConnection> active = new HashSet<>();

        private boolean closed;

        synchronized void add(HttpURLConnection connection) throws InterruptedIOException
        {
            if (closed) throw new InterruptedIOException();
            active.add(connection);
        }

        synchronized void remove(HttpURLConnection connection)
        {
            active.remove(connection);
        }

        /**
         * Sets closed and takes a snapshot under the lock, then disconnects outside it, so add and
         * remove are not blocked while connections shut down.
         */
        void cancel()
        {
            HttpURLConnection[] current;
            synchronized (this)
            {
                closed = true;
                current = active.toArray(new HttpURLConnection[0]);
                active.clear();
            }
            for (HttpURLConnection connection : current) connection.disconnect();
        }
    }


    private final URI base;
    private final Network network;
    private final String key;
    private final String role;
    /**
     * Set by each probe; true only while the receiver answered 204 with the expected role and
     * advertised websocket-v1 streaming.
     */
    private volatile boolean persistentVideo;
    /**
     * elapsedRealtime before which videoSocket does not retry after a failed socket open.
     */
    private long retryPersistent;

    Endpoint(String raw, String sharedKey, boolean relay)
    {
        this(raw, sharedKey, relay, null);
    }

    Endpoint(String raw, String sharedKey, boolean relay, Network boundNetwork)
    {
        try
        {
            // Surrounding whitespace is removed before parsing; malformed text becomes a
            // user-facing IllegalArgumentException.
            base = new URI(raw.trim());
        }
        catch (URISyntaxException invalid)
        {
            throw new IllegalArgumentException("Bitte eine vollständige Empfängeradresse eingeben.");
        }

        if (base.getHost() == null || base.getRawQuery() != null || base.getRawFragment() != null ||
            base.getRawUserInfo() != null || base.getPort() > 65535 || base.getPort() == 0 ||
            (!base.getPath().isEmpty() && !base.getPath().equals("/")))
        {
            throw new IllegalArgumentException("Die Empfängeradresse braucht einen Host und keinen Pfad.");
        }

        boolean secure = relay ? "https".equals(base.getScheme()) : "http".equals(base.getScheme()) && privateAddress(base.getHost());
        if (!secure)
        {
            throw new IllegalArgumentException(relay ? "Für das Internet-Relay wird https:// benötigt." : "Für den ELW die lokale IPv4-Adresse mit http:// verwenden.");
        }

        // The key must be 32 to 128 letters, digits, underscores or hyphens; it is sent as a
        // bearer token on every request.
        if (!sharedKey.matches("[A-Za-z0-9_-]{32,128}"))
        {
            throw new IllegalArgumentException("Prüfe den " + (relay ? "Relay-" : "ELW-") + "Sender-Schlüssel.");
        }

        key = sharedKey;
        role = relay ? "relay" : "elw";
        network = boundNetwork;
    }

    boolean wifiAvailable(Context context)
    {
        return WifiLan.connected(context, network);
    }

    private HttpURLConnection connection(String target) throws IOException
    {
        URL url = base.resolve(target).toURL();
        // Proxy.NO_PROXY keeps requests direct; with a bound Network the socket uses that network
        // instead of the default route.
        return (HttpURLConnection) (network == null ? url.openConnection(Proxy.NO_PROXY) : network.openConnection(url, Proxy.NO_PROXY));
    }

    static boolean privateAddress(String host)
    {
        return host.matches("(?:10\\.\\d+|192\\.168|172\\.(?:1[6-9]|2\\d|3[01])|169\\.254)\\.\\d+\\.\\d+") || host.equals("127.0.0.1");
    }

    boolean reachable()
    {
        try
        {
            Response response = probe();
            // Reachable means HTTP 204 plus a role header equal to this endpoint's role, so a
            // relay answering an ELW probe counts as unreachable.
            return response.status == 204 && role.equals(response.role);
        }
        catch (IOException unreachable)
        {
            return false;
        }
    }

    Response probe() throws IOException
    {
        // ELW endpoints get a 1.5 s timeout and relays 3.5 s; frame uploads use the same split.
        Response response = request("GET", "/api/sender", null, 0, Collections.emptyMap(), role.equals("elw") ? 1500 : 3500);
        persistentVideo = response.status == 204 && role.equals(response.role) && response.streaming;
        return response;
    }

    VideoSocket videoSocket()
    {
        // Returns null when the last probe did not advertise streaming or during the 30 s back-off
        // after a failed open, so callers must handle a missing socket.
        if (!persistentVideo || SystemClock.elapsedRealtime() < retryPersistent) return null;
        try
        {
            return new VideoSocket(base, key, role, network);
        }
        catch (IOException | RuntimeException failed)
        {
            Diagnostics.log("socket.open_failed", failed.getClass().getSimpleName() + ": " + failed.getMessage());
            retryPersistent = SystemClock.elapsedRealtime() + 30_000;
            return null;
        }
    }

    HttpURLConnection updateConnection(String target) throws IOException
    {
        // Only the two update paths are accepted, so this method cannot be used to open other
        // routes with the key.
        if (!target.equals("/api/updates/android") && !target.equals("/api/updates/android/apk")) throw new IOException("Update-Pfad ungültig");
        HttpURLConnection connection = connection(target);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(10_000);
        // Redirects are not followed, so a 3xx reaches the caller as-is and the key is not
        // forwarded to a redirect target.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        return connection;
    }

    /**
     * Returns an unconnected, authenticated connection; the caller chooses the method and reads
     * the response.
     */
    HttpURLConnection settingsConnection() throws IOException
    {
        HttpURLConnection connection = connection("/api/stream-settings");
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(3_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        return connection;
    }

    /**
     * Same setup as settingsConnection with 2.2 s timeouts; the caller connects, reads and
     * disconnects.
     */
    HttpURLConnection statusConnection() throws IOException
    {
        HttpURLConnection connection = connection("/api/relay-status");
        connection.setConnectTimeout(2_200);
        connection.setReadTimeout(2_200);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        return connection;
    }

    /**
     * Sends one JPEG frame. An I/O failure, an unexpected status or a wrong role is reported as
     * false rather than thrown.
     */
    boolean sendFrame(byte[] frame)
    {
        try
        {
            Response response = request("POST", "/api/live", frame, frame.length, Collections.singletonMap("Content-Type", "image/jpeg"), role.equals("elw") ? 700 : 1800);
            return response.status == 204 && role.equals(response.role);
        }
        catch (IOException failed)
        {
            return false;
        }
    }

    /**
     * Like sendFrame, but with the H.264 content type and the longer timeouts used by probe.
     */
    boolean sendVideo(byte[] frame)
    {
        try
        {
            Response response = request("POST", "/api/live", frame, frame.length,
                Collections.singletonMap("Content-Type", "application/vnd.fenlenor.h264"),
                role.equals("elw") ? 1500 : 3500);
            return response.status == 204 && role.equals(response.role);
        }
        catch (IOException failed)
        {
            return false;
        }
    }

    Response request(String method, String target, byte[] body, int length, Map<String, String> headers, int timeoutMs) throws IOException
    {
        return request(method, target, body, length, headers, timeoutMs, null);
    }

    /**
     * Registers with the group before any network work, so a call on a cancelled group fails at
     * once with InterruptedIOException.
     */
    Response request(String method, String target, byte[] body, int length, Map<String, String> headers, int timeoutMs, RequestGroup group) throws IOException
    {
        HttpURLConnection connection = connection(target);
        if (group != null) group.add(connection);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        // Entries in headers override a default of the same name set above, including
        // Authorization.
        for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());

        Response response;
        try
        {
        if (body != null)
        {
            connection.setDoOutput(true);
            // Fixed-length streaming sends exactly length bytes without buffering the whole body;
            // length must not exceed body.length.
            connection.setFixedLengthStreamingMode(length);
            try (OutputStream output = connection.getOutputStream())
            {
                output.write(body, 0, length);
            }
        }

        int status = connection.getResponseCode();
            // Headers are read before the body: role, relay provision, upload offset and
            // completion, the relay list, and streaming support when X-Fenlenor-Stream is
            // websocket-v1.
            response = new Response(status, connection.getHeaderField("X-Fenlenor-Role"), connection.getHeaderField("X-Fenlenor-Relay"),
                connection.getHeaderField("Upload-Offset"), "1".equals(connection.getHeaderField("Upload-Complete")),
                "websocket-v1".equals(connection.getHeaderField("X-Fenlenor-Stream")), connection.getHeaderField("X-Fenlenor-Relays"));
            // Error statuses expose their body through getErrorStream, which may be null; the body
            // is read and discarded.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream())
            {
                if (input != null)
                {
                    byte[] discard = new byte[512];
                    int totalRead = 0;
                    while (true)
                    {
                        int read = input.read(discard);
                        if (read == -1) break;
                        totalRead += read;
                        // Bodies over 4096 bytes abort the request, so an unexpected reply cannot
                        // make the sender read large data.
                        if (totalRead > 4096) throw new IOException("Unerwartet große Antwort vom Empfänger");
                    }
                }
            }
        }
        catch (Throwable failed)
        {
            // On any failure the connection leaves the group and is disconnected before the same
            // exception is rethrown.
            if (group != null) group.remove(connection);
            connection.disconnect();
            throw failed;
        }
        // On success the connection is only removed from the group, not disconnected.
        if (group != null) group.remove(connection);
        return response;
    }

    /**
     * Status and receiver headers of one request; string fields are null when the header was
     * absent.
     */
    static final class Response
    {
        final int status;
        final String role;
        final String provision;
        final String offset;
        final boolean complete;
        final boolean streaming;
        final String directory;

        Response(int status, String role, String provision, String offset, boolean complete, boolean streaming) { this(status, role, provision, offset, complete, streaming, null); }
        Response(int status, String role, String provision, String offset, boolean complete, boolean streaming, String directory)
        {
            this.status = status;
            this.role = role;
            this.provision = provision;
            this.offset = offset;
            this.complete = complete;
            this.streaming = streaming;
            this.directory = directory;
        }

        /**
         * Returns the byte count the receiver accepted for a resumable upload, which must be a
         * non-negative integer no larger than requested. With requested 5000, a header of 3000
         * returns 3000, while 6000 or a non-numeric value throws.
         */
        long uploadOffset(long requested) throws IOException
        {
            if (status != 204 || offset == null) throw new IOException("Dateiübertragung · HTTP " + status);
            try
            {
                long accepted = Long.parseLong(offset);
                if (accepted >= 0 && accepted <= requested) return accepted;
            }
            catch (NumberFormatException rejected)
            {
            }
            throw new IOException("Ungültiger Upload-Fortschritt");
        }

    }

    }
