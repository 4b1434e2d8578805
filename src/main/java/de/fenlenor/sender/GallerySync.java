/*
 * Runs as a background thread that, while Wi-Fi is present and the link finds a local endpoint,
 * collects images and videos from the media store and from storage folders and uploads them in
 * resumable chunks to "/api/archive/" plus each file's SHA-256. Each pass in run calls
 * synchronize, which scans, orders and filters the files, then lets up to three pool threads take
 * items from a shared index and pass each through enter, transfer, allowance and pace. The
 * instance monitor guards progress counters read by progress, the traffic monitor guards the
 * single live slot and the bandwidth clock, and the wake monitor lets requestSync cut the pause
 * between passes short. Checksums, settle times and confirmed signatures persist across passes and
 * are pruned to the files still found. stopSync ends everything, and since it shuts the pool down
 * the object cannot run again.
 */
package de.fenlenor.sender;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

final class GallerySync extends Thread {
  /**
   * Matched with String.matches, so the whole name must fit, case-insensitively: "IMG_1.JPG"
   * matches, "clip.mp4.part" does not.
   */
  private static final String TYPES =
      "(?i).*\\.(jpe?g|png|webp|gif|bmp|heic|heif|dng|tiff?|mp4|mov|m4v|webm|mkv|3gp)";
  /**
   * A subset of TYPES; it only sets Item.video, which drives ordering and deferral while live.
   */
  private static final String VIDEO = "(?i).*\\.(mp4|mov|m4v|webm|mkv|3gp)";
  /**
   * Order matters: scan reads these columns by index 0 to 4.
   */
  private static final String[] COLUMNS = {
      MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
      MediaStore.MediaColumns.DATA
  };
  /**
   * 16 GiB; larger files are counted as retrying on every pass and are never uploaded.
   */
  private static final long MAX_SIZE = 16L * 1024 * 1024 * 1024;
  private static final int CHUNK = 1024 * 1024;
  private static final int LIVE_CHUNK = 64 * 1024;
  /**
   * 128 KiB per second while live, so one 64 KiB live chunk reserves 500 ms.
   */
  private static final int LIVE_BYTES_PER_SECOND = 128 * 1024;
  private final Context context;
  private final ContentResolver resolver;
  private final SenderLink link;
  /**
   * Polled again at many points, so a change mid-upload alters chunk size, pacing and video
   * deferral from the next check on.
   */
  private final BooleanSupplier live;
  private final Object wake = new Object();
  /**
   * Guards liveOwner and nextSlot; waiters in enter are woken through it.
   */
  private final Object traffic = new Object();
  /**
   * Threads run at minimum priority so uploads yield to the rest of the app.
   */
  private final ExecutorService workers = Executors.newFixedThreadPool(3, runnable -> {
    Thread thread = new Thread(runnable, "Fenlenor Datei");
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  });
  /**
   * Keyed by Item.signature so a file is hashed once across passes; cleared on a 422 response.
   */
  private final Map<String, String> checksums = new ConcurrentHashMap<>();
  /**
   * Only touched by the run thread inside synchronize, so a plain HashMap.
   */
  private final Map<String, Long> observed = new HashMap<>();
  /**
   * Written by workers, read and pruned by the run thread, hence a concurrent set.
   */
  private final Set<String> synced = ConcurrentHashMap.newKeySet();
  /**
   * Signature to {size, bytes the server confirmed}, guarded by this; reset each pass.
   */
  private final Map<String, long[]> progressFiles = new HashMap<>();
  /**
   * {elapsed time, bytes} per confirmed chunk, trimmed to the last 2000 ms.
   */
  private final ArrayDeque<long[]> rateSamples = new ArrayDeque<>();
  /**
   * Passed to every request so stopSync can cancel those in flight.
   */
  private final Endpoint.RequestGroup requests = new Endpoint.RequestGroup();
  /**
   * Signature of the one item allowed to transfer while live, or null when the slot is free.
   */
  private String liveOwner;
  /**
   * Elapsed-realtime instant at which the live bandwidth budget is next free.
   */
  private long nextSlot;
  private volatile boolean stopped;
  /**
   * Cleared at the start of each pass, so a requestSync during the pass skips the following wait.
   */
  private boolean requested;
  volatile String status = "Automatische Sicherung im ELW-WLAN";
  private String phase;
  /**
   * Files still inside their 2000 ms settle window this pass; it picks the next delay.
   */
  private int pending;
  private int running;
  private long rateStarted;
  /**
   * Set only while a pass holds a GalleryPower, so ensureActive can keep it maintained.
   */
  private volatile GalleryPower activePower;

