/*
 * Records a network stream into a file from a started Android service, and schedules such
 * recordings with alarms. Companion.schedule and arm either start the service at once or set an
 * alarm aimed at RecordAlarmReceiver. onStartCommand checks the intent extras, goes foreground and
 * runs record on its own thread until the end time, a cancel or a low-storage stop. The shared
 * running map, the recordings counter and the date formatter are all guarded by the lock of the
 * single Companion instance. For a stalker resolver, each connection attempt first gets a fresh
 * link from the portal through a handshake and a create_link request.
 */
package com.valmetec.taviplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordService extends Service {
    /**
     * Single instance whose monitor is the lock for running, recordings and every use of stamp;
     * the static methods further down delegate to it.
     */
    public static final Companion Companion = new Companion();
    public static final String CHANNEL = "tavi-recording";
    public static final int NOTE_ID = 4714;
    /**
     * SimpleDateFormat is not thread-safe, so each format call here runs while the Companion lock
     * is held; log is synchronized on it.
     */
    private static final SimpleDateFormat stamp =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    /**
     * Keyed by recording id: TRUE while recording, FALSE once a cancel has been requested, absent
     * when none is running. onStartCommand adds the key, stopRunning flips it and record removes
     * it when done.
     */
    private static final HashMap<String, Boolean> running = new HashMap<>();
    /**
     * 100 MiB, which is 104,857,600 bytes; recording stops once free space on the target volume
     * falls below this.
     */
    public static final long STOP_BELOW = 100L * 1024 * 1024;
    /** Recordings whose thread has not finished, guarded by Companion, and the newest start id. */
    private int recordings;
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent i) {
        // Only started, never bound.
        return null;
    }

    private Notification note(String detail) {
        // Creating a channel that already exists is a no-op, so recreating it on each call is
        // harmless.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return b.setContentTitle("Tavi is recording")
                .setContentText(detail)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true)
                .build();
    }

    /**
     * Streams src into fileName under dir until endMs, with at most 30 connection attempts. It
     * holds a partial wake lock and a high-performance Wi-Fi lock meanwhile, and the finally block
     * releases them and logs a summary line.
     */
    private void record(String id, String src, JSONObject resolver, String title,
                        long endMs, String fileName, File dir)
            throws IOException, InterruptedException {
        dir.mkdirs();
        File out = new File(dir, fileName);
        File logDir = new File(getFilesDir(), "recordings");
        logDir.mkdirs();
        // For example, an endMs 90.5 minutes away gives 90; anything under a minute, including an
        // end already passed, is raised to 1.
        long minutes = (endMs - System.currentTimeMillis()) / 60000L;
        if (minutes < 1) minutes = 1;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tavi:record");
        // The timeout is the length plus two minutes, e.g. 90 minutes gives 5,520,000 ms, so the
        // lock lapses on its own if it is never released.
        wake.acquire(minutes * 60000L + 120000L);
        WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tavi:record");
        wifiLock.acquire();
        synchronized (Companion) {
            // onStartCommand has usually added the id already; putIfAbsent keeps a FALSE set by a
            // cancel that arrived in between instead of resetting it to running.
            running.putIfAbsent(id, true);
        }
        Companion.log(
                logDir,
                "start \"" + title + "\" for " + minutes + " min "
                        + "(screen on: " + pm.isInteractive()
                        + ", removable: " + Companion.isRemovable(dir) + ")");
        long bytes = 0L;
        int tries = 0;
        boolean full = false;
        // Append mode: every reconnect writes onto the same file, and an existing file of that
        // name is extended rather than replaced.
        try (FileOutputStream fos = new FileOutputStream(out, true)) {
            long sinceFreeCheck = 0L;
            // Each pass counts as one try, whether it succeeds or not; a stream that ends normally
            // is reconnected at once with no pause.
            while (System.currentTimeMillis() < endMs && tries < 30 && !full
                    && Companion.keepGoing(id)) {
                tries++;
                try {
                    // Resolved again on each try, so a stalker link that has expired is replaced
                    // by a fresh one.
                    String realUrl = resolveStreamUrl(src, resolver);
                    HttpURLConnection c = (HttpURLConnection) new URL(realUrl).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("User-Agent", "Tavi");
                    try (InputStream in = c.getInputStream()) {
                        byte[] buf = new byte[65536];
                        int n;
                        while (System.currentTimeMillis() < endMs && Companion.keepGoing(id)
                                && (n = in.read(buf)) >= 0) {
                            fos.write(buf, 0, n);
                            bytes += n;
                            sinceFreeCheck += n;
                            // Free space is checked once more than 16 MiB (16,777,216 bytes) has
                            // been written since the last check; with full 64 KiB reads that is
                            // every 257th read.
                            if (sinceFreeCheck > (16L << 20)) {
                                sinceFreeCheck = 0;
                                long free = Companion.free(dir);
                                // A result of -1 from free means the space could not be read, and
                                // recording goes on.
                                if (free >= 0 && free < STOP_BELOW) {
                                    full = true;
                                    break;
                                }
                            }
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    Companion.log(logDir, "try " + tries + ": " + e.getClass().getSimpleName());
                    Thread.sleep(3000);
                }
            }
        } finally {
            // Must be worked out before the id is removed below, because keepGoing reports true
            // for an absent id and the cancel would then go unlogged.
            String why = full ? " (stopped: storage nearly full)"
                    : (!Companion.keepGoing(id) ? " (cancelled)" : "");
            synchronized (Companion) {
                running.remove(id);
            }
            Companion.log(
                    logDir,
                    "stop \"" + title + "\": " + (bytes / 1024) + " KB in "
                            + tries + " tries -> " + out.getName() + why);
            // Released only if still held, since the timed wake lock may already have lapsed.
            if (wifiLock.isHeld()) wifiLock.release();
            if (wake.isHeld()) wake.release();
        }
    }

    /** For a stalker resolver, fetch a fresh token and stream link from the portal;
     * any other source is used as given.
     */
    private String resolveStreamUrl(String requested, JSONObject resolver)
            throws IOException, JSONException {
        // A null resolver, or any kind other than "stalker", uses the requested URL unchanged.
        if (!"stalker".equals(resolver == null ? null : resolver.optString("kind"))) {
            return requested;
        }
        String portal = resolver.optString("portal");
        String mac = resolver.optString("mac");
        String command = resolver.optString("cmd");
        if (isBlank(portal) || isBlank(mac) || isBlank(command)) {
            throw new IllegalArgumentException("invalid resolver");
        }
        Map<String, String> handshakeParams = new LinkedHashMap<>();
        // The handshake sends an empty token; the token it returns authorises the create_link
        // call.
        handshakeParams.put("token", "");
        handshakeParams.put("prehash", "0");
        Object handshake = stalkerRequest(portal, mac, "stb", "handshake", handshakeParams, null);
        JSONObject handshakeJson = handshake instanceof JSONObject
                ? (JSONObject) handshake : null;
        String token = handshakeJson == null ? null : handshakeJson.optString("token");
        if (token == null || isBlank(token)) {
            throw new IllegalStateException("authentication failed");
        }
        Map<String, String> linkParams = new LinkedHashMap<>();
        linkParams.put("cmd", command);
        linkParams.put("series", "0");
        linkParams.put("for_pvr", "1");
        linkParams.put("forced_storage", "undefined");
        linkParams.put("disable_ad", "0");
        linkParams.put("download", "0");
        Object created = stalkerRequest(portal, mac, "itv", "create_link", linkParams, token);
        JSONObject createdJson = created instanceof JSONObject ? (JSONObject) created : null;
        // optString gives "" for a missing cmd, and a reply that is not an object also ends as "",
        // which the blank check then rejects.
        String createdCommand = createdJson == null ? null : createdJson.optString("cmd");
        createdCommand = createdCommand == null ? "" : createdCommand;
        String url = stripCommand(createdCommand);
        if (isBlank(url)) {
            throw new IllegalStateException("link unavailable");
        }
        // The portal's link is passed through PlaybackUrlPolicy.requireSafe together with the
        // portal before it is returned.
        return PlaybackUrlPolicy.requireSafe(url, portal);
    }

    /**
     * Sends one GET to the portal and returns the reply's "js" member. That may be an object, an
     * array or another JSON value, or null when it is missing or JSON null, so callers check its
     * type.
     */
    private Object stalkerRequest(String portal, String mac, String type, String action,
                                  Map<String, String> params, String token)
            throws IOException, JSONException {
        // Any query already on the portal URL is dropped. type, action and JsHttpRequest come
        // first and params follow in insertion order, which is why callers pass a LinkedHashMap.
        Uri.Builder uri = Uri.parse(portal).buildUpon().clearQuery()
                .appendQueryParameter("type", type)
                .appendQueryParameter("action", action)
                .appendQueryParameter("JsHttpRequest", "1-xml");
        for (Map.Entry<String, String> it : params.entrySet()) {
            uri.appendQueryParameter(it.getKey(), it.getValue());
        }

        HttpURLConnection c = (HttpURLConnection)
                new URL(uri.build().toString()).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 MAG200");
            c.setRequestProperty("X-User-Agent", "Model: MAG250; Link: WiFi");
            c.setRequestProperty(
                "Cookie", "mac=" + Uri.encode(mac) + "; stb_lang=en; timezone=Europe%2FLondon");
            if (token != null && !isBlank(token)) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            int status = c.getResponseCode();
            // Replies outside 2xx throw before the body is read.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("portal status");
            }
            // A declared length over 16 MiB is refused up front; a body with no declared length is
            // still capped by the bounded read below.
            if (c.getContentLengthLong() > 16777216L) {
                throw new IllegalStateException("portal response too large");
            }
            String body;
            try (InputStream in = c.getInputStream()) {
                body = BoundedPortalResponse.read(in, 16777216);
            }
            JSONObject root = new JSONObject(body);
            return root.has("js") && !root.isNull("js") ? root.get("js") : null;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Trims both ends by isSpace, then removes a leading "ffmpeg" or "ffrt" and the spaces after
     * it, in any letter case; e.g. "  FFMPEG  <link> " becomes "<link>". MULTILINE lets the prefix
     * match at the start of every line, not only the first.
     */
    private static String stripCommand(String command) {
        int start = 0;
        int end = command.length();
        while (start < end && isSpace(command.charAt(start))) start++;
        while (end > start && isSpace(command.charAt(end - 1))) end--;
        return Pattern.compile("^(?:ffmpeg|ffrt)\\s+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE)
            .matcher(command.substring(start, end))
            .replaceAll("");
    }

    /** True if the text is empty or holds only whitespace or space characters. */
    private static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isSpace(s.charAt(i))) return false;
        }
        return true;
    }

    private static boolean isSpace(char c) {
        // Also counts Unicode space characters such as the no-break space, which
        // Character.isWhitespace alone rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Used for starts that carry nothing to record.
     */
    private int stop(int startId) {
        // A recording still running keeps the service; the last one to finish stops it.
        synchronized (Companion) {
            // stopSelf with this id does nothing if a newer start has already been delivered.
            if (recordings == 0) stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored first, so a finishing thread stops the service with the newest id.
        lastStartId = startId;
        // A null intent comes from a restart by the system; with START_NOT_STICKY there is nothing
        // to resume.
        if (intent == null) return stop(startId);
        String rawUrl = intent.getStringExtra("url");
        String src = rawUrl == null ? "" : rawUrl;
        JSONObject resolver = null;
        try {
            String rawResolver = intent.getStringExtra("resolver");
            if (rawResolver != null && !isBlank(rawResolver)) {
                resolver = new JSONObject(rawResolver);
            }
        } catch (Exception e) {}
        if (isBlank(src) && resolver == null) return stop(startId);
        String rawId = intent.getStringExtra("id");
        String id = rawId == null ? "" : rawId;
        // An empty id skips the duplicate check.
        if (id.length() > 0) {
            boolean already;
            synchronized (Companion) {
                already = running.containsKey(id);
                if (!already) running.put(id, Boolean.TRUE);
            }
            // Because the id is claimed inside the lock, two starts with the same id cannot both
            // begin a recording; the second one is dropped.
            if (already) return START_NOT_STICKY;
        }
        String title = intent.getStringExtra("title") == null
                ? "Tavi" : intent.getStringExtra("title");
        long given = intent.getLongExtra("endMs", 0);
        // An explicit endMs wins. Otherwise the minutes extra is clamped to 1..360, e.g. 500 gives
        // now plus 21,600,000 ms (six hours), and a missing one gives one minute.
        final long endMs = given > 0 ? given
                : System.currentTimeMillis()
                        + Math.max(1, Math.min(360, intent.getIntExtra("minutes", 1))) * 60000L;
        final String fileName = Companion.safeName(intent.getStringExtra("file"));
        final File dir = Companion.recordDir(this, intent.getStringExtra("dir"));
        final JSONObject resolverForThread = resolver;
        startForeground(NOTE_ID, note(title));
        synchronized (Companion) {
            // Counted before the thread starts, so a stop() from another start in the meantime
            // sees the service as busy.
            recordings++;
        }
        new Thread(
                () -> {
                    try {
                        record(id, src, resolverForThread, title, endMs, fileName, dir);
                    } catch (IOException | InterruptedException e) {
                        // For example, the output file could not be opened. record has logged the
                        // stop, and the job ends as a finished one does.
                    }
                    // The schedule entry is removed however the recording ended, so it is not
                    // armed again.
                    ScheduleStore.INSTANCE.remove(RecordService.this, id);
                    // Only the last recording to finish stops the service, with the newest start
                    // id, so a start that has just arrived keeps it alive.
                    synchronized (Companion) {
                        if (--recordings == 0) stopSelf(lastStartId);
                    }
                })
                .start();
        return START_NOT_STICKY;
    }

    /**
     * Static entry points that delegate to the Companion singleton.
     */
    public static boolean arm(Context ctx, JSONObject evt) { return Companion.arm(ctx, evt); }
    public static boolean canExact(Context ctx) { return Companion.canExact(ctx); }
    public static void cancel(Context ctx, String id) { Companion.cancel(ctx, id); }
    public static long free(File dir) { return Companion.free(dir); }
    public static String label(Context ctx, File dir) { return Companion.label(ctx, dir); }
    public static File recordDir(Context ctx, String chosen) { return Companion.recordDir(ctx, chosen); }
    public static List<File> recordDirs(Context ctx) { return Companion.recordDirs(ctx); }
    public static String safeName(String requested) { return Companion.safeName(requested); }
    public static boolean schedule(Context ctx, JSONObject job) { return Companion.schedule(ctx, job); }

    public static final class Companion {
        /**
         * Flattens a job into string and long extras; optString gives "" for missing fields. The
         * resolver travels as JSON text and is parsed back in onStartCommand.
         */
        private final Intent intentFor(Context ctx, JSONObject e) {
            Intent i = new Intent(ctx, RecordService.class)
                    .putExtra("id", e.optString("id"))
                    .putExtra("url", e.optString("url"))
                    .putExtra("title", e.optString("title"))
                    .putExtra("endMs", e.optLong("endMs"))
                    .putExtra("file", e.optString("file"))
                    .putExtra("dir", e.optString("dir"));
            JSONObject resolver = e.optJSONObject("resolver");
            if (resolver != null) i.putExtra("resolver", resolver.toString());
            return i;
        }

        /** False once the recording with this id has been cancelled. */
        private boolean keepGoing(String id) {
            synchronized (this) {
                // An absent id counts as still going; only an explicit FALSE stops it.
                return !Boolean.FALSE.equals(running.get(id));
            }
        }

        /** Free space on the volume holding dir, or -1. */
        public final long free(File dir) {
            try {
                // Created first, because StatFs needs an existing path.
                dir.mkdirs();
                return new StatFs(dir.getPath()).getAvailableBytes();
            } catch (Exception e) {
                return -1;
            }
        }

        /** Removable external storage (USB/SD) rather than the device's own built-in space. */
        public final boolean isRemovable(File dir) {
            try {
                // Throws for a path on no known storage volume, which is then reported as not
                // removable.
                return Environment.isExternalStorageRemovable(dir);
            } catch (Exception e) {
                return false;
            }
        }

        /** A friendly name for the storage a directory sits on, e.g. "USB Drive". */
        public final String label(Context ctx, File dir) {
            try {
                // getStorageVolume returns null when no volume holds dir, which leads to the
                // fallback label.
                StorageVolume v = ctx.getSystemService(StorageManager.class).getStorageVolume(dir);
                String s = v == null ? null : v.getDescription(ctx);
                return s == null ? "USB / SD" : s;
            } catch (Exception e) {
                return "USB / SD";
            }
        }

        /** Append one line to the recorder log. */
        public final synchronized void log(File dir, String message) {
            // Each entry is a timestamp, two spaces and the message, appended to record-log.txt in
            // dir.
            String line = stamp.format(new Date()) + "  " + message + "\n";
            try (FileOutputStream fos = new FileOutputStream(
                    new File(dir, "record-log.txt"), true)) {
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * With the constructor private, the static field holds the only instance, so all locking
         * on it uses one lock.
         */
        private Companion() {}

        /** Start a scheduled job now or set an alarm for it. False if it has already ended or cannot be armed. */
        public final boolean arm(Context ctx, JSONObject evt) {
            File logDir = new File(ctx.getFilesDir(), "recordings");
            logDir.mkdirs();
            long now = System.currentTimeMillis();
            long endMs = evt.optLong("endMs");
            // An ended job is also dropped from the store, so it is not armed again.
            if (endMs <= now) {
                ScheduleStore.INSTANCE.remove(ctx, evt.optString("id"));
                return false;
            }
            Intent rec = intentFor(ctx, evt);
            // A start time within five seconds, already passed or missing (0) starts the recording
            // now.
            if (evt.optLong("atMs") <= now + 5000) {
                start(ctx, rec);
                return true;
            }
            // The request code is the id's hash, so arming the same id again with
            // FLAG_UPDATE_CURRENT replaces the pending alarm's extras rather than adding a second
            // alarm; cancel looks it up the same way.
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx, evt.optString("id").hashCode(),
                    rec.setClass(ctx, RecordAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            try {
                // Without exact alarms, use a 10-minute window that ends at the start time.
                if (canExact(ctx)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, evt.optLong("atMs"), pi);
                } else {
                    // For example, atMs of 20:00 gives a window from 19:50 to 20:00.
                    am.setWindow(AlarmManager.RTC_WAKEUP, evt.optLong("atMs") - 600000L, 600000L, pi);
                    log(logDir, "exact alarms not allowed: set a little early");
                }
                // The shared formatter is used under the same lock as in log.
                synchronized (this) {
                    log(logDir, "scheduled \"" + evt.optString("title") + "\" at "
                            + RecordService.stamp.format(new Date(evt.optLong("atMs"))) + " to "
                            + RecordService.stamp.format(new Date(endMs)));
                }
                return true;
            } catch (SecurityException e) {
                log(logDir, "schedule refused: alarms not allowed");
                return false;
            }
        }

        /** Whether exact alarms may be set; always true below API 31. */
        public final boolean canExact(Context ctx) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                            .canScheduleExactAlarms();
        }

        /** Unschedule and stop a job, by its schedule id. Safe at any stage. */
        public final void cancel(Context ctx, String id) {
            ScheduleStore.INSTANCE.remove(ctx, id);
            // PendingIntent matching compares the request code and target component but not
            // extras, so a bare intent finds the alarm; FLAG_NO_CREATE yields null when none
            // exists.
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx, id.hashCode(), new Intent(ctx, RecordAlarmReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            }
            // Reaches a recording already under way; its thread notices at its next read or retry.
            stopRunning(id);
        }

        /** The chosen recordings dir if it is still available, else the app's own one. */
        public final File recordDir(Context ctx, String chosen) {
            // dirs always holds the app's own directory at index 0, so the fallback below always
            // has an entry.
            List<File> dirs = recordDirs(ctx);
            if (chosen != null && !chosen.isEmpty()) {
                File want = null;
                try {
                    // If the path cannot be made canonical, want stays null, nothing matches and
                    // the fallback applies.
                    want = new File(chosen).getCanonicalFile();
                } catch (Exception e) {
                }
                for (File d : dirs) {
                    File canonical;
                    try {
                        canonical = d.getCanonicalFile();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    if (canonical.equals(want)) return d;
                }
                // The note is logged into the app's own recordings dir, which is also where record
                // writes its log.
                File fallback = dirs.get(0);
                fallback.mkdirs();
                log(fallback, "storage not available, recording to the device instead");
            }
            // When no directory was chosen, the app's own one is returned without a log line.
            return dirs.get(0);
        }

        /** Where recordings may live: app storage first, then any mounted removable storage. */
        public final List<File> recordDirs(Context ctx) {
            List<File> out = new ArrayList<>();
            out.add(new File(ctx.getFilesDir(), "recordings"));
            // Entries are null for volumes that are unavailable at the moment.
            for (File base : ctx.getExternalFilesDirs(null)) {
                if (base == null || !isRemovable(base)
                        || !Environment.MEDIA_MOUNTED.equals(
                                Environment.getExternalStorageState(base))) continue;
                out.add(new File(base, "recordings"));
            }
            return out;
        }

        /** A safe file name from whatever was sent, or a generated one. */
        public final String safeName(String requested) {
            String given = requested == null ? "" : requested;
            // Every character other than letters, digits, dot, underscore and dash becomes "-",
            // then leading dots are removed; e.g. "../x.ts" becomes "..-x.ts" and then "-x.ts".
            // Results under 4 or over 120 characters, such as "..a" reduced to "a", get a
            // timestamped .ts name.
            String cleaned = given
                    .replaceAll("[^A-Za-z0-9._-]", "-")
                    .replaceFirst("^\\.+", "");
            if (isBlank(cleaned) || cleaned.length() < 4 || cleaned.length() > 120) {
                cleaned = "recording-" + System.currentTimeMillis() + ".ts";
            }
            return cleaned;
        }

        /** Persist a job and arm it. False if it could not be armed. */
        public final boolean schedule(Context ctx, JSONObject job) {
            // Saved before arming, so the store keeps the job even when arming fails.
            ScheduleStore.INSTANCE.put(ctx, job);
            return arm(ctx, job);
        }

        /** Run a recording service, as a foreground service on API 26+. */
        public final void start(Context ctx, Intent extras) {
            Intent svc = new Intent(ctx, RecordService.class).putExtras(extras);
            // startForegroundService expects the service to call startForeground, which
            // onStartCommand does before it starts the recording thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        }

        /** Mark a running recording with this id as cancelled. */
        public final void stopRunning(String id) {
            synchronized (this) {
                // Only ids that are recording get marked, so cancelling an id that is not running
                // adds no entry.
                if (running.containsKey(id)) running.put(id, false);
            }
        }
    }
}
