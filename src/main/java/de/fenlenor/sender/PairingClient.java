/*
 * Runs a password-authenticated key exchange against the host that SenderLink.findAddress returns,
 * using two JSON POSTs in order, /api/pair/start and then /api/pair/finish. The user's code and
 * the server salt give the exponent x, and both public keys give u and the shared secret. That
 * secret keys three MACs over one transcript: the client proof sent to finish, the server proof it
 * expects back, and the key that decrypts the returned credential. Parse and crypto failures
 * become one generic IOException, while HTTP status messages from post pass through unchanged.
 */
package de.fenlenor.sender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/** SRP-6a style pairing client with key confirmation over the exchange transcript. */
final class PairingClient {
    /**
     * Modulus as 512 hex characters, so 256 bytes; that length sets the width of every padded
     * value and matches the 512-character publicKey that field requires.
     */
    private static final byte[] PRIME = hex(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
            + "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50"
            + "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8"
            + "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
            + "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748"
            + "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6"
            + "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73");
    private static final BigInteger MODULUS = new BigInteger(1, PRIME);
    private static final BigInteger G = BigInteger.valueOf(2);
    /**
     * k = SHA-256 of the modulus bytes followed by the generator padded to 256 bytes, read as an
     * unsigned integer and computed once at class load.
     */
    private static final BigInteger MULTIPLIER =
            new BigInteger(1, hash(PRIME, pad(G)));

    /**
     * The finish request is keyed by the id from the start response, and both proofs cover start's
     * fields, so the two requests must run in this order; returns the decrypted stored code.
     */
    static String pair(String code) throws IOException {
        String host = SenderLink.findAddress(null);
        if (host == null) {
            throw new IOException("Öffne „Gerät koppeln“ im ELW und prüfe das WLAN.");
        }
        try {
            SecureRandom random = new SecureRandom();
            // 256 random bits with bit 255 forced on, so the private exponent always has exactly
            // 256 bits and is never zero.
            BigInteger a = new BigInteger(256, random).setBit(255);
            BigInteger publicA = G.modPow(a, MODULUS);
            byte[] paddedA = pad(publicA);
            JSONObject start = post(host, "/api/pair/start",
                    new JSONObject().put("publicKey", SenderLink.hex(paddedA)));
            // Hex lengths fix the byte sizes: id 24 characters is 12 bytes, salt 32 is 16,
            // publicKey 512 is 256; any other length or uppercase hex fails.
            byte[] id = field(start, "id", 24);
            byte[] salt = field(start, "salt", 32);
            byte[] paddedB = field(start, "publicKey", 512);
            BigInteger publicB = new BigInteger(1, paddedB);
            // Accepts B only in the range 1 to MODULUS - 1.
            if (publicB.signum() == 0 || publicB.compareTo(MODULUS) >= 0) {
                throw new GeneralSecurityException();
            }

            // x = SHA-256(salt followed by SHA-256("Fenlenor:" + code)); US-ASCII encoding
            // replaces any non-ASCII character with '?'.
            byte[] identityHash = hash(ascii("Fenlenor:" + code));
            byte[] saltedIdentityHash = hash(salt, identityHash);
            BigInteger x = new BigInteger(1, saltedIdentityHash);
            // u binds both padded public keys; a zero u would drop x from the exponent, so it is
            // rejected.
            BigInteger u = new BigInteger(1, hash(paddedA, paddedB));
            if (u.signum() == 0) {
                throw new GeneralSecurityException();
            }
            // base = (B - k·g^x) mod MODULUS; mod keeps it non-negative when k·g^x exceeds B.
            BigInteger base = publicB.subtract(MULTIPLIER.multiply(G.modPow(x, MODULUS))).mod(MODULUS);
            // Rejects the degenerate bases 0, 1 and MODULUS - 1.
            if (base.compareTo(BigInteger.ONE) <= 0
                    || base.compareTo(MODULUS.subtract(BigInteger.ONE)) >= 0) {
                throw new GeneralSecurityException();
            }
            BigInteger exponent = a.add(u.multiply(x));
            // The secret hashes the 256-byte padded result rather than the minimal integer bytes,
            // so leading zero bytes still count.
            byte[] secret = hash(pad(base.modPow(exponent, MODULUS)));

            // Both proofs and the credential key are computed over this exact byte order, so
            // changing it changes all three values.
            byte[] transcript = concatenate(id, salt, paddedA, paddedB);
            byte[] clientProof = proof(secret, "client", transcript);
            JSONObject finish = post(host, "/api/pair/finish", new JSONObject()
                    .put("id", SenderLink.hex(id))
                    .put("proof", SenderLink.hex(clientProof)));
            byte[] serverProof = field(finish, "proof", 64);
            // The server proof is checked before anything is decrypted, so a peer that cannot show
            // the same secret never gets its credential parsed.
            if (!MessageDigest.isEqual(serverProof, proof(secret, "server", transcript))) {
                throw new GeneralSecurityException();
            }
            // The decryption key is a third MAC with role "credential", distinct from both proofs.
            String storedCode = SenderLink.decrypt(finish.getString("credential"),
                    proof(secret, "credential", transcript));
            if (!SenderLink.validCode(storedCode)) {
                throw new GeneralSecurityException();
            }
            return storedCode;
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            throw new IOException("Kopplung fehlgeschlagen. Erzeuge im ELW einen neuen Code.");
        }
    }

