/*
 * Keeps programme reminders as a JSON array under one preference key and drives AlarmManager from
 * it. schedule stores an entry and arms it, and rearm prunes started programmes and re-arms the
 * rest. The alarm reaches show, which posts the notification and then calls cancel to remove the
 * entry. Alarms and notifications are keyed by the id's hashCode.
 */
package com.valmetec.taviplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Programme reminders: a notification before a programme starts, kept in this
 * app's own preferences and armed with {@code AlarmManager}.
 */
public final class ReminderScheduler {
    private static final String STORE = "tavi_programme_reminders";
    private static final String KEY = "items";
    private static final String CHANNEL = "programme_reminders";
    public static final ReminderScheduler INSTANCE = new ReminderScheduler();

    private ReminderScheduler() {}

    /** Stores and arms a reminder; false for a blank id or title, a start in the past, or a refused alarm. */
    public final boolean schedule(Context context, String id, String channelKey,
        String title, long startMs, long notifyMs) {
        try {
            // Only the start time is checked here; a notify time already in the past is moved
            // forward later by arm.
            if (StringsKt.isBlank(id) || StringsKt.isBlank(title) || startMs <= System.currentTimeMillis()) return false;
            JSONObject reminder = new JSONObject().put("id", id).put("channelKey", channelKey)
                    .put("title", title).put("startMs", startMs).put("notifyMs", notifyMs);
            // The entry is saved before arming, so if the alarm is refused the entry stays stored
            // and rearm tries again.
            put(context, reminder);
            return arm(context, reminder);
        } catch (JSONException failed) {
            // sneakyThrow rethrows the checked JSONException as it is, without declaring it.
            throw sneakyThrow(failed);
        }
    }

    /** Drops the reminder and its pending alarm; false only for a blank id. */
    public final boolean cancel(Context context, String id) {
        if (StringsKt.isBlank(id)) return false;
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject j : all(context)) if (!id.equals(j.optString("id"))) kept.add(j);
        save(context, kept);
        // FLAG_NO_CREATE looks up an existing PendingIntent without creating one. Extras don't
        // count in the match, so this bare intent finds the one arm built under the same request
        // code.
        PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(),
                new Intent(context, ReminderAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
        return true;
    }

    /** Drops reminders whose programme has started and arms the rest again. */
    public final void rearm(Context context) {
        long now = System.currentTimeMillis();
        List<JSONObject> live = new ArrayList<>();
        // A missing startMs reads as 0, so such entries are dropped too.
        for (JSONObject j : all(context)) if (j.optLong("startMs") > now) live.add(j);
        save(context, live);
        for (JSONObject j : live) arm(context, j);
    }

    /** Fired from the alarm: announces the programme, then forgets it. */
    public final void show(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        if (title == null) title = "Programme";
        // Minutes are truncated, so a start 90 seconds away shows 1. A missing startMs defaults to
        // about now, which gives 0 and "Starting now".
        long startsIn = (intent.getLongExtra("startMs", System.currentTimeMillis()) - System.currentTimeMillis()) / 60000;
        if (startsIn < 0) startsIn = 0;
        // Reopen the app on this channel.
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) launch = new Intent(context, MainActivity.class);
        launch.putExtra("reminderChannelKey", intent.getStringExtra("channelKey"));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String id = intent.getStringExtra("id");
        // The id's hash as request code keeps each reminder's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT writes this channel key into it.
        PendingIntent open = PendingIntent.getActivity(context, id != null ? id.hashCode() : 0,
                launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Programme reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        b.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(startsIn > 0 ? "Starts in " + startsIn + " minutes" : "Starting now")
                .setContentIntent(open).setAutoCancel(true)
                .addAction(0, "Watch", open);
        manager.notify(id != null ? id.hashCode() : 0, b.build());
        // Removing the entry after posting stops a later rearm from firing it again. A null id
        // passes "", which cancel rejects without touching the store.
        cancel(context, id != null ? id : "");
    }

    private boolean arm(Context context, JSONObject j) {
        long at = j.optLong("notifyMs");
        long soonest = System.currentTimeMillis() + 1000;
        // A past or missing notify time is moved to one second from now, so the alarm still goes
        // off.
        if (at < soonest) at = soonest;
        Intent intent = new Intent(context, ReminderAlarmReceiver.class)
                .putExtra("id", j.optString("id"))
                .putExtra("channelKey", j.optString("channelKey"))
                .putExtra("title", j.optString("title"))
                .putExtra("startMs", j.optLong("startMs"));
        // Re-arming the same id reuses this request code and component, so the pending alarm is
        // updated with the new extras rather than duplicated.
        PendingIntent pending = PendingIntent.getBroadcast(context, j.optString("id").hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // Without exact-alarm access the reminder still fires, only less precisely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
            return true;
        } catch (SecurityException missingPermission) {
            return false;
        }
    }

    /**
     * A missing key reads as "[]". Any parse failure yields an empty list, so the next put or
     * cancel rewrites the store from that empty list.
     */
    private List<JSONObject> all(Context context) {
        try {
            JSONArray a = new JSONArray(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                    .getString(KEY, "[]"));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        } catch (Exception unreadable) {
            return Collections.emptyList();
        }
    }

    private void save(Context context, List<JSONObject> items) {
        // apply updates the in-memory preferences at once, so the next call to all already sees
        // this list.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(KEY, new JSONArray(items).toString()).apply();
    }

    /** Keyed by id, so scheduling twice replaces the entry rather than doubling up. */
    private void put(Context context, JSONObject reminder) {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject j : all(context)) {
            if (!reminder.optString("id").equals(j.optString("id"))) kept.add(j);
        }
        // The new entry is appended, so the list's order follows the most recent scheduling.
        kept.add(reminder);
        save(context, kept);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the unchecked type parameter lets a checked exception escape without a
        // throws clause, and the RuntimeException return type lets callers write "throw".
        throw (T) thrown;
    }
}
