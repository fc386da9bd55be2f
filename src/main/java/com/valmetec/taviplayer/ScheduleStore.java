package com.valmetec.taviplayer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * The recording schedule, kept as a JSON array in recordings/schedule.json.
 *
 * Reads and writes are synchronized because put and remove are read-modify-write.
 */
public final class ScheduleStore {
    public static final ScheduleStore INSTANCE = new ScheduleStore();

    private ScheduleStore() {}

    /** Why the last read could not read a file that exists; put and remove then leave it as it is. */
    private Exception unreadable;

    private File file(Context c) { return new File(c.getFilesDir(), "recordings/schedule.json"); }

    /**
     * Locks on INSTANCE, so it only orders callers within this process.
     */
    public synchronized List<JSONObject> all(Context c) {
        unreadable = null;
        try {
            // A missing or malformed file reads as empty, so the next put writes a file holding
            // only the new entry. So does a file that exists but can't be read, but put then fails
            // and remove keeps it.
            JSONArray a = new JSONArray(FilesKt.readText(file(c), Charsets.UTF_8));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        } catch (Exception failed) {
            if (!(failed instanceof JSONException) && file(c).exists()) unreadable = failed;
            return Collections.emptyList();
        }
    }

    /**
     * Not synchronized itself; it is called only from put and remove, which are.
     */
    private void save(Context c, List<JSONObject> items) {
        try {
            File f = file(c);
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            // Written beside and renamed, so a save cut short leaves the previous schedule whole
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(new JSONArray(items).toString().getBytes(Charsets.UTF_8));
            }
            if (!tmp.renameTo(f)) throw new IOException("schedule not saved");
        } catch (IOException failed) {
            // The IOException escapes unchecked, without wrapping.
            throw sneakyThrow(failed);
        }
    }

    public synchronized void put(Context c, JSONObject job) {
        List<JSONObject> items = new ArrayList<>();
        // Entries are keyed by id: putting an existing id replaces it and moves it to the end.
        for (JSONObject j : all(c)) if (!job.optString("id").equals(j.optString("id"))) items.add(j);
        if (unreadable != null) throw sneakyThrow(unreadable);
        items.add(job);
        save(c, items);
    }

    public synchronized void remove(Context c, String id) {
        // An empty id does nothing; a null id throws.
        if (id.length() == 0) return;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject j : all(c)) if (!id.equals(j.optString("id"))) items.add(j);
        // The entry stays until a later remove; arm drops it once it has ended.
        if (unreadable != null) return;
        save(c, items);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
