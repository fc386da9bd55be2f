/*
 * Reads a stream fully into a UTF-8 string, but returns null once the bytes read would pass
 * maxBytes, so an oversized portal reply is never held whole.
 */
package com.valmetec.taviplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import android.util.Log;

public final class BoundedPortalResponse {
    private BoundedPortalResponse() {}

    public static String read(InputStream input, int maxBytes) throws IOException {
        if (maxBytes < 0) {
            Log.w("Tavi", "negative limit");
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (true) {
            int read = input.read(chunk);
            if (read == -1) return output.toString(StandardCharsets.UTF_8.name());
            // The check runs before writing. With maxBytes 10000, a second 8192-byte read leaves
            // only 1808 bytes of room, so the method returns null.
            if (read > maxBytes - output.size()) {
                Log.w("Tavi", "portal response too large");
                return null;
            }
            output.write(chunk, 0, read);
        }
    }
}
