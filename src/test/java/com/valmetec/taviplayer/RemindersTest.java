/*
 * Tests programme reminders through App.call on "player/reminders". schedule stores each item as
 * JSON in the "tavi_programme_reminders" preferences under "items" and arms an alarm at notifyMs.
 * Firing that alarm, by sending its PendingIntent and idling the main looper, posts a notification
 * with a Watch action and removes the item from the stored list. Further tests cover the text
 * ReminderAlarmReceiver shows for a start less than a minute away, the refusals and alarm clamp in
 * schedule, and what a boot broadcast does with stored items.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final App app = new App();

    /**
     * The channelKey "bbc-" + id comes back later as an extra on the Watch action's intent.
     */
    private Object schedule(String id, String title, long startMs, long notifyMs) {
        return app.call("player/reminders", "schedule", "id", id, "title", title, "channelKey", "bbc-" + id,
                "startMs", startMs, "notifyMs", notifyMs);
    }

    /**
     * "[]" is the fallback when nothing has been stored under "items".
     */
    private String stored() {
        return context.getSharedPreferences("tavi_programme_reminders", 0).getString("items", "[]");
    }

    @Test public void aFiredReminderPostsItsNotificationAndIsForgotten() throws Exception {
        long now = System.currentTimeMillis();
        // The news reminder notifies 90 s from now for a start 150 s away; the film reminder is
        // hours later and must stay stored after the alarm fires.
        assertEquals(true, schedule("news", "News at Ten", now + 150000, now + 90000));
        assertEquals(true, schedule("film", "Late Film", now + 7200000, now + 7000000));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Notifications are posted under the hash code of the reminder's id.
        Notification shown = notifications.getNotification("news".hashCode());
        assertEquals("programme_reminders", shown.getChannelId());
        assertEquals("News at Ten", shown.extras.getString(Notification.EXTRA_TITLE));
        // The alarm is fired straight away, about 150 s before the start, and that is shown as 2
        // minutes, not 3, so whole minutes are counted down.
        assertEquals("Starts in 2 minutes", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals("Watch", shown.actions[0].title.toString());
        // The Watch action's PendingIntent opens MainActivity and carries the reminder's channel
        // key.
        Intent watch = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals("bbc-news", watch.getStringExtra("reminderChannelKey"));
        assertEquals(MainActivity.class.getName(), watch.getComponent().getClassName());
        assertFalse(stored().contains("\"news\""));
        assertTrue(stored().contains("\"film\""));
    }

    @Test public void aReminderUnderAMinuteAheadSaysStartingNow() {
        // Calling the receiver directly with a start 59,000 ms ahead, under one minute, must give
        // "Starting now" instead of a minute count.
        new ReminderAlarmReceiver().onReceive(context, new Intent().putExtra("id", "soon").putExtra("title", "Soon")
                .putExtra("startMs", System.currentTimeMillis() + 59000));
        assertEquals("Starting now", notifications.getNotification("soon".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void scheduleRefusesBlankOrPastAndClampsTheAlarmToASecondAhead() {
        long now = System.currentTimeMillis();
        // A blank id, an empty title and a start before now are each refused, and none of them
        // arms an alarm.
        assertEquals(false, schedule(" ", "Title", now + 60000, now));
        assertEquals(false, schedule("id", "", now + 60000, now));
        assertEquals(false, schedule("id", "Title", now - 1, now));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // notifyMs 0 lies in the past, so the alarm is moved to at least one second from now
        // instead of being refused.
        assertEquals(true, schedule("late", "Late", now + 60000, 0));
        assertTrue(alarms.getScheduledAlarms().get(0).getTriggerAtMs() >= now + 1000);
        // cancel removes both the alarm and the stored item, which leaves the list as "[]".
        assertEquals(true, app.call("player/reminders", "cancel", "id", "late"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", stored());
    }

    @Test public void bootDropsStartedRemindersAndArmsTheRest() {
        long now = System.currentTimeMillis();
        // "gone" started a second ago and has no notifyMs; "next" starts in ten minutes and
        // notifies in five.
        context.getSharedPreferences("tavi_programme_reminders", 0).edit().putString("items",
                "[{\"id\":\"gone\",\"title\":\"Gone\",\"startMs\":" + (now - 1000) + "},"
                        + "{\"id\":\"next\",\"title\":\"Next\",\"startMs\":" + (now + 600000) + ",\"notifyMs\":" + (now + 300000) + "}]").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(stored().contains("gone"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The boot broadcast drops the started reminder and arms the other at its notifyMs, now +
        // 300,000.
        assertEquals(now + 300000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }
}
