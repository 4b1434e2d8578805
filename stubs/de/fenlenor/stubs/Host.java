/*
 * Stand-in for the device and the system around the app under Robolectric, which by itself has no
 * Wi-Fi, no gallery and no one who starts the services that the app asks for. Tests and the start
 * command take the device and the system's part from here: the consent dialog for screen capture,
 * the package installer, the alarm service and the system's APK parser included.
 */
package de.fenlenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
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

    /**
     * Answers the activity's pending screen-capture request with RESULT_OK and a stand-in token,
     * as the consent dialog does when the user agrees. Returns the result Intent, or null when no
     * such request is pending.
     */
    public static Intent consent(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        Intent capture = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        if (request == null || !capture.filterEquals(request.intent)) return null;
        shadow.getNextStartedActivityForResult();
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ProjectionToken());
        Intent result = new Intent().putExtras(token);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        return result;
    }

    /**
     * Takes the activity's pending ACTION_INSTALL_PACKAGE and reads the APK through its content
     * URI, as the package installer does. Returns the bytes read, or null when none is pending.
     */
    public static byte[] installer(Activity activity) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_INSTALL_PACKAGE.equals(request.intent.getAction())) return null;
        shadow.getNextStartedActivityForResult();
        try (InputStream input = activity.getContentResolver().openInputStream(request.intent.getData())) {
            return input == null ? null : input.readAllBytes();
        }
    }

    /** Fires the alarms that are due now (RTC types by wall clock, ELAPSED types by uptime). */
    public static int alarms(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime > (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) continue;
            alarms.fireAlarm(alarm);
            if (alarm.interval == 0 && alarm.operation != null) context.getSystemService(AlarmManager.class).cancel(alarm.operation);
            fired++;
        }
        idle();
        return fired;
    }

    /**
     * Stands in for the system's APK parser: the files that AppUpdates verifies (the download and
     * the staged release) read as this app's own package, signed like it, with the given version.
     */
    public static void update(Context context, int versionCode, String versionName) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.versionCode = versionCode;
        archive.versionName = versionName;
        archive.signatures = installed.signatures;
        for (String name : new String[] { "download.part", "release.apk" }) {
            shadowOf(manager).setPackageArchiveInfo(new File(context.getFilesDir(), "updates/" + name).getAbsolutePath(), archive);
        }
    }
}
