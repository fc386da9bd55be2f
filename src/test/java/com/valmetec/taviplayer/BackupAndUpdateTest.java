/*
 * Tests saves kept in MediaStore Downloads, the document picker and the hand-off of update APKs to
 * the system installer. Save tests register a Downloads content provider, then check that
 * backupWrite, backupRead, backupReadChecked and backupDelete work by name. The picker test
 * completes a pending reply through an activity result. The install tests check the FileProvider
 * URI and read grant, the refusal of files outside the update directory, and the unknown-sources
 * settings screen.
 */
package com.valmetec.taviplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import mediastore.DownloadsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupAndUpdateTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final App app = new App();

    /**
     * Prepends the "name" pair to any extra key/value pairs and calls the given backup method.
     */
    private Object backup(String method, String name, Object... more) {
        Object[] args = new Object[more.length + 2];
        args[0] = "name";
        args[1] = name;
        System.arraycopy(more, 0, args, 2, more.length);
        return app.call("player/apps", method, args);
    }

    @Test public void savesGoThroughMediaStoreDownloadsAndAreReplacedReadAndDeleted() {
        // Registers the Downloads provider under the "media" authority, so MediaStore.Downloads
        // URIs resolve in the test.
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        // A save whose name merely begins like another's is a different save.
        assertEquals(true, backup("backupWrite", "settings-old.json", "data", new byte[] {7}));
        assertEquals(true, backup("backupWrite", "settings.json", "data", new byte[] {1, 2, 3}));
        assertEquals(true, backup("backupWrite", "favourites.json", "data", new byte[] {4, 5}));
        // Writing the same name again replaces the earlier bytes, as the read below shows.
        assertEquals(true, backup("backupWrite", "settings.json", "data", new byte[] {9}));
        assertArrayEquals(new byte[] {9}, (byte[]) backup("backupRead", "settings.json"));
        // The checked read wraps the bytes in a map under "data".
        assertArrayEquals(new byte[] {4, 5}, (byte[]) ((Map<?, ?>) backup("backupReadChecked", "favourites.json")).get("data"));
        // A copy that Android renamed on its own, "settings (1).json", is a matching save too.
        android.content.ContentValues copy = new android.content.ContentValues();
        copy.put(MediaStore.Downloads.DISPLAY_NAME, "settings (1).json");
        copy.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Tavi/");
        context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, copy);

        // The delete removes both "settings.json" and the renamed copy, since the read below finds
        // nothing.
        assertEquals(true, backup("backupDelete", "settings.json"));
        assertNull(backup("backupRead", "settings.json"));
        // A missing save is still "ok", with null data, unlike an unreadable one.
        Map<?, ?> missing = (Map<?, ?>) backup("backupReadChecked", "settings.json");
        assertEquals(true, missing.get("ok"));
        assertNull(missing.get("data"));
        assertArrayEquals(new byte[] {4, 5}, (byte[]) backup("backupRead", "favourites.json"));
        // "settings-old.json" survives the delete of "settings.json".
        assertArrayEquals(new byte[] {7}, (byte[]) backup("backupRead", "settings-old.json"));
        assertEquals(true, app.call("player/apps", "backupAllowed"));
    }

    @Test public void aSaveOverTwentyMegabytesReadsAsNullAndNotOk() {
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        // 20,000,001 bytes is one over 20,000,000; the write succeeds but reads refuse it.
        assertEquals(true, backup("backupWrite", "huge.bin", "data", new byte[20_000_001]));
        assertNull(backup("backupRead", "huge.bin"));
        // The map holds only "ok": false, with no "data" key, or Map.of equality would fail.
        assertEquals(Map.of("ok", false), backup("backupReadChecked", "huge.bin"));
    }

    @Test public void backupPickAnswersWithThePickedBytesOrNull() throws Exception {
        File picked = new File(context.getCacheDir(), "picked.json");
        Files.write(picked.toPath(), new byte[] {7, 7});
        // The reply stays pending until the picker activity returns a result.
        BinaryMessenger.Reply pick = app.dart.send("player/apps", "backupPick", null);
        Intent picker = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked file's URI is read back through the content resolver into the reply.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(new byte[] {7, 7}, (byte[]) pick.value);

        BinaryMessenger.Reply cancelled = app.dart.send("player/apps", "backupPick", null);
        shadowOf(app.activity).receiveResult(shadowOf(context).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(true, cancelled.answered);
        assertNull(cancelled.value);

        // Starting an activity that nothing resolves now throws, which the call reports as the
        // "nopicker" error.
        shadowOf(context).checkActivities(true);
        assertEquals("nopicker", app.dart.send("player/apps", "backupPick", null).errorCode);
    }

    @Test public void installApkHandsAnUpdateToTheInstallerThroughTheFileProvider() throws Exception {
        File updates = new File(context.getFilesDir(), "updates"), apk = new File(updates, "tavi-2.apk");
        updates.mkdirs();
        Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
        // With the unknown-sources grant given, the installer is started directly.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("started", app.call("player/apps", "installApk", "path", apk.getPath()));

        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The authority is the package name plus ".updates", mapping files/updates to the
        // "updates/" path.
        assertEquals("content://com.valmetec.taviplayer.updates/updates/tavi-2.apk", view.getData().toString());
        // The installer needs the read grant to open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the resolver shows the provider serves the file's bytes.
        try (InputStream in = context.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(new byte[] {0x50, 0x4b}, in.readAllBytes());
        }
    }

    @Test public void installApkRefusesFilesOutsideUpdatesAndAsksForTheUnknownSourcesGrant() throws Exception {
        File elsewhere = new File(context.getFilesDir(), "tavi-2.apk"), apk = new File(context.getCacheDir(), "updates/tavi-2.apk");
        apk.getParentFile().mkdirs();
        Files.write(elsewhere.toPath(), new byte[] {1});
        Files.write(apk.toPath(), new byte[] {1});
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // A file directly in files/, outside an updates directory, is refused with "error".
        assertEquals("error", app.call("player/apps", "installApk", "path", elsewhere.getPath()));
        // A path to a file that does not exist is also refused with "error".
        assertEquals("error", app.call("player/apps", "installApk", "path", apk.getPath() + ".missing"));

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        // With the grant withdrawn, the call answers "needs_permission" and opens the
        // unknown-sources screen for this package.
        assertEquals("needs_permission", app.call("player/apps", "installApk", "path", apk.getPath()));
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.valmetec.taviplayer", settings.getDataString());
    }
}
