import android.content.Context;
import android.content.Intent;

import com.valmetec.taviplayer.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, from its launcher entry in the manifest, and plays the Dart UI
 * through the Flutter stand-in: a few of the UI's calls, each reply printed.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        ask(dart, "player/apps", "deviceInfo");
        ask(dart, "player/family", "enabled");
        ask(dart, "player/record", "volumes");
    }

    private static void ask(BinaryMessenger dart, String channel, String method) {
        BinaryMessenger.Reply reply = dart.send(channel, method, null);
        String answer = reply.notImplemented ? "not implemented"
                : reply.errorCode != null ? "error " + reply.errorCode : String.valueOf(reply.value);
        System.out.println(channel + " " + method + " -> " + answer);
    }
}
