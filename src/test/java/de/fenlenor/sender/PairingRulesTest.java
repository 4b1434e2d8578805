/*
 * Checks the sender's pairing rules against one preferences file. SenderLink should open only
 * intact AES-GCM data of an allowed length, and it should accept only key codes of 32 to 128
 * URL-safe characters. RelayDirectory should fall back to a default entry carrying the paired key
 * when the cached list can't be read. PairedReceivers keeps several receivers and copies the
 * active one's key, name and relay data into flat preference keys. Each test builds its state step
 * by step, so the order of calls inside a test matters.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE; Robolectric supplies the application.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("verbindung", 0);
    /**
     * 32 ASCII bytes, so SecretKeySpec gives an AES-256 key; the same bytes go to
     * SenderLink.decrypt as its key.
     */
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * URL-safe alphabet with no padding and no line breaks, the text form decrypt is fed here.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** SenderLink's layout: 12-byte nonce, then AES-GCM ciphertext and tag. */
    private static String seal(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag makes doFinal append 16 bytes, so sealing n bytes gives 12 + n + 16 bytes;
        // for the 32-byte key that is 60.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET, "AES"), new GCMParameterSpec(128, new byte[12]));
        // The output array starts zeroed and only the ciphertext is copied in at offset 12, so its
        // first 12 bytes already equal the all-zero nonce given to init.
        byte[] sealed = cipher.doFinal(plain), data = new byte[12 + sealed.length];
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        return Base64.encodeToString(data, FLAGS);
    }

    /**
     * Plaintexts of 32 and 128 characters open with the two-argument form, and a single character
     * opens with the 8192 form. Tampered data, lengths 31 and 129, empty plaintext under 8192 and
     * a wrong key must all throw GeneralSecurityException.
     */
    @Test public void decryptOpensOnlyIntactDataOfAllowedLength() throws Exception {
        String key = "K".repeat(32);
        assertEquals(key, SenderLink.decrypt(seal(key.getBytes()), SECRET));
        assertEquals("K".repeat(128), SenderLink.decrypt(seal("K".repeat(128).getBytes()), SECRET));
        assertEquals("x", SenderLink.decrypt(seal("x".getBytes()), SECRET, 8192));
        byte[] tampered = Base64.decode(seal(key.getBytes()), Base64.URL_SAFE);
        // Byte 20 lies inside the ciphertext, after the 12-byte nonce, so flipping one bit there
        // must make the GCM tag check fail.
        tampered[20] ^= 1;
        for (String refused : new String[] { Base64.encodeToString(tampered, FLAGS), seal("K".repeat(31).getBytes()), seal("K".repeat(129).getBytes()) })
            assertThrows(GeneralSecurityException.class, () -> SenderLink.decrypt(refused, SECRET));
        assertThrows(GeneralSecurityException.class, () -> SenderLink.decrypt(seal(new byte[0]), SECRET, 8192));
        assertThrows(GeneralSecurityException.class, () -> SenderLink.decrypt(seal(key.getBytes()), new byte[32]));
        // "aZ09_-" five times plus "ab" is 32 characters from the URL-safe Base64 alphabet, the
        // shortest accepted code; 128 "a" is the longest.
        assertTrue(SenderLink.validCode("aZ09_-".repeat(5) + "ab") && SenderLink.validCode("a".repeat(128)));
        // 31 and 129 characters fall just outside the range, and "+" is outside the URL-safe
        // alphabet.
        for (String invalid : new String[] { "a".repeat(31), "a".repeat(129), "a".repeat(31) + "+" })
            assertFalse(invalid, SenderLink.validCode(invalid));
        // Each byte becomes two lowercase digits with its leading zero kept, and 0xa0 and 0xff are
        // read as unsigned.
        assertEquals("0fa000ff", SenderLink.hex(new byte[] { 0x0f, (byte) 0xa0, 0, (byte) 0xff }));
    }

    /**
     * With no paired key, or a key of 31 characters, the list is empty. With a valid key, an
     * unreadable cache gives one default entry, and a readable cache is used as given, even when
     * it lists no relay.
     */
    @Test public void relayListCachedElseDefaultWithAValidPairedKey() {
        assertTrue(RelayDirectory.get(prefs).isEmpty());
        prefs.edit().putString("pairedRelay", "k".repeat(31)).commit();
        assertTrue(RelayDirectory.get(prefs).isEmpty());
        // "{kaputt" is not valid JSON, which forces the fallback.
        prefs.edit().putString("pairedRelay", "k".repeat(32)).putString("relayDirectory", "{kaputt").commit();
        List<RelayDirectory.Entry> fallback = RelayDirectory.get(prefs);
        assertEquals(1, fallback.size());
        assertEquals(RelayDirectory.DEFAULT, fallback.get(0).url);
        assertEquals("k".repeat(32), fallback.get(0).key);
        prefs.edit().putString("relayDirectory", RulesTest.directory(1, RulesTest.relay("Nord", "https://nord.example", "n".repeat(40)))).commit();
        assertEquals("https://nord.example", RelayDirectory.get(prefs).get(0).url);
        // An empty but valid directory wins over the fallback and yields no relay at all.
        prefs.edit().putString("relayDirectory", RulesTest.directory(1)).commit();
        assertTrue(RelayDirectory.get(prefs).isEmpty());
    }

    /**
     * Null means the key is not among the paired receivers.
     */
    private String name(String key) {
        for (PairedReceivers.Peer peer : PairedReceivers.list(prefs)) if (peer.key.equals(key)) return peer.name;
        return null;
    }

    @Test public void receiversKeepTheirOwnRelayDataAndNames() {
        String a = "a".repeat(40), b = "b".repeat(40), relayA = "r".repeat(40), directoryA = RulesTest.directory(1);
        // A name of only a space counts as none, so the first receiver gets the default "ELW 1".
        PairedReceivers.pair(prefs, a, " ");
        assertEquals("ELW 1", prefs.getString("peerName", ""));
        // Relay data written while a is active belongs to a; pairing b must not carry it over.
        prefs.edit().putString("pairedRelay", relayA).putString("relayDirectory", directoryA).commit();
        PairedReceivers.pair(prefs, b, "");
        assertEquals("ELW 2", prefs.getString("peerName", ""));
        // b has no relay data of its own, so both flat relay keys are removed rather than left
        // empty.
        assertFalse(prefs.contains("pairedRelay") || prefs.contains("relayDirectory"));
        PairedReceivers.activate(prefs, a);
        assertEquals("ELW 1", prefs.getString("peerName", ""));
        assertEquals(relayA, prefs.getString("pairedRelay", ""));
        assertEquals(directoryA, prefs.getString("relayDirectory", ""));
        PairedReceivers.activate(prefs, b);
        assertFalse(prefs.contains("pairedRelay") || prefs.contains("relayDirectory"));
        // Pairing a known key again activates it; a given name renames it, none keeps the old one.
        PairedReceivers.pair(prefs, a, "");
        // Besides the name, a's saved relay key comes back onto the flat keys.
        assertEquals("ELW 1", prefs.getString("peerName", ""));
        assertEquals(relayA, prefs.getString("pairedRelay", ""));
        PairedReceivers.pair(prefs, b, " ELW Nord ");
        assertEquals("ELW Nord", prefs.getString("peerName", ""));
        // "kurz" has 4 characters, far too short to be a key.
        assertThrows(IllegalArgumentException.class, () -> PairedReceivers.pair(prefs, "kurz", ""));
        // A key that was never paired can't be activated.
        assertThrows(IllegalArgumentException.class, () -> PairedReceivers.activate(prefs, "c".repeat(40)));
        // Names are 1 to 48 characters; renaming another receiver leaves the active name alone.
        assertThrows(IllegalArgumentException.class, () -> PairedReceivers.rename(prefs, a, "n".repeat(49)));
        // Surrounding spaces are trimmed before the length check, so 50 characters with spaces
        // give an accepted 48-character name.
        PairedReceivers.rename(prefs, a, " " + "n".repeat(48) + " ");
        assertEquals("n".repeat(48), name(a));
        assertEquals("ELW Nord", prefs.getString("peerName", ""));
        // b is active here because it was paired last, so removing a leaves lanKey on b.
        PairedReceivers.remove(prefs, a);
        assertEquals(b, prefs.getString("lanKey", ""));
        assertNull(name(a));
        // Relay data put back on the flat keys must also go when the last receiver is removed.
        prefs.edit().putString("pairedRelay", relayA).putString("relayDirectory", directoryA).commit();
        PairedReceivers.remove(prefs, b);
        for (String flat : new String[] { "lanKey", "peerName", "pairedRelay", "relayDirectory" }) assertFalse(flat, prefs.contains(flat));
        assertTrue(PairedReceivers.list(prefs).isEmpty());
    }
}
