// Stand-in for Firebase Cloud Messaging's RemoteMessage (served only as AARs that need a
// FirebaseApp and Google's push server): one push as Android delivers it, its fields in a Bundle.
package com.google.firebase.messaging;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.ArrayMap;

import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The message's string fields, collected once, leaving out the Firebase-internal keys. */
    public Map<String, String> getData() {
        if (data == null) {
            BaseBundle extras = bundle;
            ArrayMap<String, String> fields = new ArrayMap<>(0);
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                        && !key.equals("message_type") && !key.equals("collapse_key")) {
                    fields.put(key, (String) value);
                }
            }
            data = fields;
        }
        return data;
    }
}
