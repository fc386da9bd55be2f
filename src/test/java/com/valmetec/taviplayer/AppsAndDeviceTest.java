/*
 * Tests the "player/apps" channel, plus the askExact call on "player/record", against a launched
 * MainActivity backed by Robolectric shadows. Each test first seeds shadow state: installed
 * packages and launcher categories, settings, memory and exit records, network links, speech
 * recognisers or display modes. It then calls the channel through App and checks either the reply
 * or the Intent the activity started. Replies that wait for an activity result are held as Reply
 * objects and completed by feeding results through the activity's shadow. Because JUnit builds a
 * new instance per test, every test gets a freshly launched activity.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Display;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppsAndDeviceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final App app = new App();

    /**
     * Registers a labelled package with a "<pkg>.Main" activity and one ACTION_MAIN filter per
     * category. With no categories, the package is installed but has no launcher entry.
     */
    private void install(String pkg, String label, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        for (String category : categories) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test public void appsListsBothLaunchersOnceSortedAndLaunchPrefersTheTvEntry() {
        // The labels differ in case, and com.c.both carries both launcher categories. The expected
        // list therefore checks de-duplication, and it rules out a case-sensitive label sort,
        // which would order Alpha, Charlie, bravo.
        install("com.b.tv", "bravo", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.a.phone", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.c.both", "Charlie", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Only com.a.phone gets an icon; the "icon" call for a missing package is checked
        // separately below.
        shadowOf(context.getPackageManager()).setApplicationIcon("com.a.phone", new android.graphics.drawable.ColorDrawable(0xff2060c0));
        List<Object> packages = new ArrayList<>();
        // Each entry is a map, and only its "package" value is compared.
        for (Object entry : (List<?>) app.call("player/apps", "apps")) packages.add(((Map<?, ?>) entry).get("package"));
        assertEquals(List.of("com.a.phone", "com.b.tv", "com.c.both"), packages);

        // com.c.both has both entries, and the started intent carries the leanback category, so
        // the TV entry wins.
        assertEquals(true, app.call("player/apps", "launch", "package", "com.c.both"));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // An unknown package yields false rather than an error reply.
        assertEquals(false, app.call("player/apps", "launch", "package", "com.missing"));
        // Missing names are skipped, and a single string comes back: here the first installed name
        // in list order.
        assertEquals("com.b.tv", app.call("player/apps", "installed", "packages", List.of("com.missing", "com.b.tv", "com.a.phone")));

        // A ColorDrawable has no intrinsic size, so the 192-pixel width shows the icon is rendered
        // at a fixed size into encoded bytes.
        Bitmap icon = BitmapFactory.decodeByteArray((byte[]) app.call("player/apps", "icon", "package", "com.a.phone"), 0, 1 << 20);
        assertEquals(192, icon.getWidth());
        assertNull(app.call("player/apps", "icon", "package", "com.missing"));
    }

    @Test public void playExternalUsesAChooserWithoutAPackageAndOpenUrlOnlyNamesAnInstalledOne() {
        install("org.player", "Player", Intent.CATEGORY_LAUNCHER);
        // Without a "package" argument, the call wraps the video intent in a chooser.
        assertEquals(true, app.call("player/apps", "playExternal", "url", "http://tv/a.ts", "title", "News", "userAgent", "Tavi"));
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent carries the type, the title and the user agent given to the call.
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/*", play.getType());
        assertEquals("News", play.getStringExtra(Intent.EXTRA_TITLE));
        // Index 1 of the flat "headers" array carries the user agent.
        assertEquals("Tavi", play.getStringArrayExtra("headers")[1]);

        app.call("player/apps", "playExternal", "url", "http://tv/a.ts", "package", "org.player");
        assertEquals("org.player", shadowOf(context).getNextStartedActivity().getPackage());
        app.call("player/apps", "openUrl", "url", "https://example.com", "package", "org.player");
        assertEquals("org.player", shadowOf(context).getNextStartedActivity().getPackage());
        app.call("player/apps", "openUrl", "url", "https://example.com", "package", "org.absent");
        // An uninstalled package name is dropped, so Android resolves the URL intent itself.
        assertNull(shadowOf(context).getNextStartedActivity().getPackage());
    }

    @Test public void deviceFactsComeFromTheHost() throws Exception {
        Settings.Global.putString(context.getContentResolver(), "device_name", "Living room");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2147483648 bytes (2 GiB), reported back unchanged with lowRam false.
        memory.totalMem = 2L << 30;
        ActivityManager am = context.getSystemService(ActivityManager.class);
        shadowOf(am).setMemoryInfo(memory);
        // A recorded exit of REASON_ANR is reported by "lastExit" as "not responding".
        shadowOf(am).addApplicationExitInfo(context.getPackageName(), 1, ApplicationExitInfo.REASON_ANR, 0);
        shadowOf(context.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // There are two routes: the default route names the gateway, while the on-link /24 route
        // has none. The expected id below shows the default route's gateway is the one used.
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "wlan0"));
        link.addRoute(new RouteInfo(new IpPrefix("192.0.2.0/24"), null, "wlan0"));
        link.addDnsServer(InetAddress.getByName("192.0.2.53"));
        link.setDomains("home.arpa");
        shadowOf(cm).setLinkProperties(network, link);

        assertEquals("Living room", app.call("player/apps", "deviceName"));
        assertEquals("a1b2", app.call("player/apps", "deviceKey"));
        assertEquals(Map.of("totalBytes", 2L << 30, "lowRam", false), app.call("player/apps", "memoryInfo"));
        assertEquals("not responding", app.call("player/apps", "lastExit"));
        assertEquals(true, app.call("player/apps", "isFireTv"));
        // The id joins transport, gateway, DNS server and search domain with "|".
        assertEquals("wifi|gw=192.0.2.1|dns=192.0.2.53|dom=home.arpa", app.call("player/apps", "networkId"));
        // The stats are 100 blocks, 20 free and 10 available. The reply is 10 × 4096 = 40960, so
        // the available count, not the free one, is used with a 4096-byte block.
        org.robolectric.shadows.ShadowStatFs.registerStats("/mnt/usb", 100, 20, 10);
        assertEquals(10L * 4096, app.call("player/apps", "freeBytes", "path", "/mnt/usb"));
    }

    @Test public void voiceAnswersWithTheFirstResultAndOnlyOneRequestIsPending() {
        // With no activity resolving ACTION_RECOGNIZE_SPEECH, voice is reported unavailable.
        assertEquals(false, app.call("player/apps", "voiceAvailable"));
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.voice", "com.voice.Listen"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        assertEquals(true, app.call("player/apps", "voiceAvailable"));

        // The first request stays pending until the recogniser activity returns.
        BinaryMessenger.Reply voice = app.dart.send("player/apps", "voice", App.args("prompt", "Search"));
        // A second request made while one is pending is answered at once with null.
        BinaryMessenger.Reply second = app.dart.send("player/apps", "voice", App.args());
        assertTrue(second.answered);
        assertNull(second.value);
        Intent asked = shadowOf(context).getNextStartedActivity();
        // With two results, the first one, "news at ten", is sent back.
        ArrayList<String> heard = new ArrayList<>(List.of("news at ten", "news"));
        shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("news at ten", voice.value);

        // A cancelled recognition also answers, with null, so Dart is never left waiting.
        BinaryMessenger.Reply cancelled = app.dart.send("player/apps", "voice", App.args());
        shadowOf(app.activity).receiveResult(shadowOf(context).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test public void displayModesAreListedAndOneIsPreferred() {
        // These modes are registered before App is built, because the activity reads them from its
        // display.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 3840, 2160, 50f));
        // Android gives an activity a context tied to its display; Robolectric does so only when asked.
        System.setProperty("robolectric.createActivityContexts", "true");
        App app;
        try {
            app = new App();
        } finally {
            // The property is cleared even if launch fails, so later tests in the same JVM keep
            // Robolectric's default contexts.
            System.clearProperty("robolectric.createActivityContexts");
        }
        Map<?, ?> modes = (Map<?, ?>) app.call("player/apps", "displayModes");
        assertEquals(2, ((List<?>) modes.get("modes")).size());
        // Each mode is a map of id, width, height and refresh rate; the rate comes back as the
        // double 50.0.
        assertEquals(Map.of("id", 2, "w", 3840, "h", 2160, "hz", 50.0), ((List<?>) modes.get("modes")).get(1));
        // The chosen id lands in the window's preferredDisplayModeId.
        app.call("player/apps", "setDisplayMode", "id", 2);
        assertEquals(2, app.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    /**
     * Makes a call that sends the user away, then pauses and stops the activity as leaving would.
     * It advances the main looper by wait and reads the private expectedLeave flag by reflection.
     * Finally it restarts and resumes the activity, so the next call starts from a resumed state.
     * The result is true while the call's grace period still covers the absence.
     */
    private boolean leaveAndWait(String channel, String method, Duration wait, Object... args) throws Exception {
        app.call(channel, method, args);
        app.controller.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(wait);
        Field expected = MainActivity.class.getDeclaredField("expectedLeave");
        expected.setAccessible(true);
        boolean graceLeft = (boolean) expected.get(app.activity);
        app.controller.restart().resume();
        return graceLeft;
    }

    @Test public void theKidsLockPinsTheAppAndGivesSanctionedLeavesTheirGrace() throws Exception {
        // Supported here because the device has no leanback feature; the end of the test sets it.
        assertEquals(true, app.call("player/apps", "kidsLockSupported"));
        // Turning the lock on answers with the resulting lock-task mode and pins the activity.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.call("player/apps", "kidsLock", "on", true));
        assertTrue(shadowOf(app.activity).isLockTask());

        install("com.a.phone", "Alpha", Intent.CATEGORY_LAUNCHER);
        // Launching another app keeps its grace for at least an hour.
        assertTrue(leaveAndWait("player/apps", "launch", Duration.ofHours(1), "package", "com.a.phone"));
        // A one-byte file under files/updates is enough for installApk to start the installer.
        File apk = new File(context.getFilesDir(), "updates/tavi.apk");
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[] {1});
        // The installer's grace lasts between 299 and 301 seconds, so five minutes.
        assertTrue(leaveAndWait("player/apps", "installApk", Duration.ofSeconds(299), "path", apk.getPath()));
        assertFalse(leaveAndWait("player/apps", "installApk", Duration.ofSeconds(301), "path", apk.getPath()));
        // Asking for the exact-alarm permission gets a grace of about thirty seconds.
        assertTrue(leaveAndWait("player/record", "askExact", Duration.ofSeconds(29)));
        assertFalse(leaveAndWait("player/record", "askExact", Duration.ofSeconds(31)));

        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.call("player/apps", "kidsLock", "on", false));
        // With the leanback (TV) feature present, the kids lock is reported unsupported.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(false, app.call("player/apps", "kidsLockSupported"));
    }
}
