/*
 * Tests the recording feature under Robolectric, end to end. Jobs are scheduled through App.call
 * on "player/record" and kept by ScheduleStore; RecordService writes streams served by a local
 * PortalServer into the app's recordings folder. Each test gets a fresh portal and App. It then
 * drives the Android pieces by hand: it sends the alarm's PendingIntent, idles the main looper and
 * builds the started service. Because recording runs off the test thread, the test polls the "log"
 * call or the store until the job ends. The last tests call helper rules directly: file naming,
 * folder fallback, link policy and the bounded portal read.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import tv.stalker.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests list armed alarms and fire them at once instead of waiting for their
     * trigger time.
     */
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    /**
     * Recordings and schedule.json land in this folder under the app's files directory, as the
     * assertions expect.
     */
    private final File recordings = new File(context.getFilesDir(), "recordings");
    private PortalServer portal;
    private App app;

    /**
     * A new PortalServer per test gives each test its own stream and portal URLs and its own
     * request counters; stop closes it afterwards.
     */
    @Before public void start() throws Exception {
        portal = new PortalServer();
        app = new App();
    }

    @After public void stop() { portal.close(); }

    /**
     * Builds ten fixed arguments (id, title "News <id>", atMs, endMs and file "<id>.ts") and
     * appends the caller's extra key/value pairs. For example, schedule("now", t, t + 1500, "url",
     * u) sends twelve entries. The call's result is returned so tests can compare it to true or
     * false.
     */
    private Object schedule(String id, long atMs, long endMs, Object... more) {
        Object[] args = {"id", id, "title", "News " + id, "atMs", atMs, "endMs", endMs, "file", id + ".ts"};
        Object[] all = new Object[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return app.call("player/record", "schedule", all);
    }

    /** Runs the service that was started, as Android would, and waits for the recording to stop. */
    private String runStartedService() throws Exception {
        // Robolectric records startService calls instead of running them, so the test takes the
        // next recorded intent and fails if scheduling started nothing.
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        // create then startCommand with startId 1 follows the service lifecycle Android would run;
        // the recording itself continues on another thread.
        Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        // Checks the log every 100 ms for up to 30 seconds for a line containing stop ", which
        // marks a finished recording; otherwise it fails and shows the log.
        long give_up = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < give_up) {
            String log = log();
            if (log.contains("stop \"")) return log;
            Thread.sleep(100);
        }
        throw new AssertionError("the recording did not stop: " + log());
    }

    private String log() { return (String) app.call("player/record", "log"); }

    @Test public void alarmReachesTheReceiverWhichStartsTheRecording() throws Exception {
        long now = System.currentTimeMillis();
        // A start six seconds ahead makes schedule arm an alarm rather than start the service,
        // which the null check below confirms.
        assertEquals(true, schedule("later", now + 6000, now + 7500, "url", portal.streamUrl("7")));
        assertTrue(Files.readString(new File(recordings, "schedule.json").toPath()).contains("\"later\""));
        assertNull(shadowOf(context).getNextStartedService());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Sending the alarm's PendingIntent delivers its broadcast. Idling the main looper lets
        // the receiver run and start the service, which runStartedService then takes up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        String log = runStartedService();

        assertTrue(log.contains("alarm fired"));
        assertTrue(log.contains("start \"News later\""));
        assertTrue(new File(recordings, "later.ts").length() > 0);
        assertTrue(((List<?>) app.call("player/record", "files")).toString().contains("later.ts"));
    }

    @Test public void startsAtOnceThroughTheStalkerPortal() throws Exception {
        long now = System.currentTimeMillis();
        Map<String, Object> stalker = App.args("kind", "stalker", "portal", portal.portalUrl(),
                "mac", "00:1A:79:00:00:01", "cmd", "ffrt http://localhost/ch/12");
        // An empty url with a stalker resolver makes the service get the link from the portal.
        // Because atMs equals now, no alarm is armed and the service starts at once.
        assertEquals(true, schedule("now", now, now + 1500, "url", "", "resolver", stalker));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        runStartedService();

        // The portal's counters show that both the handshake and the link request were made.
        assertTrue(portal.handshakes.get() >= 1);
        assertTrue(portal.links.get() >= 1);
        byte[] bytes = Files.readAllBytes(new File(recordings, "now.ts").toPath());
        // 188 bytes is one MPEG transport stream packet and 0x47 is its sync byte, so the file
        // must hold at least one whole packet, starting on a packet boundary.
        assertTrue(bytes.length >= 188);
        assertEquals(0x47, bytes[0]);
        // A finished recording leaves the schedule.
        assertFalse(Files.readString(new File(recordings, "schedule.json").toPath()).contains("\"now\""));
    }

    @Test public void theServiceStopsOnlyWhenTheLastOfTwoRecordingsEnds() throws Exception {
        long now = System.currentTimeMillis();
        schedule("long", now, now + 5000, "url", portal.streamUrl("8"));
        schedule("short", now, now + 1500, "url", portal.streamUrl("9"));
        // Both jobs start now, so two starts reach the same service instance: the first with
        // startId 1, the second with startId 2 through withIntent.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        ShadowService shadow = shadowOf(service.get());

        // Once the short job has left the schedule, the 300 ms pause gives the service time to
        // stop if it were going to. The long job must still be running and the service must not
        // have stopped itself.
        waitUntilUnscheduled("short");
        Thread.sleep(300);
        assertFalse(log().contains("stop \"News long\""));
        assertFalse(shadow.isStoppedBySelf());
        waitUntilUnscheduled("long");
        Thread.sleep(300);
        assertTrue(shadow.isStoppedBySelf());
        // The service stops itself with startId 2, the id of its last start.
        assertEquals(2, shadow.getStopSelfId());
    }

    @Test public void aFileThatCannotBeOpenedEndsTheJobWithoutACrash() throws Exception {
        // A directory named blocked.ts takes the output file's path, so the file cannot be opened.
        // The log must report 0 KB in 0 tries, and the job must still leave the schedule.
        new File(recordings, "blocked.ts").mkdirs();
        long now = System.currentTimeMillis();
        schedule("blocked", now, now + 1500, "url", portal.streamUrl("6"));
        assertTrue(runStartedService().contains("0 KB in 0 tries -> blocked.ts"));
        waitUntilUnscheduled("blocked");
    }

    /**
     * Reads the stored jobs straight from ScheduleStore and matches them by their "id" field.
     */
    private boolean scheduled(String id) {
        return ScheduleStore.INSTANCE.all(context).stream().anyMatch(job -> id.equals(job.optString("id")));
    }

    private void waitUntilUnscheduled(String id) throws Exception {
        // Tries up to 100 times at 50 ms, about five seconds, then asserts that the job is gone.
        for (int i = 0; i < 100 && scheduled(id); i++) Thread.sleep(50);
        assertFalse(scheduled(id));
    }

    @Test public void anEndAlreadyPastIsRefusedAndDropped() {
        long now = System.currentTimeMillis();
        // An end one second in the past makes schedule return false; nothing is stored and no
        // service is started.
        assertEquals(false, schedule("past", now - 60000, now - 1000, "url", portal.streamUrl("1")));
        assertTrue(ScheduleStore.INSTANCE.all(context).isEmpty());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test public void cancelDropsTheAlarmAndStopsARunningRecording() throws Exception {
        long now = System.currentTimeMillis();
        // Set an hour ahead, the job exists only as an alarm and a stored entry, and cancel must
        // remove both.
        schedule("evening", now + 3600000, now + 7200000, "url", portal.streamUrl("2"));
        app.call("player/record", "cancel", "id", "evening");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(ScheduleStore.INSTANCE.all(context).isEmpty());

        schedule("live", now, now + 600000, "url", portal.streamUrl("3"));
        // While runStartedService blocks this thread, the second thread waits until live.ts has
        // bytes and then cancels the job. The stop line logged afterwards must mark the file as
        // cancelled.
        Thread canceller = new Thread(() -> {
            try {
                while (new File(recordings, "live.ts").length() == 0) Thread.sleep(50);
            } catch (InterruptedException ignored) {}
            app.call("player/record", "cancel", "id", "live");
        });
        canceller.start();
        String log = runStartedService();
        assertTrue(log.contains("-> live.ts (cancelled)"));
    }

    @Test public void bootUpdateAndExactGrantArmTheStoredRecordingsAgain() throws Exception {
        long now = System.currentTimeMillis();
        ScheduleStore.INSTANCE.put(context, new org.json.JSONObject().put("id", "stored").put("url", portal.streamUrl("4"))
                .put("atMs", now + 3600000).put("endMs", now + 7200000).put("file", "stored.ts").put("dir", recordings.getPath()));
        // Each of the three broadcasts must set the one stored job up again, and the log shows one
        // line per reason.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        context.sendBroadcast(new Intent(RecordBootReceiver.EXACT_ALLOWED));
        shadowOf(Looper.getMainLooper()).idle();

        String log = log();
        assertTrue(log.contains("restart: setting up 1 recording(s) again"));
        assertTrue(log.contains("update: setting up 1 recording(s) again"));
        assertTrue(log.contains("alarms allowed: setting up 1 recording(s) again"));
        // After three set-ups there is still a single alarm. It triggers ten minutes before the
        // start: now + 3,600,000 - 600,000 = now + 3,000,000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 3600000 - 600000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test public void launchingTheAppArmsTheStoredRecordings() throws Exception {
        long now = System.currentTimeMillis();
        ScheduleStore.INSTANCE.put(context, new org.json.JSONObject().put("id", "kept").put("url", portal.streamUrl("5"))
                .put("atMs", now + 3600000).put("endMs", now + 7200000).put("file", "kept.ts").put("dir", recordings.getPath()));
        // Constructing App by itself arms the stored job. The loop polls for up to about five
        // seconds because the alarm may not yet be set when the constructor returns.
        new App();
        for (int i = 0; i < 100 && alarms.getScheduledAlarms().isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test public void filesListsRecordingsAndDeleteRefusesAnythingButATsInARecordingFolder() throws Exception {
        File sub = new File(recordings, "sub");
        sub.mkdirs();
        File ts = new File(recordings, "match.ts"), text = new File(recordings, "notes.txt"), nested = new File(sub, "deep.ts");
        for (File f : new File[] {ts, text, nested}) Files.write(f.toPath(), new byte[] {1, 2, 3});

        // Only match.ts is listed: notes.txt is not a .ts file and deep.ts sits in a subfolder.
        // Its size comes back as a Long of 3.
        List<?> files = (List<?>) app.call("player/record", "files");
        assertEquals(1, files.size());
        assertEquals(3L, ((Map<?, ?>) files.get(0)).get("bytes"));
        assertEquals(false, app.call("player/record", "delete", "path", text.getPath()));
        assertEquals(false, app.call("player/record", "delete", "path", nested.getPath()));
        // sub/../../match.ts resolves outside the recordings folder and is refused.
        // sub/../match.ts resolves to recordings/match.ts and is deleted.
        assertEquals(false, app.call("player/record", "delete", "path", sub.getPath() + "/../../match.ts"));
        assertEquals(true, app.call("player/record", "delete", "path", sub.getPath() + "/../match.ts"));
        assertFalse(ts.exists());
        assertTrue(text.exists() && nested.exists());
    }

    @Test public void safeNameKeepsSafeCharactersAndReplacesUnusableNames() {
        // A space and a slash each become '-', and leading dots are dropped. "a.t", a
        // 121-character name and null all get a generated recording-<digits>.ts name.
        assertEquals("My-Show-2024.ts", RecordService.safeName("My Show/2024.ts"));
        assertEquals("hidden.ts", RecordService.safeName("..hidden.ts"));
        assertTrue(RecordService.safeName("a.t").matches("recording-\\d+\\.ts"));
        assertTrue(RecordService.safeName("x".repeat(121)).matches("recording-\\d+\\.ts"));
        assertTrue(RecordService.safeName(null).matches("recording-\\d+\\.ts"));
    }

    @Test public void aMissingRecordingFolderFallsBackToTheDeviceAndSaysSo() {
        // A folder that does not exist falls back to the device's recordings folder and logs why.
        // A path that resolves through .. to that same folder is returned as that folder.
        assertEquals(recordings, RecordService.recordDir(context, "/mnt/usb/gone/recordings"));
        assertTrue(log().contains("storage not available, recording to the device instead"));
        assertEquals(recordings, RecordService.recordDir(context, recordings.getPath() + "/../recordings"));
    }

    @Test public void aLocalLinkPassesOnlyWhenItIsThePortalsOwnHost() {
        // requireSafe returns the link or null. A private, loopback or unique-local address, or a
        // bare host name, passes only when it is the portal's own host. A public name passes even
        // when it starts with "fd". A file link and a host containing a space are refused.
        assertEquals("http://10.0.0.5/live", PlaybackUrlPolicy.requireSafe("http://10.0.0.5/live", "http://10.0.0.5/portal"));
        assertNull(PlaybackUrlPolicy.requireSafe("http://10.0.0.5/live", "http://portal.example.com/"));
        assertNull(PlaybackUrlPolicy.requireSafe("http://[::1]:8080/live", "http://portal.example.com/"));
        assertNull(PlaybackUrlPolicy.requireSafe("http://[fd12::1]/live", "http://portal.example.com/"));
        assertEquals("http://fdcdn.example.com/a.ts", PlaybackUrlPolicy.requireSafe("http://fdcdn.example.com/a.ts", "http://portal.example.com/"));
        assertNull(PlaybackUrlPolicy.requireSafe("http://router/live", "http://portal.example.com/"));
        assertEquals("https://cdn.example.com/a.ts", PlaybackUrlPolicy.requireSafe("https://cdn.example.com/a.ts", "http://portal.example.com/"));
        assertNull(PlaybackUrlPolicy.requireSafe("file:///sdcard/a.ts", "http://portal.example.com/"));
        assertNull(PlaybackUrlPolicy.requireSafe("http://bad host/", "http://portal.example.com/"));
    }

    @Test public void aPortalResponseOverTheLimitGivesNull() throws Exception {
        byte[] body = "{\"js\":{}}".getBytes(StandardCharsets.UTF_8);
        // The body is 9 bytes, so a limit of 9 returns it, while a limit of 8 or a negative limit
        // gives null.
        assertEquals("{\"js\":{}}", BoundedPortalResponse.read(new ByteArrayInputStream(body), body.length));
        assertNull(BoundedPortalResponse.read(new ByteArrayInputStream(body), body.length - 1));
        assertNull(BoundedPortalResponse.read(new ByteArrayInputStream(body), -1));
    }
}
