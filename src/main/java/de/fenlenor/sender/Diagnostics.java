/*
 * Records app events as JSON lines in a private files directory and, once an Endpoint is attached,
 * also posts them to the receiver. init must run first, because until then log drops every event.
 * log redacts and shortens the text on the calling thread, then hands the entry to a single writer
 * thread. That thread appends to the file, passes the entry to PilotJournal, keeps the
 * stream.active marker and queues an upload on a second single-thread executor. read returns the
 * tail of the current log file for display.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Keeps a small rotating log of app events and uploads them in the background. */
    final class Diagnostics
{
    /**
     * Size above which the next write rotates sender.jsonl into sender.previous.jsonl, so disk use
     * stays at about two files of roughly this size.
     */
    private static final long MAX_LOG_BYTES = 1024 * 1024L;
    /**
     * Upper bound on the cleaned details text, applied after redaction; it limits both the local
     * entry and the uploaded body.
     */
    private static final int MAX_REMOTE_FIELD_CHARS = 1500;

    /**
     * One thread keeps file writes in call order. When 64 tasks are waiting, the oldest queued
     * event is dropped instead of blocking the caller. Daemon threads do not keep the process
     * alive.
     */
    private static final ThreadPoolExecutor writer = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64),
        task -> {
            Thread thread = new Thread(task, "Fenlenor Diagnose");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Uploads run on their own low-priority thread so a slow receiver does not stall file writes;
     * with only two queue slots, older uploads are discarded first.
     */
    private static final ThreadPoolExecutor uplink = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2),
        task -> {
            Thread thread = new Thread(task, "Fenlenor Diagnoseversand");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }, new ThreadPoolExecutor.DiscardOldestPolicy());
    private static File directory;
    private static volatile Endpoint endpoint;
    /**
     * elapsedRealtime of the last upload, read and written only on the writer thread, used to
     * allow at most one upload per second.
     */
    private static long sent;
    /**
     * Stored connection keys whose occurrences are masked in logged text; refreshed on each init.
     */
    private static String[] secrets = new String[0];

    static synchronized void init(Context context)
    {
        // Only the first init in a process checks for an unfinished stream and logs app.started;
        // later calls just refresh the directory and secrets.
        boolean first = directory == null;
        directory = new File(context.getFilesDir(), "diagnose");
        directory.mkdirs();
        PilotJournal.init(directory);

        SharedPreferences settings = context.getSharedPreferences("verbindung", Context.MODE_PRIVATE);
        secrets = new String[] { settings.getString("lanKey", ""), settings.getString("pairedRelay", "") };

        // The marker remains only if the last stream.started had no matching stop, e.g. the
        // process died mid-stream. Logging stream.interrupted also makes the writer delete it. It
        // is queued before app.started, and the single writer keeps that order in the file.
        if (first && new File(directory, "stream.active").isFile())
        {
            log("stream.interrupted", "Der vorherige Stream endete ohne Abschlussmeldung. Die genaue Ausfallzeit und Ursache sind nicht bekannt.");
        }

        if (first)
        {
            log("app.started", "Version " + AppUpdates.version(context) + "; Android " + Build.VERSION.SDK_INT + "; " + Build.MANUFACTURER + " " + Build.MODEL);
        }
    }

    static void attach(Endpoint connected)
    {
        endpoint = connected;
    }

    static void log(String event, String details)
    {
        // Before init, events are silently dropped.
        if (directory == null) return;

        // Redaction runs on the caller's thread, so no raw token or key reaches the queue. Bearer
        // tokens are masked in any letter case. Stored keys are replaced only when at least 16
        // characters long, which skips unset values.
        String clean = details == null ? "" : details.replaceAll("(?i)Bearer\\s+\\S+", "Bearer [entfernt]");
        for (String secret : secrets)
        {
            if (secret.length() >= 16) clean = clean.replace(secret, "[entfernt]");
        }
        if (clean.length() > MAX_REMOTE_FIELD_CHARS)
        {
            clean = clean.substring(0, MAX_REMOTE_FIELD_CHARS);
        }

        String safeDetails = clean;
        // The timestamp is taken now, not when the writer runs, so queued entries keep their real
        // event time.
        final long eventTime = System.currentTimeMillis();
        writer.execute(() ->
        {
            try
            {
                JSONObject data = new JSONObject().put("message", safeDetails);
                JSONObject entry = new JSONObject()
                    .put("at", eventTime)
                    .put("event", event)
                    .put("details", data);
                PilotJournal.record(event, safeDetails, eventTime);
                File marker = new File(directory, "stream.active");
                // The marker holds the start time and exists from stream.started until
                // stream.stopped or stream.interrupted.
                if (event.equals("stream.started"))
                {
                    try (FileOutputStream output = new FileOutputStream(marker))
                    {
                        output.write(Long.toString(eventTime).getBytes(StandardCharsets.UTF_8));
                    }
                }
                else if (event.equals("stream.stopped") || event.equals("stream.interrupted"))
                {
                    marker.delete();
                }
                File file = new File(directory, "sender.jsonl");
                // The size is checked before appending, so a file can exceed the limit by one
                // entry; the older backup is discarded.
                if (file.length() > MAX_LOG_BYTES)
                {
                    File older = new File(directory, "sender.previous.jsonl");
                    older.delete();
                    file.renameTo(older);
                }
                try (FileOutputStream output = new FileOutputStream(file, true))
                {
                    output.write((entry.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                }

                Endpoint active = endpoint;
                // Uploads happen only with an attached endpoint and at most once per 1000 ms;
                // events in between stay local.
                if (active == null || SystemClock.elapsedRealtime() - sent < 1000) return;
                sent = SystemClock.elapsedRealtime();
                // The uploaded body carries event and details but not the local timestamp.
                byte[] body = new JSONObject()
                    .put("event", event)
                    .put("details", data)
                    .toString().getBytes(StandardCharsets.UTF_8);
                uplink.execute(() ->
                {
                    // Skips the upload if a different endpoint was attached while it waited in the
                    // queue; network failures are ignored.
                    if (endpoint != active) return;
                    try
                    {
                        active.request("POST", "/api/diagnostics/sender", body, body.length,
                            Collections.singletonMap("Content-Type", "application/json"), 1500);
                    }
                    catch (IOException ignored)
                    {
                    }
                });
            }
            catch (Exception ignored)
            {
            }
        });
    }

    static String read(Context context)
    {
        // Reads only the last 24,000 bytes: for a 100,000-byte file it skips 76,000, so the text
        // may begin partway through an entry. A missing file yields the hint text instead of an
        // error.
        File file = new File(context.getFilesDir(), "diagnose/sender.jsonl");
        try (FileInputStream input = new FileInputStream(file))
        {
            long toSkip = Math.max(0, file.length() - 24_000);
            while (toSkip > 0)
            {
                long skipped = input.skip(toSkip);
                if (skipped <= 0) break;
                toSkip -= skipped;
            }
            byte[] buffer = new byte[24_000];
            int read = input.read(buffer);
            return read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8) : "Noch keine Einträge.";
        }
        catch (IOException unavailable)
        {
            return "Das Protokoll beginnt beim nächsten Verbindungsstart.";
        }
    }
    }
