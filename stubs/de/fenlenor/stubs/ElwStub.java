// Stand-in for the receiver program in the command vehicle (ELW) and for the Internet relay, which
// can't be had here. Written from what the app sends and expects (SenderLink, PairingClient,
// Endpoint, VideoTransport, VideoSocket, GallerySync, StreamSettings, AppUpdates, Diagnostics): UDP
// discovery, pairing by a 4-digit code, Bearer keys, probe headers, video packets by POST and over
// the persistent socket, resumable archive uploads, quality settings, updates and diagnostics. The
// ELW serves http on 127.0.0.1, the relay https on 127.0.0.1 with a certificate made at start.
// Prints one line per thing it did. Start: ElwStub CODE [--folder DIR] [--apk FILE --version-code N --version-name X]
package de.fenlenor.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ElwStub implements Closeable {
    private static final int DISCOVERY_PORT = 47825;
    private static final String PACKAGE = "de.fenlenor.sender";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A paired sender: its code, the LAN key derived from it and the relay key made for it. */
    private static final class Sender {
        final String code, lanKey, relayKey;

        Sender(String code, String relayKey) {
            this.code = code;
            this.relayKey = relayKey;
            lanKey = Base64.getUrlEncoder().withoutPadding().encodeToString(mac(code, "Fenlenor LAN"));
        }
    }

    private final String pairingCode;
    private final File folder;
    private final StubPairing pairing;
    private final List<Sender> senders = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, AtomicInteger> packets = new ConcurrentHashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    // Flag-1 replies can't be checked by anyone, so they are signed with a key nobody knows.
    private final byte[] openSecret = new byte[32];
    private JSONObject profiles;
    private final List<String> mutations = new ArrayList<>();
    private volatile boolean offerSocket = true;
    private volatile DatagramSocket discovery;
    private volatile StubHttp elw, relay;

    public ElwStub(String pairingCode, File folder) {
        if (!pairingCode.matches("[0-9]{4}")) throw new IllegalArgumentException("Kopplungscode: 4 Ziffern");
        this.pairingCode = pairingCode;
        this.folder = folder;
        pairing = new StubPairing(pairingCode);
        RANDOM.nextBytes(openSecret);
        folder.mkdirs();
        try {
            for (String line : Files.readAllLines(file("senders.txt").toPath())) {
                String[] parts = line.split(" ");
                if (parts.length == 2) senders.add(new Sender(parts[0], parts[1]));
            }
        } catch (IOException none) {
            // No sender paired yet.
        }
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file("stream-settings.json").toPath()), StandardCharsets.UTF_8));
            profiles = saved.getJSONObject("profiles");
            JSONArray applied = saved.getJSONArray("mutations");
            for (int i = 0; i < applied.length(); i++) mutations.add(applied.getString(i));
        } catch (IOException | JSONException none) {
            try {
                profiles = new JSONObject()
                        .put("wlan", new JSONObject().put("resolution", 1080).put("bitrateKbps", 5000))
                        .put("internet", new JSONObject().put("resolution", 1080).put("bitrateKbps", 2000));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    public ElwStub start() throws IOException {
        print("ELW: Kopplungscode " + pairingCode + ", Ordner " + folder.getAbsolutePath() + ", " + senders.size() + " Sender gekoppelt");
        SSLContext tls = tls();
        relay = new StubHttp(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()),
                request -> handle("relay", request), "Stand-in Relay");
        print("Relay: lauscht auf https://127.0.0.1:" + relay.port());
        elw = new StubHttp(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), request -> handle("elw", request), "Stand-in ELW");
        print("ELW: lauscht auf http://127.0.0.1:" + elw.port());
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(DISCOVERY_PORT));
        discovery = socket;
        Thread answers = new Thread(() -> answer(socket), "Stand-in ELW-Suche");
        answers.setDaemon(true);
        answers.start();
        print("ELW: beantwortet die Suche auf UDP " + DISCOVERY_PORT + ", Kopplung offen");
        return this;
    }

    public int elwPort() {
        return elw.port();
    }

    public int relayPort() {
        return relay.port();
    }

    public void offerSocket(boolean on) {
        offerSocket = on;
        print("ELW/Relay: Videosocket wird " + (on ? "angeboten" : "nicht angeboten"));
    }

    /** Publishes an update: the APK is copied into the folder and described by a manifest beside it. */
    public synchronized void release(File apk, int versionCode, String versionName) throws IOException {
        File target = file("release.apk");
        if (!apk.getCanonicalFile().equals(target.getCanonicalFile()))
            Files.copy(apk.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            JSONObject manifest = new JSONObject().put("packageName", PACKAGE).put("versionCode", versionCode)
                    .put("versionName", versionName).put("size", target.length())
                    .put("sha256", hex(sha256(target))).put("downloadPath", "/api/updates/android/apk");
            Files.write(file("release.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        print("ELW/Relay: Update " + versionName + " (" + versionCode + ", " + target.length() + " Bytes) veröffentlicht");
    }

    public void stopElw() {
        DatagramSocket socket = discovery;
        if (socket != null) socket.close();
        StubHttp server = elw;
        if (server != null) server.close();
        print("ELW: beendet, das Relay läuft weiter");
    }

    @Override public void close() {
        stopElw();
        StubHttp server = relay;
        if (server != null) server.close();
        print("Relay: beendet");
    }

    public int packets(String role, boolean socket) {
        AtomicInteger count = packets.get(role + (socket ? " socket" : " post"));
        return count == null ? 0 : count.get();
    }

    public File archive() {
        return file("archive");
    }

    public synchronized String settings() {
        return profiles.toString();
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public boolean paired() {
        return !senders.isEmpty();
    }

    private File file(String name) {
        return new File(folder, name);
    }

    /** Answers each search with one reply per paired sender (flag 0) and one for the open pairing (flag 1). */
    private void answer(DatagramSocket socket) {
        byte[] buffer = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!text.matches("FENLENOR/2 SEARCH [a-f0-9]{24}")) continue;
                String nonce = text.substring(18);
                int port = elw.port();
                List<Sender> current;
                synchronized (senders) {
                    current = new ArrayList<>(senders);
                }
                for (Sender sender : current) reply(socket, packet, nonce, port, 0, mac(sender.code, "Fenlenor ELW " + nonce + " " + port + " 0"));
                reply(socket, packet, nonce, port, 1, mac(openSecret, ("Fenlenor ELW " + nonce + " " + port + " 1").getBytes(StandardCharsets.UTF_8)));
                print("ELW: Suche von " + packet.getAddress().getHostAddress() + " beantwortet (" + current.size() + " gekoppelt, Kopplung offen)");
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void reply(DatagramSocket socket, DatagramPacket from, String nonce, int port, int flag, byte[] mac) throws IOException {
        byte[] data = ("FENLENOR/2 ELW " + nonce + " " + port + " " + flag + " " + hex(mac)).getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length, from.getSocketAddress()));
    }

    private StubHttp.Response handle(String role, StubHttp.Request request) throws IOException {
        String label = role.equals("elw") ? "ELW: " : "Relay: ";
        String path = request.path, method = request.method;
        StubHttp.Response response;
        try {
            if (role.equals("elw") && path.startsWith("/api/pair/")) response = pair(request, label);
            else {
                Sender sender = sender(role, request.header("Authorization"));
                if (sender == null) {
                    print(label + method + " " + path + " abgewiesen: Schlüssel unbekannt");
                    response = new StubHttp.Response(401);
                } else if (path.equals("/api/sender") && method.equals("GET")) response = probe(role, sender, label);
                else if (path.equals("/api/live")) response = live(role, request, label);
                else if (path.startsWith("/api/archive/") && role.equals("elw")) response = archive(request, path.substring(13));
                else if (path.equals("/api/stream-settings")) response = settings(request, label);
                else if (path.equals("/api/updates/android") && method.equals("GET")) response = manifest(label);
                else if (path.equals("/api/updates/android/apk") && method.equals("GET")) response = apk(label);
                else if (path.equals("/api/diagnostics/sender") && method.equals("POST")) response = diagnostics(request, label);
                else response = new StubHttp.Response(404);
            }
        } catch (JSONException | IllegalArgumentException invalid) {
            print(label + method + " " + path + " abgewiesen: " + invalid.getMessage());
            response = new StubHttp.Response(400);
        }
        return response.header("X-Fenlenor-Role", role);
    }

    private Sender sender(String role, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        byte[] given = authorization.substring(7).getBytes(StandardCharsets.UTF_8);
        synchronized (senders) {
            for (Sender sender : senders) {
                String key = role.equals("elw") ? sender.lanKey : sender.relayKey;
                if (MessageDigest.isEqual(given, key.getBytes(StandardCharsets.UTF_8))) return sender;
            }
        }
        return null;
    }

    private StubHttp.Response pair(StubHttp.Request request, String label) throws IOException, JSONException {
        if (!request.method.equals("POST")) return new StubHttp.Response(405);
        JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        if (request.path.equals("/api/pair/start")) {
            JSONObject answer = pairing.start(body);
            print(label + "Kopplung begonnen (" + answer.getString("id") + ")");
            return json(200, answer);
        }
        if (!request.path.equals("/api/pair/finish")) return new StubHttp.Response(404);
        StubPairing.Result result = pairing.finish(body);
        if (result.status != 200) {
            print(label + "Kopplung abgewiesen: " + (result.status == 401 ? "falscher Code" : "unbekannter oder verbrauchter Vorgang"));
            return new StubHttp.Response(result.status);
        }
        synchronized (senders) {
            Sender sender = new Sender(result.sender, randomCode());
            senders.add(sender);
            try (OutputStream output = new FileOutputStream(file("senders.txt"), true)) {
                output.write((sender.code + " " + sender.relayKey + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        print(label + "Sender gekoppelt (" + senders.size() + " gekoppelt)");
        return json(200, result.answer);
    }

    private StubHttp.Response probe(String role, Sender sender, String label) throws JSONException {
        StubHttp.Response response = new StubHttp.Response(204);
        if (role.equals("elw")) {
            JSONObject directory = new JSONObject().put("version", 1).put("relays", new JSONArray().put(new JSONObject()
                    .put("name", "Fenlenor Relay").put("url", "https://127.0.0.1:" + relay.port()).put("senderKey", sender.relayKey)));
            response.header("X-Fenlenor-Relay", encrypt(sender.relayKey, mac(sender.code, "Fenlenor Relay")))
                    .header("X-Fenlenor-Relays", encrypt(directory.toString(), mac(sender.code, "Fenlenor Relay directory")));
        }
        if (offerSocket) response.header("X-Fenlenor-Stream", "websocket-v1");
        print(label + "Abfrage beantwortet" + (role.equals("elw") ? " mit Relay-Schlüssel und Relay-Verzeichnis" : "")
                + (offerSocket ? ", Videosocket angeboten" : ""));
        return response;
    }

    private StubHttp.Response live(String role, StubHttp.Request request, String label) {
        if (request.method.equals("GET") && "websocket".equalsIgnoreCase(request.header("Upgrade"))) {
            print(label + "Videosocket geöffnet");
            StubHttp.Response response = new StubHttp.Response(101);
            response.socket = new StubHttp.Messages() {
                @Override public boolean accept(byte[] message) {
                    return video(role, true, message, label);
                }

                @Override public void closed(int code, String reason) {
                    print(label + "Videosocket geschlossen (" + code + (reason.isEmpty() ? "" : " " + reason) + ")");
                }
            };
            return response;
        }
        if (!request.method.equals("POST")) return new StubHttp.Response(405);
        if (!"application/vnd.fenlenor.h264".equals(request.header("Content-Type"))) return new StubHttp.Response(415);
        return new StubHttp.Response(video(role, false, request.body, label) ? 204 : 400);
    }

    /** Checks a packet as VideoTransport writes it and counts it. */
    private boolean video(String role, boolean socket, byte[] data, String label) {
        String way = socket ? " über den Videosocket" : " per POST";
        try {
            ByteBuffer packet = ByteBuffer.wrap(data);
            if (data.length > 1024 * 1024 || packet.getInt() != 0x444C5631) throw new IllegalArgumentException("Kennung");
            packet.position(20);
            int sequence = packet.getInt(), width = packet.getShort() & 0xffff, height = packet.getShort() & 0xffff;
            int sps = packet.getShort() & 0xffff, pps = packet.getShort() & 0xffff, samples = packet.getShort() & 0xffff;
            if (packet.getShort() != 0 || sps == 0 || pps == 0 || samples < 1 || samples > 6) throw new IllegalArgumentException("Kopf");
            packet.position(packet.position() + sps + pps);
            int keys = 0;
            for (int i = 0; i < samples; i++) {
                long pts = packet.getLong();
                int duration = packet.getInt(), length = packet.getInt(), key = packet.get();
                // A keyframe may only open a packet.
                if (pts < 0 || duration < 1000 || length < 1 || key < 0 || key > 1 || key == 1 && i > 0)
                    throw new IllegalArgumentException("Bild " + i);
                keys += key;
                packet.position(packet.position() + length);
            }
            if (packet.hasRemaining()) throw new IllegalArgumentException("Überlänge");
            int count = packets.computeIfAbsent(role + (socket ? " socket" : " post"), key -> new AtomicInteger()).incrementAndGet();
            print(label + "Videopaket " + sequence + way + " (" + width + "x" + height + ", " + samples + " Bilder"
                    + (keys > 0 ? ", Schlüsselbild" : "") + ", " + data.length + " Bytes), " + count + " angenommen");
            return true;
        } catch (IllegalArgumentException | BufferUnderflowException invalid) {
            print(label + "Videopaket" + way + " abgewiesen: " + (invalid.getMessage() == null ? "zu kurz" : invalid.getMessage()));
            return false;
        }
    }

    /** Resumable upload: HEAD tells the offset, PUT appends at it; complete files must hash to their name. */
    private synchronized StubHttp.Response archive(StubHttp.Request request, String name) throws IOException {
        if (!name.matches("[a-f0-9]{64}")) return new StubHttp.Response(404);
        File done = new File(archive(), name), part = file("uploads/" + name);
        long offset = done.isFile() ? done.length() : part.length();
        if (request.method.equals("HEAD")) return uploadState(204, offset, done.isFile());
        if (!request.method.equals("PUT")) return new StubHttp.Response(405);
        long start = Long.parseLong(request.header("Upload-Offset"));
        long length = Long.parseLong(request.header("Upload-Length"));
        if (start != offset) return uploadState(409, offset, done.isFile());
        if (done.isFile()) return uploadState(request.body.length == 0 ? 204 : 409, offset, true);
        if (start + request.body.length > length) throw new IllegalArgumentException("mehr als Upload-Length");
        part.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(part, true)) {
            output.write(request.body);
        }
        String file = request.header("X-File-Name") == null ? name : URLDecoder.decode(request.header("X-File-Name"), StandardCharsets.UTF_8);
        if (part.length() < length) return uploadState(204, part.length(), false);
        if (!hex(sha256(part)).equals(name)) {
            part.delete();
            print("ELW: " + file + " verworfen: Prüfsumme stimmt nicht");
            return new StubHttp.Response(422);
        }
        archive().mkdirs();
        Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
        print("ELW: " + file + " im Archiv gesichert (" + length + " Bytes, " + name.substring(0, 12) + "…)");
        return uploadState(204, length, true);
    }

    private static StubHttp.Response uploadState(int status, long offset, boolean complete) {
        return new StubHttp.Response(status).header("Upload-Offset", Long.toString(offset)).header("Upload-Complete", complete ? "1" : "0");
    }

    /** GET gives the profiles; POST applies a change once per mutationId and gives the result. */
    private synchronized StubHttp.Response settings(StubHttp.Request request, String label) throws IOException, JSONException {
        if (request.method.equals("POST")) {
            JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
            String id = body.getString("mutationId");
            JSONObject changes = body.getJSONObject("changes");
            if (mutations.contains(id)) print(label + "Bildqualität-Änderung " + id + " war schon angewandt");
            else {
                JSONObject next = new JSONObject(profiles.toString());
                Iterator<String> keys = changes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int value = changes.getInt(key);
                    if (!key.matches("(wlan|internet)\\.(resolution|bitrateKbps)")
                            || (key.endsWith("resolution") ? !List.of(1080, 720, 540, 360).contains(value) : value < 1000 || value > 8000))
                        throw new IllegalArgumentException("ungültige Bildeinstellung " + key);
                    next.getJSONObject(key.split("\\.")[0]).put(key.split("\\.")[1], value);
                }
                profiles = next;
                mutations.add(id);
                Files.write(file("stream-settings.json").toPath(), new JSONObject().put("profiles", profiles)
                        .put("mutations", new JSONArray(mutations)).toString().getBytes(StandardCharsets.UTF_8));
                print(label + "Bildqualität geändert: " + changes);
            }
        } else if (!request.method.equals("GET")) return new StubHttp.Response(405);
        else print(label + "Bildqualität abgefragt");
        return json(200, new JSONObject().put("profiles", new JSONObject(profiles.toString())));
    }

    private synchronized StubHttp.Response manifest(String label) throws IOException {
        File manifest = file("release.json");
        if (!manifest.isFile()) {
            print(label + "Update-Abfrage: kein Update veröffentlicht");
            return new StubHttp.Response(204);
        }
        print(label + "Update-Abfrage: Beschreibung geliefert");
        return new StubHttp.Response(200).body("application/json", Files.readAllBytes(manifest.toPath()));
    }

    private synchronized StubHttp.Response apk(String label) throws IOException {
        File apk = file("release.apk");
        if (!apk.isFile()) return new StubHttp.Response(404);
        print(label + "Update heruntergeladen (" + apk.length() + " Bytes)");
        return new StubHttp.Response(200).body("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private StubHttp.Response diagnostics(StubHttp.Request request, String label) throws JSONException {
        JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        String event = body.getString("event") + ": " + body.getJSONObject("details").optString("message");
        events.add(event);
        print(label + "Diagnose " + event);
        return new StubHttp.Response(204);
    }

    private static StubHttp.Response json(int status, JSONObject body) {
        return new StubHttp.Response(status).body("application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The relay's key and certificate, made once per JVM; the trust store goes where runs read it.
     * Test sandboxes load this class once each, so the key store's path is kept in a system property.
     */
    private static synchronized SSLContext tls() throws IOException {
        try {
            String made = System.getProperty("fenlenor.relayKeyStore");
            if (made == null) {
                File store = new File(Files.createTempDirectory("fenlenor-relay").toFile(), "relay.p12");
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                        "-dname", "CN=Fenlenor Relay", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "fenlenor", "-keypass", "fenlenor")
                        .redirectErrorStream(true).start();
                String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool: " + said);
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("relay", load(store).getCertificate("relay"));
                File target = new File(System.getProperty("fenlenor.trustStore", "target/relay-trust.p12"));
                if (target.getAbsoluteFile().getParentFile() != null) target.getAbsoluteFile().getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(target)) {
                    trust.store(output, "fenlenor".toCharArray());
                }
                made = store.getPath();
                System.setProperty("fenlenor.relayKeyStore", made);
                // This JVM trusts the relay through the JVM's own setting, unless a run set it already.
                if (System.getProperty("javax.net.ssl.trustStore") == null) {
                    System.setProperty("javax.net.ssl.trustStore", target.getAbsolutePath());
                    System.setProperty("javax.net.ssl.trustStorePassword", "fenlenor");
                }
                print("Relay: Zertifikat für 127.0.0.1 erzeugt, Vertrauensspeicher " + target.getPath() + " (Passwort fenlenor)");
            }
            KeyStore relayKeys = load(new File(made));
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(relayKeys, "fenlenor".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (IOException failed) {
            throw failed;
        } catch (Exception failed) {
            throw new IOException("Relay-Zertifikat: " + failed, failed);
        }
    }

    private static KeyStore load(File store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "fenlenor".toCharArray());
        }
        return keys;
    }

    static byte[] mac(String key, String label) {
        return mac(key.getBytes(StandardCharsets.UTF_8), label.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] mac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** base64url-nopad(nonce12 | AES-256-GCM(text) with its 16-byte tag), as SenderLink.decrypt reads it. */
    static String encrypt(String text, byte[] key) {
        try {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[12 + sealed.length];
            System.arraycopy(nonce, 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A fresh sender or relay key: 43 characters of [A-Za-z0-9_-]. */
    static String randomCode() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte value : data) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    /** Lowercase hex of exactly the given number of bytes; anything else is refused. */
    static byte[] unhex(String text, int bytes) {
        if (text.length() != bytes * 2 || !text.matches("[a-f0-9]+")) throw new IllegalArgumentException("Hexwert ungültig");
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    private static byte[] sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !args[0].matches("[0-9]{4}") || args.length % 2 == 0) {
            System.err.println("Aufruf: ElwStub CODE [--folder DIR] [--apk FILE --version-code N --version-name X]");
            System.exit(2);
        }
        File folder = new File("target/elw"), apk = null;
        int versionCode = 0;
        String versionName = null;
        for (int i = 1; i < args.length; i += 2) {
            if (args[i].equals("--folder")) folder = new File(args[i + 1]);
            else if (args[i].equals("--apk")) apk = new File(args[i + 1]);
            else if (args[i].equals("--version-code")) versionCode = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--version-name")) versionName = args[i + 1];
            else throw new IllegalArgumentException("Unbekannte Option " + args[i]);
        }
        ElwStub stub = new ElwStub(args[0], folder).start();
        if (apk != null) stub.release(apk, versionCode, versionName);
        print("ELW bereit: http://127.0.0.1:" + stub.elwPort() + " · Relay: https://127.0.0.1:" + stub.relayPort());
        Thread.currentThread().join();
    }
}
