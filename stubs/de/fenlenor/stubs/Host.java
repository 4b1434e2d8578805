// Stands in for the system's part around the app under Robolectric (the device and network part of
// this class is the lead's): the screen-capture consent dialog, the package installer, the alarm
// service firing due alarms, and the system's APK parser for the updates the app verifies.
package de.fenlenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public final class Host {
    private Host() { }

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
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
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