  GallerySync(Context context, SenderLink link, BooleanSupplier live) {
    super("Fenlenor Galerie");
    this.context = context.getApplicationContext();
    resolver = context.getContentResolver();
    this.link = link;
    this.live = live;
  }

  void requestSync() {
    synchronized (wake) {
      requested = true;
      wake.notifyAll();
    }
  }

  /**
   * The flag is set first so every loop and ensureActive sees it, then the pool is interrupted,
   * open requests cancelled, workers waiting in enter woken and the run thread interrupted.
   */
  void stopSync() {
    stopped = true;
    requestSync();
    workers.shutdownNow();
    requests.cancel();
    synchronized (traffic) {
      traffic.notifyAll();
    }
    interrupt();
  }

  /**
   * Returns progress in permille and a bit rate in Mbit/s; the rate divides bytes confirmed in the
   * last 2 s by the time since the pass began, clamped to 250..2000 ms, e.g. 1,048,576 bytes over
   * 2000 ms gives 1,048,576 × 8 / 2000 / 1000 ≈ 4.19.
   */
  synchronized Progress progress() {
    long now = SystemClock.elapsedRealtime();
    while (!rateSamples.isEmpty() && now - rateSamples.peekFirst()[0] >= 2000L) {
      rateSamples.removeFirst();
    }
    long totalBytes = 0;
    long doneBytes = 0;
    for (long[] item : progressFiles.values()) {
      totalBytes += item[0];
      doneBytes += item[1];
    }
    long recentBytes = 0;
    for (long[] sample : rateSamples) {
      recentBytes += sample[1];
    }
    // For example 300 bytes total with 150 confirmed gives 500; with no transferable files it
    // stays 0.
    int value = totalBytes == 0 ? 0 : (int) (doneBytes * 1000L / totalBytes);
    double mbps = running == 0 ? 0.0
        : recentBytes * 8.0 / Math.max(250L, Math.min(2000L, now - rateStarted)) / 1000.0;
    return new Progress(value, running, mbps, live.getAsBoolean());
  }

  /**
   * Stores the absolute offset the server reported; chunkBytes of 0 (after a HEAD) updates
   * progress without counting toward the rate.
   */
  private synchronized void confirmed(Item item, long uploadedBytes, int chunkBytes) {
    long[] progress = progressFiles.get(item.signature);
    if (progress != null) progress[1] = uploadedBytes;
    long now = SystemClock.elapsedRealtime();
    while (!rateSamples.isEmpty() && now - rateSamples.peekFirst()[0] >= 2000L) {
      rateSamples.removeFirst();
    }
    if (chunkBytes > 0) rateSamples.addLast(new long[] {now, chunkBytes});
  }

  /**
   * The status text always changes, but a log line is written only when the phase itself changes,
   * so repeated passes in one phase log once.
   */
  private void phase(String nextPhase, String nextStatus) {
    status = nextStatus;
    if (nextPhase.equals(phase)) return;
    phase = nextPhase;
    Diagnostics.log("gallery.state", nextPhase);
  }

  @Override
  public void run() {
    try {
      while (!stopped) {
        long delay = 4000L;
        // Cleared before the pass rather than after, so a request arriving mid-pass is not lost.
        synchronized (wake) {
          requested = false;
        }
        try {
          if (WifiLan.current(context) == null) {
            phase("waiting_wifi", "Warte auf das ELW-WLAN");
          } else {
            Endpoint endpoint = link.findLocalWifi(context);
            if (endpoint == null) {
              phase("looking_elw", "Suche gekoppelten ELW im WLAN");
            } else {
              // The power object lives for exactly one pass; activePower is reset in finally so
              // ensureActive never maintains a closed one.
              try (GalleryPower power = new GalleryPower(context)) {
                activePower = power;
                Diagnostics.attach(endpoint);
                phase("elw_wifi", "Prüfe Aufnahmen im ELW-WLAN");
                synchronize(endpoint);
                // The shorter delay lets settling files pass their 2000 ms window on the next
                // pass.
                delay = pending == 0 ? 4000L : 2000L;
              } finally {
                activePower = null;
              }
            }
          }
        } catch (InterruptedIOException expected) {
          if (!stopped) status = "Warte auf das ELW-WLAN · Sicherung wird fortgesetzt";
        } catch (IOException retry) {
          if (!stopped) {
            status = "WLAN-Sicherung wird automatisch erneut versucht";
            Diagnostics.log("gallery.retry",
                retry.getClass().getSimpleName() + ": " + retry.getMessage());
          }
        } catch (RuntimeException failure) {
          if (!stopped) status = "Galerie derzeit nicht lesbar. Speicherzugriff prüfen.";
          Diagnostics.log("gallery.scan_failed", failure.getClass().getSimpleName());
        }
        synchronized (wake) {
          // Waits only if neither stop nor a request arrived; an interrupt just ends the wait and
          // the loop re-checks stopped.
          if (!stopped && !requested) {
            try {
              wake.wait(delay);
            } catch (InterruptedException ignored) {
            }
          }
        }
      }
    } finally {
      // Shuts the pool down however run exits, including an unexpected error.
      workers.shutdownNow();
    }
  }

