package de.fenlenor.sender;

import static org.junit.Assert.*;

import android.content.Context;

import de.fenlenor.stubs.Host;
import de.fenlenor.stubs.NetworkShadow;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class SmokeTest {
    @Test public void loads() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertNotNull(c.getDrawable(R.drawable.home_background));
        assertEquals(34, c.getApplicationInfo().targetSdkVersion);
        Host.device(c);
        android.net.Network n = WifiLan.current(c);
        assertNotNull(n);
        assertEquals("wlan0", WifiLan.interfaceName(c, n));
        assertEquals(Integer.valueOf(-58), WifiSignal.read(c).dbm);
        assertEquals("1.0.0", AppUpdates.version(c));
        try (ServerSocket s = new ServerSocket(0)) {
            HttpURLConnection conn = (HttpURLConnection) n.openConnection(new URL("http://127.0.0.1:" + s.getLocalPort() + "/x"), Proxy.NO_PROXY);
            conn.setConnectTimeout(1000);
            new Thread(() -> { try { java.net.Socket k = s.accept(); k.getOutputStream().write("HTTP/1.1 204 No Content\r\nX-Fenlenor-Role: elw\r\n\r\n".getBytes()); k.close(); } catch (Exception e) {} }).start();
            assertEquals(204, conn.getResponseCode());
            assertEquals("elw", conn.getHeaderField("X-Fenlenor-Role"));
        }
        c.getSharedPreferences("verbindung", 0).edit().putString("lanKey", "abcdefghijklmnopqrstuvwxyz0123456789").commit();
        LinkService.ensureGallery(c);
        Host.services(c);
        assertNotNull(LinkService.gallery);
        c.getSharedPreferences("verbindung", 0).edit().putBoolean("galleryEnabled", false).commit();
        c.startService(new android.content.Intent(c, LinkService.class).setAction(LinkService.APPLY_SETTINGS));
        Host.services(c);
        assertNull(LinkService.gallery);
    }
}
