/*
 * Keeps one pairing code from shared preferences and uses it to reach a paired "ELW" endpoint,
 * either on the local network or through a relay over the internet. Local discovery broadcasts a
 * UDP search with a random nonce. It accepts only replies that echo the nonce and carry an HMAC,
 * keyed by the code, over the port and flag, and then probes the endpoint it found. A successful
 * probe may carry AES-GCM encrypted relay credentials or a relay directory, which are decrypted
 * with keys derived from the code and written back to the same preferences. A generation counter,
 * bumped by networkChanged, lets lookups drop results that raced a network change, and selected()
 * is rechecked so a link whose code was replaced stops acting.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SenderLink {
    private static final String RELAY = "https://relay.example";
    /**
     * UDP port the search is broadcast to; replies arrive on the same unbound socket the search
     * was sent from.
     */
    private static final int DISCOVERY_PORT = 47825;
    /**
     * URL-safe, unpadded, unwrapped Base64, used both to encode the derived LAN key and to decode
     * encrypted payloads, so the peer must use the same alphabet.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences settings;
    private final Context context;
    private final String code;
    private final String lanKey;
    /**
     * Network generation: lookups read it before slow I/O and discard their result if it moved in
     * the meantime.
     */
    private final AtomicInteger networks = new AtomicInteger();
    /**
     * Cache for the context-less lookup path; the two Wi-Fi fields below are a separate cache that
     * is valid only while the current Wi-Fi network equals wifiNetwork.
     */
    private volatile Endpoint local;
    private volatile Endpoint relay;
    private volatile Endpoint wifiLocal;
    private volatile Network wifiNetwork;
    /**
     * Read once into a local before use, so a concurrent reset to null between the check and the
     * call cannot cause a NullPointerException.
     */
    volatile Runnable networkListener;

    SenderLink(SharedPreferences settings) {
        this(settings, null);
    }

    /**
     * Throws if the stored code fails validCode, so callers must check it first. lanKey is
     * HMAC-SHA256 of a fixed label keyed by the code; its 32 bytes Base64-encode to 43 characters.
     * The relay starts as the first stored directory entry, if there is one.
     */
    SenderLink(SharedPreferences settings, Context context) {
        this.settings = settings;
        this.context = context;
        code = settings.getString("lanKey", "");
        if (!validCode(code)) throw new IllegalArgumentException("ELW-Kopplungscode eingeben");
        lanKey = Base64.encodeToString(mac(code, "Fenlenor LAN"), BASE64_FLAGS);
        List<RelayDirectory.Entry> entries = RelayDirectory.get(settings);
        if (!entries.isEmpty()) relay = entries.get(0).endpoint();
    }

    /**
     * 32 to 128 characters from the URL-safe Base64 alphabet; a 31-character code or one
     * containing '+' is rejected.
     */
    static boolean validCode(String value) {
        return value.matches("[A-Za-z0-9_-]{32,128}");
    }

    /**
     * True only while preferences still hold the code this link was built with, so re-pairing
     * makes older links inert without notifying them.
     */
    boolean selected() {
        return code.equals(settings.getString("lanKey", ""));
    }

    /**
     * Internet use defaults to enabled when the setting is absent; the result can still be null if
     * no relay has been learned.
     */
    Endpoint internet() {
        return selected() && settings.getBoolean("internetEnabled", true) ? relay : null;
    }

    void policyChanged() {
        Runnable listener = networkListener;
        if (listener != null) listener.run();
    }

    int networkGeneration() {
        return networks.get();
    }

    /**
     * The generation is bumped before the caches are cleared, so a findLocal that is already
     * running sees the change and returns null instead of storing an endpoint from the old
     * network.
     */
    void networkChanged() {
        networks.incrementAndGet();
        local = null;
        wifiLocal = null;
        wifiNetwork = null;
        Runnable listener = networkListener;
        if (listener != null) listener.run();
    }

    /**
     * With a context, the whole lookup goes through the Wi-Fi path. Otherwise it reuses the cached
     * endpoint if it still probes successfully, and else it broadcasts, probes the candidate and
     * caches it. It is synchronized, so only one discovery runs at a time.
     */
    synchronized Endpoint findLocal() {
        if (!selected()) return null;
        if (context != null) return findLocalWifi(context);
        int generation = networks.get();
        Endpoint current = local;
        // A cached endpoint that still answers is returned only if no network change happened
        // during the probe.
        if (current != null && connect(current)) return generation == networks.get() ? current : null;
        String address = findAddress(code);
        Endpoint candidate = address == null ? null : new Endpoint(address, lanKey, false);
        // A candidate that fails the probe is cached as null, so the next call searches again.
        if (candidate != null && !connect(candidate)) candidate = null;
        if (generation != networks.get()) return null;
        local = candidate;
        return candidate;
    }

    /**
     * Works like findLocal but is scoped to the current Wi-Fi Network: the discovery socket is
     * bound to it and broadcasts are limited to its interface.
     */
    synchronized Endpoint findLocalWifi(Context context) {
        if (!selected()) return null;
        int generation = networks.get();
        Network network = WifiLan.current(context);
        // Without Wi-Fi both caches are cleared, so a later network cannot reuse an endpoint from
        // the old one.
        if (network == null) {
            wifiLocal = null;
            wifiNetwork = null;
            return null;
        }
        // The cached endpoint is reused only for the same Network and only if it still passes the
        // probe.
        if (network.equals(wifiNetwork) && wifiLocal != null && connect(wifiLocal)) return wifiLocal;
        String address = findAddress(code, network, WifiLan.interfaceName(context, network));
        Endpoint candidate = address == null ? null : new Endpoint(address, lanKey, false, network);
        if (candidate != null && !connect(candidate)) candidate = null;
        // After the slow discovery, the result is dropped without updating the caches if the code
        // was replaced, the generation moved or this Wi-Fi network disconnected.
        if (!selected() || generation != networks.get() || !WifiLan.connected(context, network)) return null;
        wifiNetwork = network;
        wifiLocal = candidate;
        return candidate;
    }

    /**
     * Compares by identity, so a failure report for an older endpoint instance does not evict a
     * newer cached one.
     */
    synchronized void lost(Endpoint endpoint) {
        if (local == endpoint) local = null;
        if (wifiLocal == endpoint) wifiLocal = null;
    }

    /**
     * Only links built with a context, which use the Wi-Fi path, can keep a local connection.
     */
    boolean keepLocalConnection(Endpoint endpoint) {
        return selected() && context != null && endpoint != null && endpoint.wifiAvailable(context);
    }

    /**
     * An endpoint counts as reachable only if the probe returns status 204 with role "elw" while
     * the code is still selected; only then are provision and directory data learned. Any
     * IOException means unreachable.
     */
    private boolean connect(Endpoint endpoint) {
        try {
            Endpoint.Response response = endpoint.probe();
            if (!selected() || response.status != 204 || !"elw".equals(response.role)) return false;
            if (response.provision != null) learnRelay(response.provision);
            if (response.directory != null) learnDirectory(response.directory);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * The directory is decrypted with its own key label and may hold up to 8192 plaintext bytes.
     * Any failure is swallowed, which leaves the stored state and the relay unchanged.
     */
    private void learnDirectory(String encrypted) {
        if (!selected()) return;
        try {
            String json = decrypt(encrypted, mac(code, "Fenlenor Relay directory"), 8192);
            List<RelayDirectory.Entry> entries = RelayDirectory.parse(json);
            // Parsing runs first, so malformed JSON throws and nothing is stored. An unchanged
            // directory leaves the relay as it is, unless this link has none yet because another
            // link (e.g. StreamSettings') stored the directory first.
            if (json.equals(settings.getString("relayDirectory", ""))) {
                if (relay == null && !entries.isEmpty()) relay = entries.get(0).endpoint();
                return;
            }
            // For a new directory, the relay becomes its first entry and that entry's key is
            // stored as pairedRelay; an empty directory clears both.
            SharedPreferences.Editor editor = settings.edit().putString("relayDirectory", json);
            if (entries.isEmpty()) {
                relay = null;
                editor.remove("pairedRelay");
            } else {
                relay = entries.get(0).endpoint();
                editor.putString("pairedRelay", entries.get(0).key);
            }
            // apply() writes asynchronously, but the in-memory relay has already switched.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * A single relay credential must itself pass validCode. If it equals the stored pairedRelay,
     * the method returns without touching the relay field.
     */
    private void learnRelay(String encrypted) {
        if (!selected()) return;
        try {
            String generated = decrypt(encrypted, mac(code, "Fenlenor Relay"));
            if (!validCode(generated) || generated.equals(settings.getString("pairedRelay", ""))) return;
            relay = new Endpoint(RELAY, generated, true);
            settings.edit().putString("pairedRelay", generated).apply();
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * The 128-byte plaintext limit matches the longest code validCode allows.
     */
    static String decrypt(String encrypted, byte[] key) throws GeneralSecurityException {
        return decrypt(encrypted, key, 128);
    }

    // Layout: 12-byte nonce, ciphertext, 16-byte GCM tag
    static String decrypt(String encrypted, byte[] key, int maxLength) throws GeneralSecurityException {
        // A cheap bound on the text before decoding: Base64 never exceeds twice the byte count.
        // For maxLength 128 that is 156 bytes, so at most 312 characters.
        if (encrypted.length() > (12 + maxLength + 16) * 2) throw new GeneralSecurityException();
        byte[] data = Base64.decode(encrypted, BASE64_FLAGS);
        // A 128-byte limit also requires at least 32 plaintext bytes, the shortest valid code, so
        // the minimum is 60 bytes; other limits require at least 1 plaintext byte.
        int minimum = 12 + (maxLength == 128 ? 32 : 1) + 16;
        if (data.length < minimum || data.length > 12 + maxLength + 16) throw new GeneralSecurityException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the nonce and the tag is 128 bits. doFinal over the rest verifies
        // the tag and throws AEADBadTagException, a GeneralSecurityException, on a mismatch. The
        // HMAC-derived key is 32 bytes, so AES-256 is used.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Searches all interfaces without binding to a particular network.
     */
    static String findAddress(String key) {
        return findAddress(key, null, null);
    }

    /**
     * Sends "FENLENOR/2 SEARCH" plus the nonce; 12 random bytes give 24 hex characters. A reply
     * needs six fields: protocol, "ELW", the echoed nonce, a port, a 0/1 flag and a 64-hex HMAC,
     * and it must come from a private address. With a key, HMAC-SHA256 over "Fenlenor ELW <nonce>
     * <port> <flag>" must match; with a null key, the first valid reply whose flag is 1 is
     * accepted. It returns an http URL or null.
     */
    private static String findAddress(String key, Network network, String preferredInterface) {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        String value = hex(nonce);
        byte[] request = ("FENLENOR/2 SEARCH " + value).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            if (network != null) network.bindSocket(socket);
            socket.setBroadcast(true);
            // A send error on one address is ignored, so the remaining broadcast addresses are
            // still tried.
            for (InetAddress broadcast : broadcastAddresses(preferredInterface)) {
                try {
                    socket.send(new DatagramPacket(request, request.length, broadcast, DISCOVERY_PORT));
                } catch (IOException ignored) {
                }
            }
            byte[] buffer = new byte[128];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // The 600 ms window is shared by all replies. Each receive gets the remaining time, at
            // least 1 ms, because a timeout of 0 would block forever.
            long deadline = SystemClock.elapsedRealtime() + 600;
            while (SystemClock.elapsedRealtime() < deadline) {
                socket.setSoTimeout((int) Math.max(1, deadline - SystemClock.elapsedRealtime()));
                // receive() shrinks the packet length to the last datagram, so it is reset before
                // each call.
                packet.setLength(buffer.length);
                socket.receive(packet);
                String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split(" ");
                // The port regex allows up to 99999, so the parse check is still needed: "70000"
                // passes the regex but is rejected here.
                if (parts.length != 6 || !"FENLENOR/2".equals(parts[0]) || !"ELW".equals(parts[1])
                        || !value.equals(parts[2]) || !parts[3].matches("[1-9][0-9]{0,4}")
                        || !parts[4].matches("[01]") || !parts[5].matches("[a-f0-9]{64}")
                        || !Endpoint.privateAddress(packet.getAddress().getHostAddress())
                        || Integer.parseInt(parts[3]) > 65535) continue;
                if (key == null) {
                    if (parts[4].equals("1")) return "http://" + packet.getAddress().getHostAddress() + ":" + parts[3];
                    continue;
                }
                byte[] expected = hex(mac(key, "Fenlenor ELW " + value + " " + parts[3] + " " + parts[4]))
                        .getBytes(StandardCharsets.US_ASCII);
                // MessageDigest.isEqual compares without returning early at the first differing
                // byte.
                if (MessageDigest.isEqual(expected, parts[5].getBytes(StandardCharsets.US_ASCII)))
                    return "http://" + packet.getAddress().getHostAddress() + ":" + parts[3];
            }
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        }
        // Reached when the window elapses, which ends in a receive timeout, or when a socket error
        // occurs.
        return null;
    }

    /**
     * The limited broadcast address always comes first, followed by the directed broadcasts of up,
     * non-loopback interfaces, restricted to preferredInterface when it is given. LinkedHashSet
     * keeps this order and drops duplicates.
     */
    private static Set<InetAddress> broadcastAddresses(String preferredInterface) throws IOException {
        Set<InetAddress> addresses = new LinkedHashSet<>();
        addresses.add(InetAddress.getByName("255.255.255.255"));
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) for (NetworkInterface current : Collections.list(interfaces)) {
            if (!current.isUp() || current.isLoopback()) continue;
            if (preferredInterface != null && !preferredInterface.equals(current.getName())) continue;
            for (InterfaceAddress address : current.getInterfaceAddresses()) {
                if (address.getBroadcast() != null) addresses.add(address.getBroadcast());
            }
        }
        // On emulator hardware one fixed extra address is also searched.
        if ("ranchu".equals(Build.HARDWARE) || "goldfish".equals(Build.HARDWARE))
            addresses.add(InetAddress.getByName("10.0.2.2"));
        return addresses;
    }

    private static byte[] mac(String key, String label) {
        return mac(key.getBytes(StandardCharsets.UTF_8), label.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The checked crypto exceptions are wrapped in IllegalStateException so that callers need not
     * declare them.
     */
    static byte[] mac(byte[] key, byte[] label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Lowercase hex, high nibble first. Masking with 0xff prevents sign extension, so byte -1
     * becomes 255 and then "ff".
     */
    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte value : data) {
            result.append(Character.forDigit((value & 0xff) >>> 4, 16));
            result.append(Character.forDigit(value & 15, 16));
        }
        return result.toString();
    }
}