    /**
     * Sends body as UTF-8 JSON with a fixed Content-Length and returns the parsed reply; only
     * status 200 succeeds, and 401 and 409 get their own messages.
     */
    private static JSONObject post(String host, String path, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(host + path).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(2000);
        // Redirects are not followed, so a 3xx status ends in the generic non-200 error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException("Der Code stimmt nicht.");
            }
            if (status == HttpURLConnection.HTTP_CONFLICT) {
                throw new IOException("Erzeuge im ELW einen neuen Code.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Der ELW konnte die Kopplung nicht abschließen.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Replies over 2048 bytes are rejected before the excess is buffered; 2000
                    // bytes already held plus a read of 100 gives 2100 and stops.
                    if (response.size() + read > 2048) {
                        throw new IOException("Ungültige Antwort vom ELW");
                    }
                    response.write(buffer, 0, read);
                }
                return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including error statuses and oversized replies.
            connection.disconnect();
        }
    }

    /**
     * Requires exactly chars lowercase hex digits; every caller passes an even count, so hex
     * always gets valid, even-length input from here.
     */
    private static byte[] field(JSONObject json, String name, int chars)
            throws JSONException, GeneralSecurityException {
        String value = json.getString(name);
        if (value.length() != chars || !value.matches("[a-f0-9]+")) {
            throw new GeneralSecurityException();
        }
        return hex(value);
    }

    /**
     * Prefixing "Fenlenor pair " plus the role makes the client, server and credential values
     * differ under the same key.
     */
    private static byte[] proof(byte[] key, String role, byte[] transcript) {
        return SenderLink.mac(key, concatenate(ascii("Fenlenor pair " + role), transcript));
    }

    /**
     * Left-pads to PRIME.length bytes; toByteArray may add a leading sign byte, so a 256-byte
     * magnitude with its top bit set comes back as 257 bytes and rawOffset 1 drops that zero,
     * while the value 1 yields 255 zero bytes then 1.
     */
    private static byte[] pad(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] padded = new byte[PRIME.length];
        int rawOffset = Math.max(0, raw.length - padded.length);
        int copyLength = Math.min(raw.length, padded.length);
        System.arraycopy(raw, rawOffset, padded, padded.length - copyLength, copyLength);
        return padded;
    }

    /**
     * SHA-256 over the arrays in order, as if they were concatenated.
     */
    private static byte[] hash(byte[]... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] value : values) {
                digest.update(value);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two passes: sum the lengths, then copy each array right after the previous one.
     */
    private static byte[] concatenate(byte[]... values) {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, result, offset, value.length);
            offset += value.length;
        }
        return result;
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Two hex digits per byte, high nibble first, so "a6" gives 0xA6; nothing is validated, and
     * callers pass either the constant or input already checked by field.
     */
    private static byte[] hex(String value) {
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            output[index] = (byte) ((Character.digit(value.charAt(index * 2), 16) << 4)
                    + Character.digit(value.charAt(index * 2 + 1), 16));
        }
        return output;
    }

}
