/*
 * Stand-in for the device and the system around the app under Robolectric, which by itself has no
 * Wi-Fi, no gallery and no one who starts the services that the app asks for. Tests and the start
 * command take the device and the system's part from here.
 */
package de.fenlenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public final class Host {
    /** The services that the system runs for the app now, by class. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /**
     * One connected Wi-Fi network (wlan0, -58 dBm), storage permission granted, and the app's own
     * package with one signing certificate.
     */
    public static void device(Context context) {
        Application app = (Application) context.getApplicationContext();
        running.clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        Network wifi = NetworkShadow.newInstance(42);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(wifi, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(connectivity).setLinkProperties(wifi, link);
        WifiInfo signal = ShadowWifiInfo.newInstance();
        shadowOf(signal).setNetworkId(1);
        shadowOf(signal).setRssi(-58);
        shadowOf(signal).setSSID("ELW");
        shadowOf(signal).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(signal);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x46, 0x65, 0x6e, 0x6c, 0x65, 0x6e, 0x6f, 0x72})};
    }

    /** Two pictures and a video in the gallery folders, each with its own bytes. */
    public static void gallery() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "DCIM/Camera/DJI_0001.JPG"), 180_000, 1);
        write(new File(root, "Pictures/Einsatz/Lage.png"), 60_000, 2);
        write(new File(root, "DCIM/Camera/DJI_0002.MP4"), 1_300_000, 3);
    }

    private static void write(File file, int size, long seed) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
    }

    /**
     * Plays the system's part for services: delivers every start the app asked for to its running
     * service, creating it first, and destroys services that stopped themselves.
     */
    public static void services(Context context) {
        Application app = (Application) context.getApplicationContext();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException unknown) {
                    throw new IllegalStateException(unknown);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
        for (Iterator<ServiceController<? extends Service>> iterator = running.values().iterator(); iterator.hasNext(); ) {
            ServiceController<? extends Service> controller = iterator.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                iterator.remove();
            }
        }
    }

    /** Runs the main looper's due posts. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
