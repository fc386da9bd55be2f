/*
 * Vets a playback URL before use. The URL must parse, use http or https and name a host. A host on
 * the local network passes only when it equals the portal's host. The method returns the URI's
 * string form, or logs a warning and returns null.
 */
package com.valmetec.taviplayer;

import java.net.URI;
import java.util.Locale;

import android.util.Log;

public final class PlaybackUrlPolicy {
    private PlaybackUrlPolicy() {}

    public static String requireSafe(String url, String portalUrl) {
        URI target, portal;
        try {
            target = URI.create(url);
            portal = URI.create(portalUrl);
        } catch (RuntimeException failed) {
            Log.w("Tavi", "unsafe playback URL");
            return null;
        }
        // lower maps a missing scheme or host to "", so a relative URL fails the empty-host test.
        // Folding case lets "HTTPS" pass and makes the portal-host comparison ignore case.
        String scheme = lower(target.getScheme()), host = lower(target.getHost()), portalHost = lower(portal.getHost());
        if (!("http".equals(scheme) || "https".equals(scheme)) || host.isEmpty() ||
                (isLocal(host) && !host.equals(portalHost))) {
            Log.w("Tavi", "unsafe playback URL");
            return null;
        }
        return target.toString();
    }

    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }

    private static boolean isLocal(String host) {
        // URI.getHost() keeps the brackets around an IPv6 literal.
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home")) return true;
        // A single-label name only resolves on the local network.
        if (!host.contains(".") && !host.contains(":")) return true;
        String[] ipv4 = host.split("\\.");
        if (ipv4.length == 4) {
            try {
                int first = Integer.parseInt(ipv4[0]), second = Integer.parseInt(ipv4[1]);
                for (String part : ipv4) { int value = Integer.parseInt(part); if (value < 0 || value > 255) return false; }
                return first == 0 || first == 10 || first == 127 || (first == 100 && second >= 64 && second <= 127) ||
                        (first == 169 && second == 254) || (first == 172 && second >= 16 && second <= 31) ||
                        (first == 192 && second == 168) || first >= 224;
            } catch (NumberFormatException failed) { return false; }
        }
        // Only an IPv6 literal (it holds a colon): unspecified, loopback, unique-local, link-local,
        // and IPv4-mapped loopback and link-local addresses.
        return host.contains(":") && (host.equals("::") || host.equals("::1") || host.startsWith("fc") || host.startsWith("fd") ||
                host.matches("^fe[89ab].*") || host.startsWith("::ffff:127.") || host.startsWith("::ffff:169.254."));
    }
}
