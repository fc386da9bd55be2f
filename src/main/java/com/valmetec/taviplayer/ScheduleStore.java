package com.valmetec.taviplayer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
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


    private File file(Context c) { return new File(c.getFilesDir(), "recordings/schedule.json"); }

    /**
     * Locks on INSTANCE, so it only orders callers within this process.
     */
    public synchronized List<JSONObject> all(Context c) {
        try {
            // A missing or malformed file reads as empty, so the next put writes a file holding
            // only the new entry.
            JSONArray a = new JSONArray(FilesKt.readText(file(c), Charsets.UTF_8));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        } catch (Exception ignored) {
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
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new JSONArray(items).toString().getBytes(Charsets.UTF_8));
            }
        } catch (IOException failed) {
            // The IOException escapes unchecked, without wrapping.
            throw sneakyThrow(failed);
        }
    }

    public synchronized void put(Context c, JSONObject r) {
        List<JSONObject> items = new ArrayList<>();
        // Entries are keyed by id: putting an existing id replaces it and moves it to the end.
        for (JSONObject j : all(c)) if (!r.optString("id").equals(j.optString("id"))) items.add(j);
        items.add(r);
        save(c, items);
    }

    public synchronized void remove(Context c, String id) {
        // An empty id does nothing; a null id throws.
        if (id.length() == 0) return;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject j : all(c)) if (!id.equals(j.optString("id"))) items.add(j);
        save(c, items);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
