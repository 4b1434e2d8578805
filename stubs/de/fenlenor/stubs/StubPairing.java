// Stand-in part: the ELW's side of the app's pairing exchange (PairingClient: SRP-6a style with key
// confirmation over the transcript), used by ElwStub, the stand-in for the ELW receiver program.
package de.fenlenor.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** One instance per 4-digit code; each started exchange can be finished once. */
final class StubPairing {
    private static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
            + "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50"
            + "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8"
            + "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
            + "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748"
            + "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6"
            + "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, hash(pad(N), pad(G)));
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The outcome of /api/pair/finish: an HTTP status, the answer for 200 and the new sender code. */
    static final class Result {
        final int status;
        final JSONObject answer;
        final String sender;

        Result(int status, JSONObject answer, String sender) {
            this.status = status;
            this.answer = answer;
            this.sender = sender;
        }
    }

    private static final class Exchange {
        byte[] id, salt, paddedA, paddedB;
        BigInteger a, b, verifier;
    }

    private final String code;
    private final Map<String, Exchange> open = new ConcurrentHashMap<>();

    StubPairing(String code) {
        this.code = code;
    }

    /** Takes the sender's public key A; answers an exchange id, a fresh salt and B = kv + g^b. */
    JSONObject start(JSONObject body) throws JSONException {
        Exchange exchange = new Exchange();
        exchange.paddedA = ElwStub.unhex(body.getString("publicKey"), 256);
        exchange.a = new BigInteger(1, exchange.paddedA);
        if (exchange.a.mod(N).signum() == 0) throw new IllegalArgumentException("A ist 0");
        exchange.id = random(12);
        exchange.salt = random(16);
        BigInteger x = new BigInteger(1, hash(exchange.salt, hash(ascii("Fenlenor:" + code))));
        exchange.verifier = G.modPow(x, N);
        exchange.b = new BigInteger(256, RANDOM).setBit(255);
        exchange.paddedB = pad(K.multiply(exchange.verifier).add(G.modPow(exchange.b, N)).mod(N));
        open.put(ElwStub.hex(exchange.id), exchange);
        return new JSONObject().put("id", ElwStub.hex(exchange.id)).put("salt", ElwStub.hex(exchange.salt))
                .put("publicKey", ElwStub.hex(exchange.paddedB));
    }

    /** Checks the sender's proof; 409 for an unknown or used exchange, 401 for a wrong code. */
    Result finish(JSONObject body) throws JSONException {
        Exchange exchange = open.remove(body.getString("id"));
        if (exchange == null) return new Result(409, null, null);
        BigInteger u = new BigInteger(1, hash(exchange.paddedA, exchange.paddedB));
        BigInteger shared = exchange.a.multiply(exchange.verifier.modPow(u, N)).mod(N).modPow(exchange.b, N);
        byte[] secret = hash(pad(shared));
        byte[] transcript = concatenate(exchange.id, exchange.salt, exchange.paddedA, exchange.paddedB);
        byte[] claimed = ElwStub.unhex(body.getString("proof"), 32);
        if (!MessageDigest.isEqual(claimed, proof(secret, "client", transcript))) return new Result(401, null, null);
        String sender = ElwStub.randomCode();
        JSONObject answer = new JSONObject().put("proof", ElwStub.hex(proof(secret, "server", transcript)))
                .put("credential", ElwStub.encrypt(sender, proof(secret, "credential", transcript)));
        return new Result(200, answer, sender);
    }

    private static byte[] proof(byte[] secret, String role, byte[] transcript) {
        return ElwStub.mac(secret, concatenate(ascii("Fenlenor pair " + role), transcript));
    }

    private static byte[] random(int size) {
        byte[] value = new byte[size];
        RANDOM.nextBytes(value);
        return value;
    }

    /** Big-endian, left-padded to the 256 bytes of the prime. */
    private static byte[] pad(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] padded = new byte[256];
        int length = Math.min(raw.length, 256);
        System.arraycopy(raw, raw.length - length, padded, 256 - length, length);
        return padded;
    }

    private static byte[] hash(byte[]... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] value : values) digest.update(value);
            return digest.digest();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] concatenate(byte[]... values) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        for (byte[] value : values) output.writeBytes(value);
        return output.toByteArray();
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
