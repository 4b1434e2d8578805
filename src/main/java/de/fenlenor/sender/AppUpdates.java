/*
 * Checks for, downloads, verifies, stages and launches the installation of app updates from an
 * update server, reached through SenderLink endpoints with local Wi-Fi tried before the internet.
 * check() stores a validated release description; download() fetches that release's APK into a
 * part file, compares its SHA-256 and signer against the installed app and renames it into the
 * staged path; install() re-verifies the staged file and starts the system installer through a
 * content URI carrying a random token. State is shared through the "verbindung" preferences and
 * static volatile fields that the UI polls for status text and progress. While LinkService.screen
 * is set, checks, downloads and installs do not run, and a download in progress aborts.
 */
package de.fenlenor.sender;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * 32 MiB, that is 33,554,432 bytes, the largest APK size a release description may declare.
     */
    private static final int MAX_APK = 32 * 1024 * 1024;
    /**
     * Six hours in milliseconds (21,600,000), the minimum gap between automatic checks.
     */
    private static final long INTERVAL = 6L * 60L * 60L * 1000L;
    /**
     * check() and download() are synchronized on the class and each returns early while either
     * flag is set. This keeps a check and a download from running at the same time; the worker
     * threads reset the flags in finally.
     */
    private static volatile boolean checking;
    static volatile boolean downloading;
    /**
     * Progress in tenths of a percent, from 0 to 1000.
     */
    static volatile int downloadProgress;
    /**
     * User-facing text that almost every step overwrites. The UI reads it rather than receiving
     * callbacks.
     */
    static volatile String status = "Updates werden automatisch geprüft";

    static String version(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    private static SharedPreferences settings(Context c) {
        return c.getSharedPreferences("verbindung", Context.MODE_PRIVATE);
    }

    static File staged(Context c) {
        return new File(c.getFilesDir(), "updates/release.apk");
    }

    /**
     * Requires the staged file to exist, its version to be newer than the installed one, and that
     * version to be no older than the stored release. For example, with installed 10, staged 11
     * and stored release 12 the result is false, so an outdated staged APK is not offered.
     */
    static boolean ready(Context c) {
        try {
            int current = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            int staged = settings(c).getInt("updateVersion", 0);
            return staged(c).isFile() && staged > current && staged >= availableCode(c);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static synchronized void check(Context caller, boolean userInitiated) {
        Context c = caller.getApplicationContext();
        if (checking || downloading) return;
        SharedPreferences p = settings(c);
        // Inside the reminder window, automatic checks only report the reminder; a user-started
        // check ignores it.
        if (!userInitiated && p.getLong("updateRemindAt", 0) > System.currentTimeMillis()) {
            status = "Erinnerung in einer Woche vorgemerkt";
            return;
        }
        // Runs before the screen and pairing checks so that a due reminder notification is still
        // posted in those cases.
        remindIfDue(c);
        if (LinkService.screen != null) {
            status = ready(c) ? "Update bereit · nach dem Livebild installieren"
                    : "Update-Prüfung nach dem Livebild";
            return;
        }
        // Without a valid pairing code in "lanKey" no endpoint can be built, so the check waits
        // for pairing.
        if (!SenderLink.validCode(p.getString("lanKey", ""))) {
            status = "Nach der Kopplung werden Updates automatisch geprüft";
            return;
        }
        // Rate limit for automatic checks. For example, a check stamped two hours ago returns here
        // silently.
        if (!userInitiated && System.currentTimeMillis() - p.getLong("updateChecked", 0) < INTERVAL) return;
        checking = true;
        status = "Suche nach Updates …";
        new Thread(() -> {
            try {
                SenderLink sender = new SenderLink(p);
                // Either endpoint may be null and is then skipped.
                Endpoint[] paths = new Endpoint[] { sender.findLocalWifi(c), sender.internet() };
                // Tracks whether the last answering endpoint delivered a usable result.
                boolean reachable = false;
                for (Endpoint path : paths) {
                    if (path == null) continue;
                    try {
                        JSONObject release = manifest(path);
                        // HTTP 204 returns null, meaning the server answered with no release; the
                        // loop moves on to the next endpoint.
                        if (release == null) {
                            reachable = true;
                            continue;
                        }
                        PackageInfo installed = c.getPackageManager().getPackageInfo(c.getPackageName(),
                                PackageManager.GET_SIGNATURES);
                        // Throws before any field is used; the catch below treats it as a failure
                        // of this endpoint.
                        validate(c, release);
                        int code = release.getInt("versionCode");
                        String name = release.getString("versionName");
                        if (code > installed.versionCode) {
                            // The stored offer is replaced only by a release at least as new, so
                            // an endpoint serving an older release cannot lower it.
                            if (code >= availableCode(c)) {
                                p.edit().putString("availableUpdate", release.toString()).apply();
                            }
                            status = ready(c) ? "Heruntergeladen · bereit zur Installation"
                                    : "Version " + availableName(c) + " verfügbar";
                            reachable = true;
                            break;
                        }
                        if (!available(c)) status = "Version " + version(c) + " ist aktuell";
                        reachable = true;
                    } catch (Exception e) {
                        // On failure the loop continues with the next endpoint. The status keeps
                        // naming a stored newer release if there is one.
                        status = available(c) ? "Version " + availableName(c) + " verfügbar"
                                : "Update-Prüfung wird erneut versucht";
                        reachable = false;
                    }
                }
                if (reachable) {
                    // The status is still the search text only if no branch set a more specific
                    // one. A stored newer release stays on offer.
                    if (status.startsWith("Suche")) status = available(c) ? "Version " + availableName(c) + " verfügbar"
                            : "Version " + version(c) + " ist aktuell";
                    // Stamped only after a reachable result, so failed checks are retried without
                    // waiting out the six-hour interval.
                    p.edit().putLong("updateChecked", System.currentTimeMillis()).apply();
                } else if (!ready(c) && !available(c)) {
                    status = "Updateserver gerade nicht erreichbar";
                }
            } catch (Exception e) {
                status = "Updateserver gerade nicht erreichbar";
            } finally {
                checking = false;
            }
        }, "Fenlenor App-Update").start();
    }

    /**
     * A missing key or invalid JSON yields an empty object, so the stored version code reads 0 and
     * the name reads "".
     */
    private static JSONObject availableRelease(Context c) {
        try { return new JSONObject(settings(c).getString("availableUpdate", "")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static int availableCode(Context c) {
        return availableRelease(c).optInt("versionCode", 0);
    }

    static boolean available(Context c) {
        try {
            return availableCode(c) > c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    static String availableName(Context c) { return availableRelease(c).optString("versionName", ""); }
    static long remindAt(Context c) { return settings(c).getLong("updateRemindAt", 0); }
    static long availableBytes(Context c) { return availableRelease(c).optLong("size", 0); }

    /**
     * Each listed field must be present, or get* throws. For example, versionName "1.4.2-beta"
     * passes but "1.4" fails. sha256 must be 64 lowercase hex digits, because digest() produces
     * lowercase output.
     */
    private static void validate(Context c, JSONObject release) throws Exception {
        long size = release.getLong("size");
        if (!c.getPackageName().equals(release.getString("packageName"))
                || !release.getString("sha256").matches("[a-f0-9]{64}")
                || release.getInt("versionCode") < 1
                || !release.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-.][A-Za-z0-9]+)*")
                || size < 1 || size > MAX_APK
                || !"/api/updates/android/apk".equals(release.getString("downloadPath"))) {
            throw new IOException("Update-Beschreibung ungültig");
        }
    }

    static synchronized void download(Activity activity, boolean installWhenReady) {
        if (downloading || checking) return;
        Context c = activity.getApplicationContext();
        if (LinkService.screen != null) { status = "Bitte zuerst die Übertragung beenden"; return; }
        JSONObject release = availableRelease(c);
        // Validates the stored description again before trusting its size, hash and version.
        try { validate(c, release); } catch (Exception e) { status = "Bitte erneut nach Updates suchen"; return; }
        if (!available(c)) return;
        // Acting on the update cancels any pending reminder: the preference, the alarm and
        // notification 81.
        clearReminder(c);
        downloading = true;
        downloadProgress = 0;
        status = "Version " + availableName(c) + " wird heruntergeladen …";
        new Thread(() -> {
            // Deleted after any failed attempt and again in finally. After a successful rename the
            // file no longer exists under this name, so the final delete has nothing to remove.
            File part = new File(c.getFilesDir(), "updates/download.part");
            boolean complete = false;
            try {
                SenderLink sender = new SenderLink(settings(c));
                Endpoint[] paths = new Endpoint[] { sender.findLocalWifi(c), sender.internet() };
                String last = "Kein Updateserver erreichbar";
                for (Endpoint path : paths) {
                    if (path == null) continue;
                    try {
                        part.getParentFile().mkdirs();
                        download(path, part, release.getLong("size"));
                        String hash = release.getString("sha256");
                        if (!hash.equals(digest(part))) throw new IOException("Prüfsumme des Updates stimmt nicht");
                        // Checks signer, package and version before the file is moved to the
                        // staged path that ready() looks at.
                        verify(c, part, release.getInt("versionCode"), release.getString("versionName"));
                        if (!part.renameTo(staged(c))) throw new IOException("Update konnte nicht gespeichert werden");
                        // 16 random bytes become a 32-character hex token; install() puts it into
                        // the content URI path.
                        byte[] ticket = new byte[16];
                        new SecureRandom().nextBytes(ticket);
                        settings(c).edit()
                                .putInt("updateVersion", release.getInt("versionCode"))
                                .putString("updateName", release.getString("versionName"))
                                .putString("updateHash", hash)
                                .putString("updateToken", hex(ticket))
                                .apply();
                        complete = true;
                        status = "Heruntergeladen · später installierbar";
                        break;
                    } catch (Exception e) {
                        part.delete();
                        last = e.getMessage();
                    }
                }
                // Rethrows the last endpoint's message. If both endpoints are null, the message is
                // "Kein Updateserver erreichbar".
                if (!complete) throw new IOException(last);
            } catch (Exception e) {
                // A null message, for example from an exception thrown without text, falls back to
                // the generic retry text.
                status = e.getMessage() == null ? "Download fehlgeschlagen · erneut versuchen" : e.getMessage();
            } finally {
                part.delete();
                downloading = false;
            }
            // Installs only if the activity is still alive and focused. Otherwise the APK stays
            // staged and the status tells the user where to start installation.
            if (complete && installWhenReady) {
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && !activity.isFinishing() && activity.hasWindowFocus()) {
                        try { install(activity); } catch (IOException e) { status = e.getMessage(); }
                    } else {
                        status = "Heruntergeladen · Installation auf der Startseite öffnen";
                    }
                });
            }
        }, "Fenlenor Update laden").start();
    }

    static void remindLater(Context c) {
        if (downloading) return;
        // Seven days in milliseconds is 604,800,000.
        settings(c).edit().putLong("updateRemindAt", System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L).apply();
        status = "Erinnerung in einer Woche vorgemerkt";
        scheduleReminder(c);
    }

    private static PendingIntent reminderIntent(Context c) {
        // Request code 81 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
        // rescheduling replaces the alarm and clearReminder() cancels it.
        return PendingIntent.getBroadcast(c, 81, new Intent(c, UpdateReminderReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void scheduleReminder(Context c) {
        long at = remindAt(c);
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (at > 0) {
            // A time already in the past is raised to now, so an overdue reminder fires promptly.
            // A value of 0 schedules nothing.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis(), at),
                    reminderIntent(c));
        }
    }

    private static void clearReminder(Context c) {
        settings(c).edit().remove("updateRemindAt").apply();
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(reminderIntent(c));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(81);
    }

    static void remindIfDue(Context c) {
        long at = remindAt(c);
        if (at == 0 || System.currentTimeMillis() < at) return;
        // The timestamp is removed before the availability test, so each remindLater() yields at
        // most one notification.
        settings(c).edit().remove("updateRemindAt").apply();
        if (!available(c) && !ready(c)) return;
        PendingIntent open = PendingIntent.getActivity(c, 81,
                new Intent(c, MainActivity.class).putExtra("showUpdates", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(c)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle("Fenlenor Update verfügbar")
                .setContentText("Jetzt herunterladen oder später installieren.")
                .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(81, notice);
        status = ready(c) ? "Heruntergeladen · bereit zur Installation" : "Version " + availableName(c) + " verfügbar";
    }

    static void install(Activity activity) throws IOException {
        if (LinkService.screen != null) throw new IOException("Bitte zuerst das Livebild beenden");
        SharedPreferences p = settings(activity);
        File apk = staged(activity);
        // The staged file's hash is compared with the hash recorded at download, and ready() is
        // checked again, so a replaced or outdated file is rejected.
        if (!ready(activity) || !digest(apk).equals(p.getString("updateHash", ""))) {
            throw new IOException("Update ist nicht vollständig verfügbar");
        }
        verify(activity, apk, p.getInt("updateVersion", 0), p.getString("updateName", ""));
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(activity.getPackageName() + ".updates").appendPath("apk")
                .appendPath(p.getString("updateToken", "")).build();
        // The read-URI grant and the clip data let the installer open the content URI. With
        // EXTRA_RETURN_RESULT, the outcome returns under request code 77.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.setClipData(ClipData.newRawUri("Fenlenor Update", uri));
        activity.startActivityForResult(intent, 77);
    }

    private static JSONObject manifest(Endpoint endpoint) throws Exception {
        HttpURLConnection connection = endpoint.updateConnection("/api/updates/android");
        try {
            int status = connection.getResponseCode();
            if (status == 204) return null;
            if (status != 200) throw new IOException("Update-Prüfung nicht verfügbar");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try (InputStream input = connection.getInputStream()) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                    // The limit is tested after each write, so at most one 1024-byte read beyond
                    // 8192 bytes is buffered before the body is rejected.
                    if (bytes.size() > 8192) throw new IOException("Update-Beschreibung zu groß");
                }
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static void download(Endpoint endpoint, File target, long expectedSize) throws IOException {
        HttpURLConnection connection = endpoint.updateConnection("/api/updates/android/apk");
        try {
            // The declared Content-Length must equal the size from the release description before
            // any byte is written.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() != expectedSize) {
                throw new IOException("Update-Download ungültig");
            }
            long total = 0;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Aborts as soon as LinkService.screen is set; the caller then deletes the
                    // part file.
                    if (LinkService.screen != null) throw new IOException("Download während Livebild pausiert");
                    total += count;
                    if (total > expectedSize) throw new IOException("Update zu groß");
                    output.write(buffer, 0, count);
                    // For example, 8 MiB received of 16 MiB expected gives 500.
                    downloadProgress = (int) (total * 1000 / expectedSize);
                }
                // Forces the bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            if (total != expectedSize) throw new IOException("Update unvollständig");
        } finally {
            connection.disconnect();
        }
    }

    private static void verify(Context c, File apk, int expectedCode, String expectedName) throws IOException {
        PackageManager pm = c.getPackageManager();
        @SuppressWarnings("deprecation")
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        try {
            PackageInfo installed = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires exactly one signer on both the archive and the installed app, with
            // identical certificate bytes, and a version code strictly above the installed one.
            if (archive == null || !c.getPackageName().equals(archive.packageName)
                    || archive.versionCode != expectedCode
                    || archive.versionCode <= installed.versionCode
                    || !expectedName.equals(archive.versionName)
                    || archive.signatures == null || installed.signatures == null
                    || archive.signatures.length != 1 || installed.signatures.length != 1
                    || !MessageDigest.isEqual(archive.signatures[0].toByteArray(),
                    installed.signatures[0].toByteArray())) {
                throw new IOException("Signatur oder Version des Updates stimmt nicht");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Installierte App konnte nicht geprüft werden", e);
        }
    }

    private static String digest(File apk) throws IOException {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) hash.update(buffer, 0, count);
            }
            return hex(hash.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xFF turns negative bytes into 0 to 255, so -1 formats as "ff" and every
        // byte yields exactly two lowercase digits.
        for (byte value : bytes) text.append(String.format(Locale.US, "%02x", value & 0xFF));
        return text.toString();
    }
}
