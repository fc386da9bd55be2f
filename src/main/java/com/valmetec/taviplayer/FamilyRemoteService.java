/*
 * Turns Firebase push messages into family-request notifications that open MainActivity, and
 * ignores every message while "enabled" is unset. An "enrol" message stores a proof id and proof.
 * A "request" message is matched to a device through its route in the shared preferences, then
 * checked against that route's expiry and its last request before it is shown. The outer static
 * methods forward to Companion, which owns the preference file and the notifications for each
 * device.
 */
package com.valmetec.taviplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

public final class FamilyRemoteService extends FirebaseMessagingService {
    public static final Companion Companion = new Companion();
    private static final String CHANNEL = "family_requests";
    /**
     * The match needs exactly 64 lowercase hex characters, so uppercase hex is rejected.
     */
    private static final Pattern hex = Pattern.compile("^[a-f0-9]{64}$");

    public static SharedPreferences prefs(Context context) { return Companion.prefs(context); }
    public static void notify(Context context, String device, String request) { Companion.notify(context, device, request); }
    public static void cancel(Context context, String device) { Companion.cancel(context, device); }
    public static void stop(Context context) { Companion.stop(context); }

    @Override public void onMessageReceived(RemoteMessage message) {
        SharedPreferences prefs = Companion.prefs(this);
        if (!prefs.getBoolean("enabled", false)) return;
        HashMap<String, String> data = new HashMap<>(message.getData());
        if (Objects.equals(data.get("type"), "enrol")) {
            String id = data.get("enrolment"), proof = data.get("proof");
            // Both values must match the hex pattern; otherwise the enrolment push is dropped.
            // "proofAt" records when it arrived.
            if (id != null && proof != null && hex.matcher(id).matches() && hex.matcher(proof).matches()) {
                prefs.edit().putString("proofId", id).putString("proof", proof).putLong("proofAt", System.currentTimeMillis()).apply();
            }
            return;
        }
        // Any other message type, or a route or request that is missing or not in hex form, is
        // dropped silently.
        String route = data.get("route"), request = data.get("request");
        if (route == null || request == null || !"request".equals(data.get("type")) || !hex.matcher(route).matches() ||
            !hex.matcher(request).matches()) return;
        // A route with no stored expiry reads as 0, so it counts as expired.
        String device = prefs.getString("route:" + route, null);
        if (device == null || prefs.getLong("expires:" + route, 0) <= System.currentTimeMillis() ||
            request.equals(prefs.getString("last:" + route, null))) return;
        // Keeping the last request for each route drops a repeated delivery of the same request,
        // while a different request on that route replaces it.
        prefs.edit().putString("last:" + route, request).apply();
        Companion.notify(this, device, request);
    }

    /**
     * Only a flag is set here; the new token itself is not stored.
     */
    @Override public void onNewToken(String token) { Companion.prefs(this).edit().putBoolean("tokenChanged", true).apply(); }

    public static final class Companion {
        private Companion() {}

        public final void notify(Context context, String device, String request) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling this again with an existing channel id leaves that channel in place
                // rather than adding another.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Family requests", NotificationManager.IMPORTANCE_HIGH));
            }
            // Intent.filterEquals ignores extras, so putting the device into the action, together
            // with device.hashCode() as the request code, gives each device its own PendingIntent.
            // FLAG_UPDATE_CURRENT then refreshes that device's request extra.
            Intent activity = new Intent(context, MainActivity.class).setAction("tavi.family." + device)
                    .putExtra("familyDevice", device).putExtra("familyRequest", request).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent open = PendingIntent.getActivity(context, device.hashCode(), activity,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = builder(context).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Tavi parent request")
                    .setContentText("Tap to view the child and device. Connect to your home Wi-Fi.").setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(open).build();
            // The tag "family:"+device with the fixed id 47301 allows one notification per device,
            // and a newer request replaces the older one. cancel uses the same pair. A
            // SecurityException, such as one from missing notification permission, drops the alert
            // instead of ending the handler.
            try { manager.notify("family:" + device, 47301, notification); } catch (SecurityException ignored) {}
        }

        public final void cancel(Context context, String device) {
            context.getSystemService(NotificationManager.class).cancel("family:" + device, 47301);
        }

        private final Notification.Builder builder(Context context) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        }

        public final SharedPreferences prefs(Context context) { return context.getSharedPreferences("tavi_family_push", MODE_PRIVATE); }

        public final void stop(Context context) {
            SharedPreferences prefs = prefs(context);
            // Each "route:" value names a device, and its notification is cancelled before clear()
            // erases every key, including the route mappings read here.
            for (String key : new ArrayList<>(prefs.getAll().keySet())) {
                if (key.startsWith("route:")) { String device = prefs.getString(key, null); if (device != null) cancel(context, device); }
            }
            prefs.edit().clear().apply();
        }
    }
}
