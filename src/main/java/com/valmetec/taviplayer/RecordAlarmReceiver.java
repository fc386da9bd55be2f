/*
 * When a recording alarm fires, ensures the recordings directory exists, logs the alarm there, and
 * hands the alarm intent to RecordService to start.
 */
package com.valmetec.taviplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public final class RecordAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        File dir = new File(context.getFilesDir(), "recordings");
        dir.mkdirs();
        RecordService.Companion.log(dir, "alarm fired");
        RecordService.Companion.start(context, intent);
    }
}
