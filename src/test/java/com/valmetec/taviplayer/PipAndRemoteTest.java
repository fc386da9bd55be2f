/*
 * Tests the picture-in-picture channel and the remote-control handling on the
 * "player/youtube_remote" channel. Calls that MainActivity sends to Dart are read back per channel
 * and compared by value. Key events go through dispatchKeyEvent, and taps on a WebView in the
 * window are caught by a touch listener. Looper time is advanced by hand so that delayed work
 * runs.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipAndRemoteTest {
    private final App app = new App();

    /** Each call that reached Dart on channel, as its method and its arguments (compared by value). */
    private List<List<Object>> toDart(String channel) {
        List<List<Object>> calls = new ArrayList<>();
        // Arrays.asList is used because List.of rejects the null arguments some calls carry.
        for (MethodCall call : app.dart.sentTo(channel)) calls.add(Arrays.asList(call.method, call.arguments));
        return calls;
    }

    @Test public void pictureInPictureReportsItsWindowAndItsPlayPauseActionTogglesDart() {
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, app.call("player/pip", "supported"));
        // A 16:9 video that is playing makes the activity ready to enter picture-in-picture.
        app.call("player/pip", "ready", "on", true, "playing", true, "w", 16, "h", 9);
        assertEquals(true, app.call("player/pip", "enter"));

        // Entering reports on=true with closed=false.
        app.activity.onPictureInPictureModeChanged(true, new Configuration());
        // The play/pause action broadcast is sent to this package only; its receiver sends
        // "toggle" with no arguments.
        app.activity.sendBroadcast(new Intent("com.valmetec.taviplayer.PIP_PLAY_PAUSE").setPackage(app.activity.getPackageName()));
        // Runs the queued broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving picture-in-picture while stopped reports closed=true, meaning the window was
        // closed.
        app.controller.pause().stop();
        app.activity.onPictureInPictureModeChanged(false, new Configuration());

        assertEquals(List.of(List.of("changed", Map.of("on", true, "closed", false)), Arrays.asList("toggle", null),
                List.of("changed", Map.of("on", false, "closed", true))), toDart("player/pip"));
    }

    @Test public void thePipRatioIsClampedTo239To100EitherWay() throws Exception {
        Field aspect = MainActivity.class.getDeclaredField("pipAspect");
        aspect.setAccessible(true);
        // 32/9 ≈ 3.56 is above 2.39 and clamps to 239/100. 9/32 clamps to 100/239. 21/9 ≈ 2.33
        // fits as given. A zero width falls back to 16/9.
        int[][] sizes = {{32, 9}, {9, 32}, {21, 9}, {0, 9}};
        Rational[] expected = {new Rational(239, 100), new Rational(100, 239), new Rational(21, 9), new Rational(16, 9)};
        for (int i = 0; i < sizes.length; i++) {
            app.call("player/pip", "ready", "w", sizes[i][0], "h", sizes[i][1]);
            assertEquals(expected[i], aspect.get(app.activity));
        }
    }

    /**
     * Builds an event with zero down and event times; repeat is the repeat count.
     */
    private boolean key(int code, int action, int repeat) {
        return app.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test public void anActiveRemoteSendsKeysToDartAndBackReachesTheSystemUnlessExpanded() {
        // Inactive, the remote leaves keys to the system.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0));
        app.call("player/youtube_remote", "setActive", "active", true, "expanded", false);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0));
        // The repeat is consumed but not sent again; only one "up" reaches Dart.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 1));
        // Key-up is consumed without being sent.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP, 0));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
        // Volume repeats are sent, so "volumeup" appears twice.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 1));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN, 0));
        // Back while not expanded is not sent to Dart.
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0);
        app.call("player/youtube_remote", "setActive", "active", true, "expanded", true);
        // Expanded, back is consumed and sent as "back".
        assertTrue(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0));
        assertEquals(List.of(List.of("key", "up"), List.of("key", "volumeup"), List.of("key", "volumeup"),
                List.of("key", "playpause"), List.of("key", "back")), toDart("player/youtube_remote"));
    }

    @Test public void captionChoiceAndStartVideoTapTheWebViewInTheWindow() {
        // The listener logs each touch as "action@x,y" so tap positions can be compared.
        WebView web = new WebView(app.activity);
        List<String> taps = new ArrayList<>();
        web.setOnTouchListener((view, event) -> taps.add(event.getActionMasked() + "@" + event.getX() + "," + event.getY()));
        app.activity.addContentView(web, new ViewGroup.LayoutParams(1000, 500));
        // Robolectric's WebView takes no layout pass: it is sized by hand, as the web view plugin lays it out.
        web.setRight(1000);
        web.setBottom(500);

        // While the remote is not active and expanded, captionChoice does nothing and answers
        // false.
        assertEquals(false, app.call("player/youtube_remote", "captionChoice", "enabled", true));
        assertEquals(true, app.call("player/youtube_remote", "startVideo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One tap lands at x 500 (half of 1000) and y 240, after a delay of up to 100 ms.
        assertEquals(List.of(MotionEvent.ACTION_DOWN + "@500.0,240.0", MotionEvent.ACTION_UP + "@500.0,240.0"), taps);

        taps.clear();
        // Active and expanded, captionChoice runs its taps.
        app.call("player/youtube_remote", "setActive", "active", true, "expanded", true);
        assertEquals(true, app.call("player/youtube_remote", "captionChoice", "enabled", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Eight touch events over up to three seconds; the first goes down at 925, 34.5 and the
        // seventh at 370, 309.
        assertEquals(8, taps.size());
        assertEquals(MotionEvent.ACTION_DOWN + "@925.0,34.5", taps.get(0));
        assertEquals(MotionEvent.ACTION_DOWN + "@370.0,309.0", taps.get(6));
    }
}
