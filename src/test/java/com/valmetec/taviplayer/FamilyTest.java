/*
 * Tests the "player/family" channel and FamilyRemoteService, which receives pushes and new tokens
 * and keeps routes, proofs and flags in shared preferences. Pushes are delivered the way Android
 * would, by resolving the manifest's messaging service and starting it with the intent. Each test
 * enables the feature by granting the notification permission and calling start, or leaves it
 * disabled. It then registers routes, delivers pushes, and checks posted notifications, replies
 * and stored preferences.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Both are 64 lowercase hex characters, the form a route and a request id must take.
     */
    private static final String ROUTE = "ab".repeat(32), REQUEST = "0f".repeat(32);
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final App app = new App();

    /** Hands a push or a new token to the service that the manifest names, as Android does. */
    private void deliver(Intent intent) {
        // Resolves the service from the manifest first, so a missing or renamed service entry
        // fails here.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(FamilyRemoteService.class.getName(), found.get(0).serviceInfo.name);
        // Runs the service the way the system does, with one start command carrying the intent.
        Robolectric.buildService(FamilyRemoteService.class, intent).create().startCommand(0, 1);
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Each push carries a "from" sender alongside its string data pairs.
        data.putString("from", "123");
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data));
    }

    /**
     * With the permission already granted, start answers true at once.
     */
    private void enable() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, app.call("player/family", "start"));
    }

    private Object route(String route, String device, long expires) {
        return app.call("player/family", "route", "route", route, "device", device, "expires", expires);
    }

    @Test public void startAsksForNotificationsAndAnswersAfterTheGrant() {
        // Without the permission, start asks for it and stays unanswered.
        BinaryMessenger.Reply start = app.dart.send("player/family", "start", null);
        assertFalse(start.answered);
        assertEquals(4106, shadowOf(app.activity).getLastRequestedPermission().requestCode);

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant result, with request code 4106, completes the pending start with true.
        app.activity.onRequestPermissionsResult(4106, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, start.value);
        assertEquals(true, app.call("player/family", "enabled"));
        // Enabling also turns on Firebase Messaging auto-init.
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test public void stopAnswersAWaitingStartAndClearsRoutesAndTheirNotifications() {
        enable();
        route(ROUTE, "tablet", System.currentTimeMillis() + 60000);
        app.call("player/family", "notify", "device", "tablet", "request", REQUEST);
        // Denying the permission leaves this second start waiting on the request.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BinaryMessenger.Reply start = app.dart.send("player/family", "start", null);

        // Stop answers the waiting start with false and undoes everything start set up.
        app.call("player/family", "stop");
        assertEquals(false, start.value);
        assertEquals(false, app.call("player/family", "enabled"));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertEquals(0, notifications.size());
        // Every stored route and flag is gone after stop.
        assertTrue(FamilyRemoteService.prefs(context).getAll().isEmpty());
    }

    @Test public void tokenIsMadeOnceAndANewOneIsFlagged() {
        String token = (String) app.call("player/family", "token");
        // The token is 64 lowercase hex characters and stays the same on the second call.
        assertTrue(token.matches("[0-9a-f]{64}"));
        assertEquals(token, app.call("player/family", "token"));
        // A NEW_TOKEN intent from the system sets the "tokenChanged" flag.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t"));
        assertTrue(FamilyRemoteService.prefs(context).getBoolean("tokenChanged", false));
    }

    @Test public void aRequestPushPostsOneNotificationPerDeviceWhoseTapIsReadOnce() {
        enable();
        assertEquals(true, route(ROUTE, "tablet", System.currentTimeMillis() + 60000));
        push("type", "request", "route", ROUTE, "request", REQUEST);
        // The same request pushed twice still leaves one notification for the device.
        push("type", "request", "route", ROUTE, "request", REQUEST);
        assertEquals(1, notifications.size());
        // Notifications are tagged "family:<device>" with the fixed id 47301, so a device has at
        // most one.
        Notification shown = notifications.getNotification("family:tablet", 47301);
        assertEquals("family_requests", shown.getChannelId());

        // Tapping opens MainActivity; delivering it as a new intent records what to open.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        app.controller.newIntent(tap);
        assertEquals(Map.of("device", "tablet", "request", REQUEST), app.call("player/family", "takeOpen"));
        // takeOpen hands the opened request over once, then returns null.
        assertNull(app.call("player/family", "takeOpen"));

        // Forgetting the device cancels its notification and drops its route, so the next push
        // below is ignored.
        app.call("player/family", "forget", "device", "tablet");
        assertEquals(0, notifications.size());
        push("type", "request", "route", ROUTE, "request", "1f".repeat(32));
        assertEquals(0, notifications.size());
    }

    @Test public void pushesAreIgnoredWhileDisabledForExpiredOrUnknownRoutesAndMalformedIds() {
        // The route is stored, but pushes are ignored while the feature is disabled.
        route(ROUTE, "tablet", System.currentTimeMillis() + 60000);
        push("type", "request", "route", ROUTE, "request", REQUEST);
        assertEquals(0, notifications.size());

        enable();
        String expired = "cd".repeat(32);
        // A route whose expiry is one millisecond in the past is treated as gone.
        route(expired, "phone", System.currentTimeMillis() - 1);
        push("type", "request", "route", expired, "request", REQUEST);
        // A route that was never registered posts nothing.
        push("type", "request", "route", "ef".repeat(32), "request", REQUEST);
        // An uppercase request id fails the lowercase-hex rule and is ignored.
        push("type", "request", "route", ROUTE, "request", REQUEST.toUpperCase());
        assertEquals(0, notifications.size());
    }

    @Test public void aRouteIsSixtyFourLowerHexForADeviceOfOneToEightyCharactersAndReplacesItsOlderRoute() {
        long later = System.currentTimeMillis() + 60000;
        // Uppercase hex is rejected.
        assertEquals(false, route(ROUTE.toUpperCase(), "tablet", later));
        // A 63-character route is rejected.
        assertEquals(false, route(ROUTE.substring(1), "tablet", later));
        // An empty device name is rejected.
        assertEquals(false, route(ROUTE, "", later));
        // 81 characters is one over the device-name limit.
        assertEquals(false, route(ROUTE, "d".repeat(81), later));
        assertEquals(true, route(ROUTE, "d".repeat(80), later));
        // A new route for the same device replaces the old one, whose key is removed.
        assertEquals(true, route("cd".repeat(32), "d".repeat(80), later));
        assertNull(FamilyRemoteService.prefs(context).getString("route:" + ROUTE, null));
    }

    @Test public void anEnrolmentProofIsGivenForItsEnrolmentWithinFiveMinutes() {
        enable();
        String enrolment = "12".repeat(32), proof = "34".repeat(32);
        // An enrolment push stores the proof for that enrolment.
        push("type", "enrol", "enrolment", enrolment, "proof", proof);
        assertEquals(proof, app.call("player/family", "proof", "enrolment", enrolment));
        // A different enrolment gets no proof.
        assertNull(app.call("player/family", "proof", "enrolment", "56".repeat(32)));

        // Backdating the stored time by 300000 ms (five minutes) makes the proof expire.
        FamilyRemoteService.prefs(context).edit().putLong("proofAt", System.currentTimeMillis() - 300000).commit();
        assertNull(app.call("player/family", "proof", "enrolment", enrolment));
    }
}