  private void synchronize(Endpoint endpoint) throws IOException {
    // Keys are canonical paths or content URIs, so a file found both through the media store and
    // by the folder walk is stored once, the later put winning.
    Map<String, Item> files = new LinkedHashMap<>();
    scan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files);
    scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, files);
    File root = Environment.getExternalStorageDirectory();
    Set<String> visited = new HashSet<>();
    scanFiles(new File(root, Environment.DIRECTORY_DCIM), 0, true, visited, files);
    scanFiles(new File(root, Environment.DIRECTORY_PICTURES), 0, true, visited, files);
    // Walked without media confirmation, so only files under folders named like album, photo(s) or
    // download(s) are taken.
    scanFiles(new File(root, "DJI"), 0, false, visited, files);
    List<Item> media = new ArrayList<>(files.values());
    // Images first, newest first within each kind.
    media.sort((left, right) -> left.video == right.video
        ? Long.compare(right.modified, left.modified) : left.video ? 1 : -1);
    Set<String> active = new HashSet<>();
    for (Item item : media) active.add(item.signature);
    // Drops cache entries for files no longer found; an edited file gets a new signature, so its
    // old entries go too.
    checksums.keySet().retainAll(active);
    synced.retainAll(active);
    observed.keySet().retainAll(active);
    AtomicInteger retrying = new AtomicInteger();
    AtomicInteger videosAfterLive = new AtomicInteger();
    List<Item> transferable = new ArrayList<>();
    pending = 0;
    for (Item item : media) {
      // Any loss of Wi-Fi or link aborts the pass here with InterruptedIOException.
      ensureActive(endpoint);
      if (synced.contains(item.signature)) continue;
      if (item.size > MAX_SIZE) {
        retrying.incrementAndGet();
        continue;
      }
      // Videos are skipped before the settle check while live, so they start a fresh settle window
      // once live ends.
      if (item.video && live.getAsBoolean()) {
        videosAfterLive.incrementAndGet();
        continue;
      }
      // A file must stay unchanged for a while before it is uploaded.
      Long firstSeen = observed.get(item.signature);
      // A file becomes transferable only on a later pass at least 2000 ms after first sighting;
      // since size and modified time are in the signature, a file still growing keeps restarting
      // its window.
      if (firstSeen == null) {
        observed.put(item.signature, SystemClock.elapsedRealtime());
        pending++;
      } else if (SystemClock.elapsedRealtime() - firstSeen < 2000L) {
        pending++;
      } else {
        transferable.add(item);
      }
    }
    // Only this pass's transferable files count toward progress, and the rate window restarts.
    synchronized (this) {
      progressFiles.clear();
      rateSamples.clear();
      rateStarted = SystemClock.elapsedRealtime();
      for (Item item : transferable) {
        progressFiles.put(item.signature, new long[] {item.size, 0});
      }
    }
    // Each worker claims the next index atomically, so each item is handled by exactly one worker.
    AtomicInteger nextItem = new AtomicInteger();
    // Holds the first connectivity or stop failure; every worker exits after its current item once
    // it is set.
    AtomicReference<IOException> fatal = new AtomicReference<>();
    List<Future<?>> tasks = new ArrayList<>();
    // At most three tasks, and none when nothing is transferable.
    for (int worker = 0; worker < Math.min(3, transferable.size()); worker++) {
      tasks.add(workers.submit(() -> {
        while (!stopped && fatal.get() == null) {
          int index = nextItem.getAndIncrement();
          if (index >= transferable.size()) break;
          Item item = transferable.get(index);
          synchronized (this) {
            running++;
            status = "Sichere Aufnahmen · " + running + (running == 1 ? " Datei" : " Dateien");
          }
          try {
            // Entering first means a video hits VideoDeferred immediately while live, and a
            // non-video waits for the single live slot.
            enter(endpoint, item);
            transfer(endpoint, item);
            synced.add(item.signature);
            Diagnostics.log("gallery.saved",
                "Bytes " + item.size + "; " + synced.size() + " Dateien bestätigt");
          } catch (VideoDeferred skipped) {
            videosAfterLive.incrementAndGet();
          } catch (InterruptedIOException fullyAbandoned) {
            fatal.compareAndSet(null, fullyAbandoned);
            break;
          } catch (IOException | RuntimeException failure) {
            try {
              ensureActive(endpoint);
            } catch (InterruptedIOException terminal) {
              fatal.compareAndSet(null, terminal);
            }
            retrying.incrementAndGet();
            Diagnostics.log("gallery.file_retry",
                failure.getClass().getSimpleName() + ": " + failure.getMessage());
          } finally {
            // Frees the live slot if this item held it, so a waiting worker can claim it.
            synchronized (traffic) {
              if (item.signature.equals(liveOwner)) liveOwner = null;
              traffic.notifyAll();
            }
            synchronized (this) {
              running--;
            }
          }
        }
      }));
    }
    try {
      // Waits for all workers; an interrupt of the run thread cancels them and ends the pass.
      for (Future<?> task : tasks) task.get();
    } catch (InterruptedException interrupted) {
      for (Future<?> task : tasks) task.cancel(true);
      throw new InterruptedIOException();
    } catch (ExecutionException unexpected) {
      throw new IOException("Dateisicherung wird erneut versucht", unexpected.getCause());
    }
    // Rethrown so run reports it through its InterruptedIOException handler.
    if (fatal.get() != null) throw fatal.get();
    // Summary: confirmed count, plus notes for settling files, deferred videos and files to retry.
    status = synced.size() + " im ELW-Archiv"
        + (pending == 0 ? "" : " · neue Aufnahmen werden geprüft")
        + (videosAfterLive.get() == 0 ? ""
            : " · Videos nach dem Livebild")
        + (retrying.get() == 0 ? ""
            : " · " + retrying.get() + " werden erneut versucht");
  }

  /**
   * A row with a readable DATA path is registered by canonical path through addFile; otherwise its
   * content URI with the row id becomes the key and is read through the resolver.
   */
  private void scan(Uri root, Map<String, Item> files) throws IOException {
    try (Cursor rows = resolver.query(root, COLUMNS, null, null,
        MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
      if (rows == null) return;
      while (rows.moveToNext()) {
        // Passes null, so only stop, link and interrupt are checked here, not Wi-Fi.
        ensureActive(null);
        String name = rows.getString(1);
        long size = rows.getLong(2);
        // DATE_MODIFIED is in seconds; scaling to milliseconds matches File.lastModified used by
        // the folder walk.
        long modified = rows.getLong(3) * 1000L;
        if (name == null || !name.matches(TYPES) || size <= 0) continue;
        String data = rows.getString(4);
        File file = data == null ? null : new File(data);
        if (file == null || !file.isFile() || !file.canRead()) {
          Uri item = ContentUris.withAppendedId(root, rows.getLong(0));
          files.put(item.toString(), new Item(item, name, size, modified));
          continue;
        }
        addFile(file, files);
      }
    }
  }

  /**
   * Recurses up to depth 8 below the start folder, skipping hidden, thumb, cache, temp and logs
   * folders; canonical paths in visited stop link loops and keep the walk inside external storage.
   */
  private void scanFiles(File folder, int depth, boolean confirmedMedia,
      Set<String> visited, Map<String, Item> files) throws IOException {
    ensureActive(null);
    if (depth > 8 || !folder.isDirectory()) return;
    String name = folder.getName().toLowerCase(Locale.ROOT);
    if (name.startsWith(".") || name.contains("thumb") || name.contains("cache")
        || name.equals("temp") || name.equals("logs")) return;
    String path = folder.getCanonicalPath();
    if (!visited.add(path)
        || !path.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath()
            + File.separator)) return;
    // Confirmation passes down to every subfolder, e.g. DJI/Album/x.jpg is taken though DJI alone
    // is not.
    confirmedMedia |= name.contains("album") || name.equals("photos")
        || name.equals("photo") || name.equals("download") || name.equals("downloads");
    File[] children = folder.listFiles();
    // listFiles returns null on an I/O error, so the folder is skipped.
    if (children == null) return;
    for (File child : children) {
      ensureActive(null);
      if (child.isDirectory()) {
        scanFiles(child, depth + 1, confirmedMedia, visited, files);
      } else if (confirmedMedia && child.isFile() && child.canRead()
          && child.getName().matches(TYPES) && child.length() > 0) {
        addFile(child, files);
      }
    }
  }

  private void addFile(File file, Map<String, Item> files) throws IOException {
    files.put(file.getCanonicalPath(),
        new Item(Uri.fromFile(file), file.getName(), file.length(), file.lastModified()));
  }

  /**
   * Hashes the file if needed, asks the server with HEAD where to resume, skips the stream to that
   * offset, then sends chunks with Upload-Offset until the server reports completion at the full
   * size.
   */
  private void transfer(Endpoint endpoint, Item item) throws IOException {
    String checksum = checksums.get(item.signature);
    if (checksum == null) {
      checksum = digest(item, endpoint);
      checksums.put(item.signature, checksum);
    }
    String path = "/api/archive/" + checksum;
    Endpoint.Response state = endpoint.request("HEAD", path, null, 0,
        Collections.emptyMap(), 3000, requests);
    long offset = state.uploadOffset(item.size);
    confirmed(item, offset, 0);
    // Nothing left to send; the caller then marks the file synced.
    if (state.complete && offset == item.size) return;
    byte[] buffer = new byte[CHUNK];
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/octet-stream");
    headers.put("Upload-Length", Long.toString(item.size));
    headers.put("X-File-Name", Uri.encode(item.name));
    try (InputStream stream = open(item.uri)) {
      long skipped = 0;
      // skip may move 0 bytes without being at the end, so one read tells a short file (end of
      // stream) from a stall.
      while (skipped < offset) {
        ensureActive(endpoint);
        long moved = stream.skip(offset - skipped);
        if (moved == 0) {
          if (stream.read() == -1) throw new FileNotFoundException("Aufnahme wird noch geschrieben");
          moved = 1;
        }
        skipped += moved;
      }
      // Keeps sending until the server reports completion; an empty chunk finalizes the upload.
      while (true) {
        enter(endpoint, item);
        // For example, a 100 KiB file resumed at 64 KiB while live sends min(64 KiB, 36 KiB) = 36
        // KiB; at offset equal to size the limit is 0 and the empty PUT finalizes.
        int limit = (int) Math.min(live.getAsBoolean() ? LIVE_CHUNK : CHUNK, item.size - offset);
        int total = 0;
        // Fills the buffer completely; hitting the end early means the file is shorter than its
        // recorded size.
        while (total < limit) {
          int count = stream.read(buffer, total, limit - total);
          if (count < 0) throw new FileNotFoundException("Aufnahme wird noch geschrieben");
          total += count;
        }
        ensureActive(endpoint);
        headers.put("Upload-Offset", Long.toString(offset));
        // Reserves bandwidth before the request; pace then waits out the rest of the reservation
        // after it.
        long allowedAt = allowance(total, endpoint, item);
        long expectedOffset = offset + total;
        // The final chunk gets the longer timeout.
        int timeout = expectedOffset == item.size ? 60000 : 45000;
        Endpoint.Response response = endpoint.request("PUT", path, buffer, total,
            headers, timeout, requests);
        // Drops the cached hash so the next attempt recomputes it.
        if (response.status == 422) checksums.remove(item.signature);
        offset = response.uploadOffset(item.size);
        // Any offset mismatch, or an empty chunk the server did not accept as complete, aborts the
        // item; the next pass resumes from a fresh HEAD.
        if (offset != expectedOffset || total == 0 && !response.complete) {
          throw new IOException("Abschnitt wird neu abgefragt");
        }
        confirmed(item, offset, total);
        pace(allowedAt, endpoint, item);
        if (response.complete && offset == item.size) return;
      }
    }
  }

  /**
   * Reads the whole file into SHA-256, calling enter on each buffer so a video being hashed is
   * deferred once live starts; a byte count other than the recorded size means the file changed.
   */
  private String digest(Item item, Endpoint endpoint) throws IOException {
    try (InputStream stream = open(item.uri)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[64 * 1024];
      long total = 0;
      int count;
      while ((count = stream.read(buffer)) != -1) {
        enter(endpoint, item);
        total += count;
        digest.update(buffer, 0, count);
      }
      if (total != item.size) throw new FileNotFoundException("Aufnahme wird noch geschrieben");
      return SenderLink.hex(digest.digest());
    } catch (NoSuchAlgorithmException unsupported) {
      // SHA-256 is required on every Java platform, so this is treated as unreachable.
      throw new IllegalStateException(unsupported);
    }
  }

  /**
   * File URIs are read directly; content URIs go through the resolver, whose null result is turned
   * into an exception.
   */
  private InputStream open(Uri uri) throws IOException {
    InputStream stream = "file".equals(uri.getScheme())
        ? new FileInputStream(new File(uri.getPath()))
        : resolver.openInputStream(uri);
    if (stream == null) throw new FileNotFoundException("Aufnahme nicht lesbar");
    return stream;
  }

  /**
   * Besides aborting on stop, unselected link, interrupt or lost Wi-Fi (checked only when an
   * endpoint is given), it keeps the pass's power hold alive, locking on it because several
   * workers call here.
   */
  private void ensureActive(Endpoint endpoint) throws InterruptedIOException {
    if (stopped || !link.selected() || Thread.currentThread().isInterrupted()
        || endpoint != null && !endpoint.wifiAvailable(context)) {
      throw new InterruptedIOException();
    }
    GalleryPower power = activePower;
    if (power != null) {
      synchronized (power) {
        power.maintain();
      }
    }
  }

  // While the live picture runs, only one non-video file may transfer at a time.
  private void enter(Endpoint endpoint, Item item) throws IOException {
    // When live is off, the slot and bandwidth clock are reset and waiters woken; otherwise the
    // first non-video caller claims the slot and others poll every 100 ms, re-checking
    // ensureActive each time.
    while (true) {
      ensureActive(endpoint);
      synchronized (traffic) {
        if (!live.getAsBoolean()) {
          liveOwner = null;
          nextSlot = 0;
          traffic.notifyAll();
          return;
        }
        if (item.video) throw new VideoDeferred();
        if (liveOwner == null) liveOwner = item.signature;
        if (item.signature.equals(liveOwner)) return;
        try {
          traffic.wait(100);
        } catch (InterruptedException interrupted) {
          throw new InterruptedIOException();
        }
      }
    }
  }

  // Returns the time at which the next chunk may start under the live bandwidth limit.
  private long allowance(int byteCount, Endpoint endpoint, Item item) throws IOException {
    enter(endpoint, item);
    // Without live there is no limit; 0 makes pace return at once.
    if (!live.getAsBoolean()) return 0;
    synchronized (traffic) {
      long now = SystemClock.elapsedRealtime();
      // Reservations queue back to back; idle time is not banked as credit.
      long start = Math.max(now, nextSlot);
      // Rounds up: 65,536 bytes reserve exactly 500 ms, and even 1 byte reserves 1 ms.
      long duration = (byteCount * 1000L + LIVE_BYTES_PER_SECOND - 1) / LIVE_BYTES_PER_SECOND;
      nextSlot = start + duration;
      return nextSlot;
    }
  }

  /**
   * Sleeps in steps of at most 100 ms, re-entering each time so a stop or the end of live ends the
   * wait promptly.
   */
  private void pace(long allowedAt, Endpoint endpoint, Item item) throws IOException {
    while (live.getAsBoolean() && SystemClock.elapsedRealtime() < allowedAt) {
      enter(endpoint, item);
      try {
        Thread.sleep(Math.min(100, Math.max(1, allowedAt - SystemClock.elapsedRealtime())));
      } catch (InterruptedException interrupted) {
        throw new InterruptedIOException();
      }
    }
  }

  /**
   * The signature combines uri, size, modified time and name, so any change to the file makes it a
   * new item.
   */
  private static final class Item {
    final Uri uri;
    final String name;
    final long size;
    final long modified;
    final boolean video;
    final String signature;

    Item(Uri uri, String name, long size, long modified) {
      this.uri = uri;
      this.name = name;
      this.size = size;
      this.modified = modified;
      video = name.matches(VIDEO);
      signature = uri + "|" + size + "|" + modified + "|" + name;
    }
  }

  /**
   * Thrown by enter for a video while live, to put it off until a later pass.
   */
  private static final class VideoDeferred extends IOException {
  }

  /**
   * value is permille of confirmed bytes, active the number of files in transfer, live the flag at
   * the time of the call.
   */
  static final class Progress {
    final int value;
    final int active;
    final double mbps;
    final boolean live;

    Progress(int value, int active, double mbps, boolean live) {
      this.value = value;
      this.active = active;
      this.mbps = mbps;
      this.live = live;
    }
  }
}
