/*
 * Handles boot, package replacement and exact-alarm permission changes. Reminders are re-armed
 * first, then each stored recording job, and the reason is logged in the recordings directory.
 */
package com.valmetec.taviplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * After a reboot, an app update or an exact-alarm grant, re-arms the programme
 * reminders and all scheduled recordings.
 */
public final class RecordBootReceiver extends BroadcastReceiver {
    /** Sent when the exact-alarm permission is granted or revoked. */
    @Deprecated
    public static final String EXACT_ALLOWED = "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    @Override public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        boolean boot = "android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action);
        boolean grant = EXACT_ALLOWED.equals(action);
        if (!boot && !grant) return;
        // This runs before the empty-schedule return, so reminders are re-armed even when there
        // are no recordings.
        ReminderScheduler.INSTANCE.rearm(c);
        List<JSONObject> items = ScheduleStore.INSTANCE.all(c);
        if (items.isEmpty()) return;
        File dir = new File(c.getFilesDir(), "recordings");
        dir.mkdirs();
        // MY_PACKAGE_REPLACED is the only boot action left at this point, so it is logged as
        // "update". With three jobs after a reboot, the log reads "restart: setting up 3
        // recording(s) again".
        String why = "android.intent.action.BOOT_COMPLETED".equals(action) ? "restart" : grant ? "alarms allowed" : "update";
        RecordService.Companion.log(dir, why + ": setting up " + items.size() + " recording(s) again");
        for (JSONObject j : items) RecordService.Companion.arm(c, j);
    }
}
