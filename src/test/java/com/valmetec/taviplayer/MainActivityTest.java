/*
 * Checks that MainActivity launches from the manifest, reports its OS as "Android 15 (API 35)",
 * and answers an unknown method with not-implemented.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchesFromTheManifestAndAnswersItsChannels() {
        App app = new App();
        Map<?, ?> info = (Map<?, ?>) app.call("player/apps", "deviceInfo");
        assertEquals("Android 15 (API 35)", info.get("os"));
        assertTrue(app.dart.send("player/record", "noSuchMethod", null).notImplemented);
    }
}
