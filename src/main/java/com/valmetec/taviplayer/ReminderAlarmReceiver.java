package com.valmetec.taviplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires when a programme reminder is due: shows its notification and then
 * forgets the reminder.
 */
public final class ReminderAlarmReceiver extends BroadcastReceiver {
    /**
     * The reminder is removed from the store once its notification is posted.
     */
    @Override public void onReceive(Context context, Intent intent) {
        ReminderScheduler.INSTANCE.show(context, intent);
    }
}
