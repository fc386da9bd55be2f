/*
 * Hosts the Flutter interface and gives it native features through six method channels: key and
 * tap forwarding for an embedded web player, Firebase-backed family alerts stored in shared
 * preferences, recording and reminder scheduling, picture-in-picture, and an apps channel for
 * backups, launching other apps, voice input and device queries. Calls that need another screen or
 * a permission dialog park their MethodChannel.Result in a pending field, and onActivityResult or
 * onRequestPermissionsResult finishes it. A kids' lock holds the app in front through lock-task
 * mode or, below Android 10, by relaunching it from onStop. The overridden startActivityForResult
 * marks a leave as expected, and onResume resets that mark along with the grace period.
 * Picture-in-picture state moves between the pip channel, a private broadcast receiver for its
 * play/pause button and the lifecycle callbacks.
 */
package com.valmetec.taviplayer

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.Rational
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.regex.Pattern

import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine; dispatchKeyEvent sends key names through it, and while it is
     * null they are dropped without error.
     */
    private var youtubeRemoteChannel: MethodChannel? = null
    /**
     * Set only by the "setActive" call; while true, dispatchKeyEvent consumes the mapped remote
     * keys instead of passing them on.
     */
    private var youtubeRemoteActive = false
    /**
     * Can only be true while the remote is active; when false, a back press falls through to
     * normal handling and "captionChoice" refuses to tap.
     */
    private var youtubeRemoteExpanded = false
    /**
     * Carries the delayed caption taps and touch releases on the main thread; removing all its
     * messages cancels every tap still waiting.
     */
    private val youtubeUiHandler = Handler(Looper.getMainLooper())

    /**
     * Folder name under Downloads, shared by the legacy file path, the MediaStore relative path
     * and the picker's starting document.
     */
    private val backupFolder = "Tavi"

    // Set while in picture-in-picture, so onStop can report the window being closed
    private var pipReceiver: BroadcastReceiver? = null
    /**
     * Cleared in onResume when not in picture-in-picture and again once a close is reported, so
     * each close is reported only once.
     */
    private var pipWasOn = false

    /**
     * Updated from the system screen saver broadcasts; while dreaming is true, kidsComeBack does
     * nothing, so a screen saver starting is not treated as the child leaving.
     */
    private var dreamReceiver: BroadcastReceiver? = null
    private var dreaming = false

    /**
     * Brings lock-task mode in line with kidsLock by starting it when it is wanted but off and
     * stopping it when it is on but unwanted. Exceptions from the system are swallowed, so a
     * caller can learn the outcome only by reading lockTaskState afterwards, as the "kidsLock"
     * call does.
     */
    private fun applyKidsLock() {
        try {
            // Any mode other than NONE, pinned or locked, counts as on.
            val on = lockTaskState() != ActivityManager.LOCK_TASK_MODE_NONE
            if (kidsLock && !on) startLockTask()
            if (!kidsLock && on) stopLockTask()
        } catch (e: Exception) {}
    }

    /**
     * Holds only the kidsGraceEnded callback, so removing that callback clears every pending grace
     * timer.
     */
    private val kidsHandler = Handler(Looper.getMainLooper())
    /**
     * The grace period for a sanctioned leave. onResume restores 30 seconds; the apps channel sets
     * -1 (no pull-back) before opening a URL, an external player or another app, and five minutes
     * before an install.
     */
    private var leaveGraceMs = 30_000L
    /**
     * Runs when a grace period expires. The leave stops counting as expected, and if the activity
     * is still stopped (CREATED) kidsComeBack is called again, this time taking the relaunch path.
     * If the app came back first, onResume has already removed this callback.
     */
    private val kidsGraceEnded = Runnable {
        expectedLeave = false
        if (lifecycle.currentState == Lifecycle.State.CREATED) kidsComeBack()
    }

    // Brings the app back to the front when a child leaves it while the kids' lock is on
    private fun kidsComeBack() {
        // Does nothing while the lock is off, while finishing, during a configuration change
        // (which recreates the activity rather than leaving it), or while the screen saver runs.
        if (!kidsLock || isFinishing || isChangingConfigurations || dreaming) return
        if (expectedLeave) {
            // A sanctioned leave gets a grace period; a negative one means no return at all
            kidsHandler.removeCallbacks(kidsGraceEnded)
            // Example: after "launch" the grace is -1, so no timer is posted and the app stays in
            // the background until the child returns; after "installApk" a five-minute timer is
            // posted instead.
            if (leaveGraceMs >= 0) kidsHandler.postDelayed(kidsGraceEnded, leaveGraceMs)
            return
        }
        // From Android 10 on no relaunch is attempted here, so on those versions only lock-task
        // mode from applyKidsLock keeps the app in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Skipped when lock-task mode already holds the task or the activity is in
            // picture-in-picture.
            if (lockTaskState() == ActivityManager.LOCK_TASK_MODE_NONE && !isInPictureInPictureMode) {
                val pm = getSystemService(PowerManager::class.java)
                // Relaunches only while the screen is interactive, so turning the screen off does
                // not bring the app back; a missing PowerManager counts as interactive.
                if (pm == null || pm.isInteractive) try {
                    // super, so this relaunch isn't counted as an expected leave
                    super.startActivityForResult(
                        Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        -1, null)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * The result waiting for the speech recognizer; while it is set, another "voice" call answers
     * null at once.
     */
    private var pendingVoice: MethodChannel.Result? = null
    /**
     * The result waiting for the document picker; a new pick first answers the older one with
     * null.
     */
    private var pendingPick: MethodChannel.Result? = null
    /**
     * The callback waiting for the storage permission dialog; a new request first answers the
     * older one with false.
     */
    private var pendingPerm: ((Boolean) -> Unit)? = null
    /**
     * The "start" result waiting for notification permission request 4106. It is answered false
     * when replaced, when "stop" is called, or when the activity is destroyed.
     */
    private var pendingFamilyPermission: MethodChannel.Result? = null

    // Taps through the embedded player's caption menu at fixed positions
    private fun chooseYoutubeCaption(enabled: Boolean) {
        // Clearing the handler first cancels any earlier unfinished sequence, so two choices never
        // interleave their taps.
        youtubeUiHandler.removeCallbacksAndMessages(null)
        // Taps fire at 0, 900, 1800 and 2700 ms, each followed by its own release 55 ms later, so
        // the whole sequence takes about 2.76 seconds. Positions are fractions of the WebView's
        // width and height.
        youtubeUiTap(.925f, .069f)
        youtubeUiHandler.postDelayed({ youtubeUiTap(.925f, .069f) }, 900)
        youtubeUiHandler.postDelayed({ youtubeUiTap(.46f, .792f) }, 1800)
        youtubeUiHandler.postDelayed({
            // Only this last tap depends on enabled, choosing one of two points.
            youtubeUiTap(if (enabled) .44f else .37f, if (enabled) .796f else .618f)
        }, 2700)
    }

    /**
     * Simulates one finger tap on the first WebView in the window. x and y are fractions of its
     * size, so for a 1920 by 1080 view, (.5, .48) lands at pixel (960, 518.4). The down event is
     * dispatched at once and the up event 55 ms later on youtubeUiHandler. If the window has no
     * WebView, nothing happens.
     */
    private fun youtubeUiTap(x: Float, y: Float) {
        val root = window.decorView
        val web = youtubeWebView(root) ?: return
        val px = web.width * x
        val py = web.height * y
        val down = SystemClock.uptimeMillis()
        // The trailing 0 is the meta state, so no modifier keys are reported; recycle hands the
        // event back to the pool once dispatch has returned.
        val press = MotionEvent.obtain(
            down, down, MotionEvent.ACTION_DOWN, px, py, 0)
        web.dispatchTouchEvent(press)
        press.recycle()
        youtubeUiHandler.postDelayed({
            // Reuses the original down time, so the WebView sees one continuous press rather than
            // two separate gestures.
            val release = MotionEvent.obtain(
                down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, px, py, 0)
            web.dispatchTouchEvent(release)
            release.recycle()
        }, 55)
    }

    /**
     * Depth-first search over the view tree in child-index order; returns the first WebView
     * reached, or null when there is none.
     */
    private fun youtubeWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            val web = youtubeWebView(view.getChildAt(index))
            if (web != null) return web
        }
        return null
    }

    /**
     * Always set through pipRatio, so it stays inside the accepted range; 16:9 until Flutter
     * reports a size.
     */
    private var pipAspect = Rational(16, 9)
    /**
     * Decides which icon and label the single play/pause remote action shows; it starts as
     * playing, so the pause button comes first.
     */
    private var pipPlaying = true
    private var pipPlayLabel = "Play"
    private var pipPauseLabel = "Pause"
    /**
     * Set by "ready". On Android 12 and later it turns auto-enter on; below 12 it lets
     * onUserLeaveHint enter picture-in-picture.
     */
    private var pipReady = false
    private var pipChannel: MethodChannel? = null
    /**
     * Action of the private broadcast sent by the picture-in-picture play/pause button and turned
     * by pipReceiver into a "toggle" call to Flutter.
     */
    private val pipAction = "com.valmetec.taviplayer.PIP_PLAY_PAUSE"

    /**
     * Set by the "kidsLock" call and read by applyKidsLock, kidsComeBack and onResume.
     */
    private var kidsLock = false

    /**
     * Below Android 10, backups are plain files under Downloads and need the write permission;
     * from 10 on they go through MediaStore Downloads without it.
     */
    private val legacyStorage: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Always true from Android 10 on, since only legacy storage needs the runtime permission.
     */
    private fun hasStorage(): Boolean =
        !legacyStorage || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Calls then with whether storage can be used. If the permission is held, it answers true at
     * once; if not and ask is false, false at once. Otherwise it shows the dialog and leaves the
     * answer to onRequestPermissionsResult. Only one callback waits at a time: an older one is
     * answered false before being replaced.
     */
    private fun withStorage(ask: Boolean, then: (Boolean) -> Unit) {
        if (hasStorage()) { then(true); return }
        if (!ask) { then(false); return }
        pendingPerm?.invoke(false)
        pendingPerm = then
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
    }

    /**
     * Resolves to Downloads/Tavi/name on shared storage, with name joined exactly as given.
     */
    private fun legacyFile(name: String): File =
        File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), backupFolder), name)

    /**
     * While the remote is active, remote and media keys become names sent to Flutter on "key" and
     * are consumed. Back while not expanded is excluded and takes the normal path. Only the first
     * down of a press is forwarded, except for the volume keys, whose auto-repeats are forwarded
     * too. Unmapped keys always fall through to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (youtubeRemoteActive && !(event.keyCode == KeyEvent.KEYCODE_BACK && !youtubeRemoteExpanded)) {
            val key = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> "up"
                KeyEvent.KEYCODE_DPAD_DOWN -> "down"
                KeyEvent.KEYCODE_DPAD_LEFT -> "left"
                KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> "ok"
                KeyEvent.KEYCODE_BACK -> "back"
                KeyEvent.KEYCODE_MENU -> "options"
                KeyEvent.KEYCODE_VOLUME_UP -> "volumeup"
                KeyEvent.KEYCODE_VOLUME_DOWN -> "volumedown"
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MUTE -> "mute"
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE -> "playpause"
                KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "forward"
                else -> null
            }
            if (key != null) {
                // Example: holding volume up sends "volumeup" for every repeated down event, while
                // holding right on the D-pad sends "right" only once.
                if (event.action == KeyEvent.ACTION_DOWN && (event.repeatCount == 0 ||
                    key == "volumeup" || key == "volumedown")) {
                    youtubeRemoteChannel?.invokeMethod("key", key)
                }
                // Mapped keys are consumed even when not forwarded, so their up events and repeats
                // never reach the normal handling.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Registers six channels on the engine's messenger. Each handler answers its result once,
     * either directly or later from a callback, and unknown method names get notImplemented.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Kept in a field because dispatchKeyEvent sends keys back to Flutter through it.
        youtubeRemoteChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/youtube_remote"
        ).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "setActive") {
                    // Anything other than a true boolean, including a missing argument, counts as
                    // inactive.
                    val active = call.argument<Any>("active") == true
                    youtubeRemoteActive = active
                    youtubeRemoteExpanded = active && call.argument<Any>("expanded") == true
                    // Turning the remote off also cancels any caption taps or touch releases still
                    // waiting.
                    if (!active) youtubeUiHandler.removeCallbacksAndMessages(null)
                    result.success(null)
                } else if (call.method == "captionChoice") {
                    // Taps only while both active and expanded; otherwise it answers false so
                    // Flutter knows nothing was tapped.
                    if (youtubeRemoteExpanded && youtubeRemoteActive) {
                        chooseYoutubeCaption(call.argument<Any>("enabled") == true)
                        result.success(true)
                    } else result.success(false)
                } else if (call.method == "startVideo") {
                    // Taps near the centre of the WebView regardless of the active and expanded
                    // flags.
                    youtubeUiTap(.5f, .48f)
                    result.success(true)
                } else result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/family",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Below Android 13 there is no runtime notification permission, so this is
                    // always true there.
                    val notifications =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    if (!notifications) {
                        // An older "start" still waiting is answered false before this one takes
                        // its place.
                        pendingFamilyPermission?.success(false)
                        pendingFamilyPermission = result
                        // The answer arrives in onRequestPermissionsResult under code 4106, which
                        // enables alerts only if the permission was granted.
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            4106,
                        )
                    } else result.success(enableFamilyAlerts())
                }
                "stop" -> {
                    pendingFamilyPermission?.success(false)
                    pendingFamilyPermission = null
                    FamilyRemoteService.stop(this)
                    // Turns off Firebase automatic token creation, the reverse of what
                    // enableFamilyAlerts switches on.
                    FirebaseMessaging.getInstance().isAutoInitEnabled = false
                    result.success(null)
                }
                "enabled" -> result.success(
                    FamilyRemoteService.prefs(this).getBoolean("enabled", false))
                "token" -> {
                    try {
                        // Answers from the completion listener once the token task ends; a
                        // synchronous exception from Firebase answers the same "unavailable" error
                        // at once.
                        FirebaseMessaging.getInstance().token
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) result.success(task.result)
                                else result.error("unavailable", "Notifications unavailable", null)
                            }
                    } catch (e: Exception) {
                        result.error("unavailable", "Notifications unavailable", null)
                    }
                }
                "route" -> {
                    // A route is a 64-character hex id; any older route of the same device is dropped
                    val route = call.argument<String>("route").orEmpty()
                    val device = call.argument<String>("device").orEmpty()
                    val routeShape = Pattern.compile("^[a-f0-9]{64}$")
                    // The device id must be 1 to 80 characters long; any other shape answers false
                    // and stores nothing.
                    if (routeShape.matcher(route).matches() && device.isNotEmpty() && device.length < 81) {
                        // The preferences map "route:<id>" to a device, with "expires:<id>" and
                        // "last:<id>" keyed by the same id.
                        val routePrefs = FamilyRemoteService.prefs(this)
                        val edit = routePrefs.edit()
                        // Stale keys are collected before editing; their removals and the new
                        // route share one editor, so a single apply writes them together.
                        val staleRoutes = ArrayList<String>()
                        for (key in routePrefs.all.keys) {
                            if (key.startsWith("route:") && routePrefs.getString(key, null) == device) {
                                staleRoutes.add(key)
                            }
                        }
                        for (key in staleRoutes) {
                            val staleRoute = key.removePrefix("route:")
                            edit.remove(key).remove("expires:$staleRoute").remove("last:$staleRoute")
                        }
                        // A missing expiry is stored as 0.
                        val expires = call.argument<Number>("expires")?.toLong() ?: 0L
                        edit
                            .putString("route:$route", device)
                            .putLong("expires:$route", expires)
                            .apply()
                        result.success(true)
                    } else result.success(false)
                }
                "notify" -> {
                    // Missing arguments are passed on as empty strings.
                    FamilyRemoteService.notify(
                        this,
                        call.argument<String>("device").orEmpty(),
                        call.argument<String>("request").orEmpty(),
                    )
                    result.success(null)
                }
                "cancel" -> {
                    FamilyRemoteService.cancel(this, call.argument<String>("device").orEmpty())
                    result.success(null)
                }
                "proof" -> {
                    // Only a proof for the asked enrolment, and only while it is under five minutes old
                    val recorded = FamilyRemoteService.prefs(this)
                    // proofAt defaults to 0, so with no recorded time the age is huge and null is
                    // returned. A proof 299,999 ms old is still given; at 300,000 ms it is not. A
                    // missing proof string also answers null.
                    result.success(
                        if (recorded.getString("proofId", null) == call.argument<Any>("enrolment") &&
                            System.currentTimeMillis() - recorded.getLong("proofAt", 0L) < 300000
                        ) recorded.getString("proof", null) else null,
                    )
                }
                "forget" -> {
                    // Removes every route stored for this device in one editor and adds nothing.
                    // An empty device only matches routes stored with an empty device, which the
                    // "route" call never writes.
                    val device = call.argument<String>("device").orEmpty()
                    val forgetPrefs = FamilyRemoteService.prefs(this)
                    val forgetEdit = forgetPrefs.edit()
                    val forgottenRoutes = ArrayList<String>()
                    for (key in forgetPrefs.all.keys) {
                        if (key.startsWith("route:") && forgetPrefs.getString(key, null) == device) forgottenRoutes.add(key)
                    }
                    for (key in forgottenRoutes) {
                        val route = key.removePrefix("route:")
                        forgetEdit.remove(key).remove("expires:$route").remove("last:$route")
                    }
                    forgetEdit.apply()
                    // Then the service cancels whatever it holds for the device.
                    FamilyRemoteService.cancel(this, device)
                    result.success(null)
                }
                "takeOpen" -> {
                    // Read once: the extras are removed so a recreate doesn't open it again
                    val device = intent?.getStringExtra("familyDevice")
                    // Answers null when the launching intent has no family device; the request in
                    // the map may be null.
                    result.success(
                        device?.let {
                            mapOf(
                                "device" to it,
                                "request" to intent?.getStringExtra("familyRequest"),
                            )
                        },
                    )
                    // onNewIntent calls setIntent, so these extras belong to the latest intent
                    // that reached the activity.
                    intent?.removeExtra("familyDevice")
                    intent?.removeExtra("familyRequest")
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/record",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "schedule" -> {
                    val url = call.argument<String>("url")
                    // Dart integers arrive as Integer or Long depending on their size, so they are
                    // read as Number and widened to Long.
                    val atMs = call.argument<Number>("atMs")?.toLong()
                    val endMs = call.argument<Number>("endMs")?.toLong()
                    if (url != null && atMs != null && endMs != null) {
                        // The id defaults to "rec-<atMs>", so two unnamed recordings starting at
                        // the same millisecond share an id.
                        val item = JSONObject()
                            .put("id", call.argument<String>("id") ?: "rec-$atMs")
                            .put("url", url)
                            .put("title", call.argument<String>("title") ?: "Tavi")
                            .put("atMs", atMs)
                            .put("endMs", endMs)
                            .put("file", RecordService.safeName(call.argument<String>("file")))
                            .put("dir", RecordService.recordDir(this, call.argument<String>("dir")).path)
                        // An optional nested map is stored as a JSON object under "resolver".
                        val resolver = call.argument<Map<String, Any>>("resolver")
                        if (resolver != null) item.put("resolver", JSONObject(resolver))
                        result.success(RecordService.schedule(this, item))
                    } else result.success(false)
                }

                "cancel" -> {
                    RecordService.cancel(this, call.argument<String>("id") ?: "")
                    result.success(true)
                }

                "files" -> result.success(RecordService.recordDirs(this).flatMapIndexed { index, dir ->
                    (dir.listFiles { file: File -> file.name.endsWith(".ts") } ?: emptyArray()).map {
                        // Index 0 of recordDirs is treated as internal and every later one as
                        // removable, the same rule "volumes" applies.
                        mapOf(
                            "path" to it.absolutePath,
                            "bytes" to it.length(),
                            "modified" to it.lastModified(),
                            "removable" to (index > 0),
                        )
                    }
                })

                "free" -> result.success(RecordService.free(RecordService.recordDir(this, call.argument<String>("path"))))
                "volumes" -> result.success(RecordService.recordDirs(this).mapIndexed { index, dir ->
                    mapOf(
                        "id" to if (index == 0) "internal" else "removable-$index",
                        "label" to if (index == 0) "This device" else RecordService.label(this, dir.parentFile ?: dir),
                        "path" to dir.path,
                        "free" to RecordService.free(dir),
                        "removable" to (index > 0),
                    )
                })

                // Only deletes a .ts file that sits directly in one of the recording folders
                "delete" -> {
                    // Canonical paths resolve ".." segments and links, and the parent must equal a
                    // root exactly, so files in subfolders or outside the roots are refused.
                    // Because of short-circuiting, delete runs only after both checks pass.
                    val roots = RecordService.recordDirs(this).map { it.canonicalFile }
                    val target = File(call.argument<String>("path") ?: "").canonicalFile
                    result.success(roots.contains(target.parentFile) &&
                        target.name.endsWith(".ts") && target.delete())
                }

                "askExact" -> {
                    // Opens the system screen for exact alarms on Android 12 and later. It always
                    // answers true without knowing the user's choice; "canExact" reports the
                    // actual state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            startActivity(Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                android.net.Uri.parse("package:$packageName")))
                        } catch (e: Exception) {}
                    }
                    result.success(true)
                }

                "canExact" -> result.success(RecordService.canExact(this))

                "log" -> {
                    // A missing or unreadable log answers an empty string.
                    val log = try { File(filesDir, "recordings/record-log.txt").readText() } catch (e: Exception) { "" }
                    result.success(log)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/reminders",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "schedule" -> {
                    val id = call.argument<String>("id")
                    val title = call.argument<String>("title")
                    val channel = call.argument<String>("channelKey")
                    val startMs = call.argument<Number>("startMs")?.toLong()
                    val notifyMs = call.argument<Number>("notifyMs")?.toLong()
                    // All five arguments are required; a missing one answers false without
                    // scheduling.
                    if (id == null || title == null || channel == null || startMs == null || notifyMs == null) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    // Ask for the notification permission when the first reminder is booked
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED)
                        // The dialog's answer is not awaited: scheduling continues at once, and
                        // onRequestPermissionsResult ignores code 4105.
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4105)
                    result.success(
                        ReminderScheduler.INSTANCE.schedule(this, id, channel, title, startMs, notifyMs),
                    )
                }

                "cancel" -> {
                    // A missing id is passed as an empty string.
                    result.success(ReminderScheduler.INSTANCE.cancel(this, call.argument<String>("id") ?: ""))
                }

                else -> result.notImplemented()
            }
        }

        // Kept in a field so pipReceiver and the lifecycle callbacks can report back to Flutter.
        pipChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/pip"
        )
        pipChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "supported" -> result.success(pipSupported())

                "ready" -> {
                    // A missing "on" reads as false and a missing "playing" as true; missing
                    // labels keep their previous values.
                    pipReady = call.argument<Boolean>("on") ?: false
                    pipPlaying = call.argument<Boolean>("playing") ?: true
                    pipPlayLabel = call.argument<String>("play") ?: pipPlayLabel
                    pipPauseLabel = call.argument<String>("pause") ?: pipPauseLabel
                    // Example: 1920 by 1080 is kept as Rational(1920, 1080); a width or height of
                    // 0 falls back to 16:9.
                    pipAspect = pipRatio(
                        call.argument<Int>("w") ?: 16,
                        call.argument<Int>("h") ?: 9
                    )
                    // Re-publish on every change so the play/pause action stays current
                    if (pipSupported()) {
                        try { setPictureInPictureParams(pipParams()) } catch (e: Exception) {}
                    }
                    result.success(null)
                }

                "enter" -> {
                    // Answers false when picture-in-picture is unsupported, refused by the system,
                    // or throws.
                    var ok = false
                    if (pipSupported()) {
                        try { ok = enterPictureInPictureMode(pipParams()) }
                        catch (e: Exception) {}
                    }
                    result.success(ok)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "player/apps"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "backupPick" -> backupPick(result)

                "backupRead" -> {
                    val name = call.argument<String>("name") ?: ""
                    // The permission dialog is shown only when "ask" is true; without permission
                    // the read answers null.
                    withStorage(call.argument<Any>("ask") == true) { granted ->
                        result.success(if (granted) backupRead(name) else null)
                    }
                }

                "backupWrite" -> {
                    val name = call.argument<String>("name") ?: ""
                    val data = call.argument<ByteArray>("data") ?: ByteArray(0)
                    withStorage(call.argument<Any>("ask") == true) { granted ->
                        result.success(granted && backupWrite(name, data))
                    }
                }

                "backupDelete" -> {
                    val name = call.argument<String>("name") ?: ""
                    // Deleting always asks for the permission, whatever the caller passes.
                    withStorage(true) { granted -> result.success(granted && backupDelete(name)) }
                }

                "backupReadChecked" -> {
                    val name = call.argument<String>("name") ?: ""
                    // A denied permission answers not ok, the same as an unreadable backup.
                    withStorage(call.argument<Any>("ask") == true) { granted ->
                        result.success(
                            if (granted) backupReadChecked(name) else mapOf("ok" to false)
                        )
                    }
                }

                "backupAllowed" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

                // Leaving for another app is intended, so the kids' lock doesn't pull back
                "openUrl" -> {
                    // openUrl's startActivity goes through the overridden startActivityForResult,
                    // which marks the leave as expected, and -1 means the kids' lock never pulls
                    // back.
                    leaveGraceMs = -1L
                    result.success(
                        openUrl(
                            call.argument<String>("url") ?: "",
                            call.argument<String>("package"),
                        )
                    )
                }

                "playExternal" -> {
                    // Same no-return grace as openUrl.
                    leaveGraceMs = -1L
                    result.success(
                        playExternal(
                            call.argument<String>("url") ?: "",
                            call.argument<String>("package"),
                            call.argument<String>("title"),
                            call.argument<String>("userAgent"),
                        )
                    )
                }

                "launch" -> {
                    // Same no-return grace as openUrl.
                    leaveGraceMs = -1L
                    result.success(launch(call.argument<String>("package") ?: ""))
                }

                "installApk" -> {
                    // Five minutes in the system installer before the kids' lock pulls back
                    leaveGraceMs = 5 * 60_000L
                    // Answers the status string from installApk.
                    result.success(installApk(call.argument<String>("path") ?: ""))
                }

                "deviceName" -> result.success(
                    try {
                        // The global device_name setting may be missing or unreadable; then the
                        // manufacturer and model are used.
                        Settings.Global.getString(contentResolver, "device_name")
                    } catch (e: Exception) { null } ?: "${Build.MANUFACTURER} ${Build.MODEL}"
                )

                "deviceKey" -> result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) else null
                )

                "deviceInfo" -> result.success(
                    mapOf(
                        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                        "os" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    )
                )

                "voiceAvailable" -> result.success(
                    try {
                        // True if any activity can handle speech recognition; a failing query
                        // counts as unavailable.
                        packageManager.queryIntentActivities(
                            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0
                        ).isNotEmpty()
                    } catch (e: Exception) { false }
                )

                "voice" -> {
                    // Only one recognition at a time
                    if (this.pendingVoice != null) { result.success(null); return@setMethodCallHandler }
                    // Free-form recognition that asks for a single result.
                    val voice = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                        )
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    call.argument<String>("prompt")?.let {
                        voice.putExtra(RecognizerIntent.EXTRA_PROMPT, it)
                    }
                    call.argument<String>("language")?.let {
                        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
                    }
                    try {
                        // Set before starting, so the result can be routed back; if the start
                        // throws, it is cleared and null is answered.
                        this.pendingVoice = result
                        startActivityForResult(voice, REQ_VOICE)
                    } catch (e: Exception) {
                        this.pendingVoice = null
                        result.success(null)
                    }
                }

                "displayModes" -> result.success(displayModes())

                "setDisplayMode" -> {
                    // A missing id is passed as 0.
                    setDisplayMode(call.argument<Int>("id") ?: 0)
                    result.success(null)
                }

                "apps" -> result.success(launchableApps())

                "icon" -> result.success(iconPng(call.argument<String>("package") ?: ""))

                "freeBytes" -> result.success(
                    try {
                        // Answers -1 when the path is invalid or cannot be read; with no path, the
                        // cache directory is measured.
                        StatFs(call.argument<String>("path") ?: cacheDir.path).availableBytes
                    } catch (e: Exception) { -1L }
                )

                "kidsLockSupported" -> result.success(kidsLockPossible())

                "networkId" -> result.success(networkId())

                "isFireTv" -> result.success(
                    packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
                        Build.MODEL.startsWith("AFT")
                )

                "lastExit" -> result.success(lastExit())

                "kidsLock" -> {
                    // Only a true boolean turns the lock on.
                    kidsLock = call.argument<Any>("on") == true
                    applyKidsLock()
                    // Answers the lock-task mode after the attempt, so Flutter learns whether
                    // lock-task mode actually took effect.
                    result.success(lockTaskState())
                }

                "restart" -> { result.success(null); restartApp() }

                "installed" -> result.success(
                    (call.argument<List<String>>("packages") ?: emptyList())
                        .firstOrNull { isInstalled(it) }
                )

                "memoryInfo" -> {
                    // If no ActivityManager is available, the empty MemoryInfo reports a total of
                    // 0 bytes.
                    val am = getSystemService(ActivityManager::class.java)
                    val mi = ActivityManager.MemoryInfo()
                    am?.getMemoryInfo(mi)
                    result.success(mapOf(
                        "totalBytes" to mi.totalMem,
                        "lowRam" to (am?.isLowRamDevice ?: false)
                    ))
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Turns on Firebase automatic token creation and records "enabled" in the family preferences;
     * any failure answers false.
     */
    private fun enableFamilyAlerts(): Boolean = try {
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        FamilyRemoteService.prefs(this).edit().putBoolean("enabled", true).apply()
        true
    } catch (e: Exception) { false }

    /**
     * Registers both receivers here and unregisters them in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-arm the stored recording schedules off the main thread
        val appContext = applicationContext
        // The application context is passed to the thread so it does not keep the activity alive.
        Thread {
            for (item in ScheduleStore.INSTANCE.all(appContext)) RecordService.arm(appContext, item)
        }.start()
        // Registered not exported, so it takes this app's own broadcasts, such as the one sent by
        // pipParams' PendingIntent.
        pipReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                pipChannel?.invokeMethod("toggle", null)
            }
        }
        ContextCompat.registerReceiver(this, pipReceiver!!, IntentFilter(pipAction), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Exported because the system sends these broadcasts; dreaming becomes true on start and
        // false on stop.
        dreamReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                dreaming = i?.action == "android.intent.action.DREAMING_STARTED"
            }
        }
        ContextCompat.registerReceiver(this, dreamReceiver!!, IntentFilter().apply {
            addAction("android.intent.action.DREAMING_STARTED")
            addAction("android.intent.action.DREAMING_STOPPED")
        }, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Answers a waiting family "start" with false so Flutter is not left waiting, then removes
     * both receivers and any grace timer.
     */
    override fun onDestroy() {
        pendingFamilyPermission?.success(false)
        pendingFamilyPermission = null
        pipReceiver?.let { try { unregisterReceiver(it) } catch (e: Exception) {} }
        pipReceiver = null
        dreamReceiver?.let { try { unregisterReceiver(it) } catch (e: Exception) {} }
        dreamReceiver = null
        kidsHandler.removeCallbacks(kidsGraceEnded)
        super.onDestroy()
    }

    // Set whenever this activity starts another one, so leaving for it isn't fought by the kids' lock
    private var expectedLeave = false

    /**
     * Activity.startActivity also goes through this method, so every activity this one starts
     * marks the leave as expected; kidsComeBack calls super directly to avoid it.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        expectedLeave = true
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * False from starting the installer until the next onPause; installApk's four-second retry
     * checks it.
     */
    private var installShown = true

    /**
     * setIntent makes "takeOpen" read the extras of the newest intent instead of the one that
     * created the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Any pause, such as the installer coming up, counts as the installer having been shown.
     */
    override fun onPause() { super.onPause(); installShown = true }

    /**
     * Reports each change to Flutter with "changed", giving whether the window is on and, on
     * leaving, whether it was closed.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            pipWasOn = true
            pipChannel?.invokeMethod("changed", mapOf("on" to true, "closed" to false))
        } else {
            // Still stopped when leaving PiP means the window was closed rather than expanded
            val closed = lifecycle.currentState == Lifecycle.State.CREATED
            // Clearing pipWasOn here keeps onStop from reporting the same close a second time.
            if (closed) pipWasOn = false
            pipChannel?.invokeMethod("changed", mapOf("on" to false, "closed" to closed))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_VOICE -> {
                // With no waiting result, for example after the activity was recreated, the answer
                // is dropped.
                val result = pendingVoice ?: return
                pendingVoice = null
                result.success(
                    if (resultCode == RESULT_OK)
                        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
                    else null
                )
            }

            REQ_PICK -> {
                val result = pendingPick ?: return
                pendingPick = null
                val uri = data?.data
                result.success(
                    if (resultCode == RESULT_OK && uri != null)
                        try {
                            // The picked file is read whole through readCapped, so a file over
                            // 20,000,000 bytes, or one that cannot be opened, answers null.
                            contentResolver.openInputStream(uri)?.use { readCapped(it) }
                        } catch (e: Exception) { null }
                    else null
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; an empty array, as after a dismissed dialog,
        // answers false.
        if (requestCode == 4106) {
            val result = pendingFamilyPermission
            pendingFamilyPermission = null
            if (result != null) {
                result.success(
                    grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        enableFamilyAlerts(),
                )
            }
            return
        }
        // Re-checks hasStorage instead of reading grantResults, so the callback learns the actual
        // state.
        if (requestCode == REQ_STORAGE) {
            val result = pendingPerm
            pendingPerm = null
            result?.invoke(hasStorage())
        }
    }

    /**
     * Lists the display's supported modes with id, physical size and refresh rate, plus the
     * current mode id. Android 11 and later read the activity's display; older versions read the
     * default display. With no display it answers an empty list and current 0.
     */
    private fun displayModes(): Map<String, Any> {
        val screen: Display? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay
        if (screen != null) {
            val modes = screen.supportedModes.map {
                mapOf(
                    "id" to it.modeId,
                    "w" to it.physicalWidth,
                    "h" to it.physicalHeight,
                    "hz" to it.refreshRate.toDouble(),
                )
            }
            return mapOf("modes" to modes, "current" to screen.mode.modeId)
        }
        return mapOf("modes" to emptyList<Map<String, Any>>(), "current" to 0)
    }

    /**
     * Draws the app icon stretched to a 192 by 192 ARGB bitmap and encodes it as PNG. An unknown
     * package or any drawing failure answers null.
     */
    private fun iconPng(pkg: String): ByteArray? = try {
        val icon = packageManager.getApplicationIcon(pkg)
        val size = 192
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        icon.setBounds(0, 0, size, size)
        icon.draw(canvas)
        ByteArrayOutputStream().also {
            out.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
    } catch (e: Exception) { null }

    /**
     * Answers one of four statuses: "error", "needs_permission", "needs_permission_by_hand" or
     * "started".
     */
    private fun installApk(path: String): String {
        val file = File(path)
        // Only files from the app's own updates folder are handed to the installer
        if (!file.isFile || file.parentFile?.name != "updates") return "error"
        // Without install permission it opens the system settings screen and returns without
        // installing, so the caller has to ask again after the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            return try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:$packageName")
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                "needs_permission"
            } catch (e: Exception) {
                "needs_permission_by_hand"
            }
        }
        return try {
            // The authority is the package name plus ".updates"; a file the provider cannot map
            // lands in the catch as "error".
            val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Cleared just before starting; onPause sets it back when the installer covers the
            // activity.
            installShown = false
            startActivity(view)
            // Starts the installer again if it hasn't come up after four seconds
            window.decorView.postDelayed({
                // Example: if the installer appears after one second, onPause has set installShown
                // and the retry is skipped; if nothing paused the activity and it is still
                // resumed, the installer is started once more.
                if (!installShown && lifecycle.currentState.isAtLeast(
                        Lifecycle.State.RESUMED
                    )
                ) {
                    try { startActivity(view) } catch (e: Exception) {}
                }
            }, 4000)
            "started"
        } catch (e: Exception) { "error" }
    }

    /**
     * Any installed package counts, including packages with no launcher activity.
     */
    private fun isInstalled(pkg: String): Boolean = try {
        packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) { false }

    /**
     * Queries both the phone and TV launcher categories, drops this app, keeps one entry per
     * package, and sorts by lowercased label. A package that appears in both categories keeps its
     * first match.
     */
    private fun launchableApps(): List<Map<String, String>> {
        val pm = packageManager
        val found = arrayListOf<ResolveInfo>()
        for (category in arrayOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            found += pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(category),
                PackageManager.MATCH_ALL,
            )
        }
        return found
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map { mapOf("package" to it.packageName, "label" to (it.loadLabel(pm)?.toString() ?: it.packageName)) }
            .sortedBy { it["label"]?.lowercase() }
    }

    /**
     * True for leanback devices and for devices reporting the Fire TV feature.
     */
    private fun isTv(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /**
     * False only on TV devices running Android 10 or later.
     */
    private fun kidsLockPossible(): Boolean = !isTv() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Prefers the TV launch intent and falls back to the phone one; a package with neither answers
     * false.
     */
    private fun launch(pkg: String): Boolean {
        val intent = packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: packageManager.getLaunchIntentForPackage(pkg) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { startActivity(intent); true }
            catch (e: android.content.ActivityNotFoundException) { false }
    }

    /**
     * Reads only the single most recent exit record and maps its reason to a short word; unknown
     * reasons come back as "other <code>". Below Android 11, with no ActivityManager, or with no
     * record, it answers null.
     */
    private fun lastExit(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = getSystemService(ActivityManager::class.java) ?: return null
        val info = am.getHistoricalProcessExitReasons(packageName, 0, 1).firstOrNull()
            ?: return null
        return when (info.reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "exit"
            ApplicationExitInfo.REASON_SIGNALED -> "signalled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
            ApplicationExitInfo.REASON_CRASH -> "crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
            ApplicationExitInfo.REASON_ANR -> "not responding"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "too much resource use"
            ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED -> "user"
            else -> "other ${info.reason}"
        }
    }

    /**
     * Coming back to the front ends any sanctioned leave: the grace period returns to 30 seconds,
     * the timer is removed, and lock-task mode is reapplied if the lock is on.
     */
    override fun onResume() {
        super.onResume()
        if (!isInPictureInPictureMode) pipWasOn = false
        expectedLeave = false
        leaveGraceMs = 30_000L
        kidsHandler.removeCallbacks(kidsGraceEnded)
        if (kidsLock) applyKidsLock()
    }

    /**
     * kidsComeBack runs first, whatever the picture-in-picture state.
     */
    override fun onStop() {
        super.onStop()
        kidsComeBack()
        // A close is reported only if picture-in-picture was on and the activity is no longer in
        // it.
        if (!pipWasOn || isInPictureInPictureMode) return
        pipWasOn = false
        pipChannel?.invokeMethod("changed", mapOf("on" to false, "closed" to true))
    }

    /**
     * Called when the user leaves, for example by pressing home, so the player can shrink into
     * picture-in-picture.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // From Android 12 on, setAutoEnterEnabled in pipParams covers this
        if (pipReady && pipSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { enterPictureInPictureMode(pipParams()) } catch (e: Exception) {}
        }
    }

    /**
     * A missing ActivityManager or any exception reads as NONE.
     */
    private fun lockTaskState(): Int = try {
        getSystemService(ActivityManager::class.java)?.lockTaskModeState
            ?: ActivityManager.LOCK_TASK_MODE_NONE
    } catch (e: Exception) { ActivityManager.LOCK_TASK_MODE_NONE }

    // Describes the current network by transport, default gateways, DNS servers and search domains
    private fun networkId(): String? {
        // Answers "kind|gw=...|dns=...|dom=..." with comma-separated default gateways and DNS
        // servers, each listed once. Ethernet is checked before Wi-Fi, so a network with both
        // reads as "wired". With no active network, no link properties or any exception, it
        // answers null.
        try {
            val cm = getSystemService(ConnectivityManager::class.java)!!
            val network = cm.activeNetwork
            val link = if (network != null) cm.getLinkProperties(network) else null
            if (link != null) {
                val caps = cm.getNetworkCapabilities(network)
                val kind = when {
                    caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
                    caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    else -> "other"
                }
                val gateways = link.routes
                    .filter { it.isDefaultRoute && it.hasGateway() }
                    .mapNotNull { it.gateway?.hostAddress }
                    .distinct()
                val dns = link.dnsServers.mapNotNull { it.hostAddress }.distinct()
                // Missing search domains become an empty "dom=" part.
                return "$kind|gw=${gateways.joinToString(",")}|dns=${dns.joinToString(",")}|dom=${link.domains ?: ""}"
            }
        } catch (e: Exception) {}
        return null
    }

    /**
     * The named package is used only if installed; otherwise any handler for the URL may open it.
     * Any failure answers false.
     */
    private fun openUrl(url: String, pkg: String? = null): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (pkg != null && isInstalled(pkg)) intent.setPackage(pkg)
        startActivity(intent)
        true
    } catch (e: Exception) { false }

    /**
     * Finds the newest MediaStore download in Downloads/Tavi/ whose display name is name or a
     * numbered copy of it. Example: "backup.json" gives the stem "backup" and the pattern "backup
     * (%).json"; a name without a dot gives "backup (%)". With no match it answers null.
     */
    private fun ownBackupUri(name: String): android.net.Uri? {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Downloads._ID)
        // Matches the save itself, or a copy that Android numbered as "name (1).ext"
        val dot = name.lastIndexOf('.')
        val stem = if (dot == -1) name else name.substring(0, dot)
        val selection =
            "(${MediaStore.Downloads.DISPLAY_NAME}=? OR ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?) AND " +
            "${MediaStore.Downloads.RELATIVE_PATH}=?"
        // The arguments follow the order of the placeholders: exact name, numbered pattern, then
        // the relative path with its trailing slash.
        val args = arrayOf(name, "$stem (%)${name.substring(stem.length)}",
            "${Environment.DIRECTORY_DOWNLOADS}/$backupFolder/")
        // Newest first, so moveToFirst picks the most recently modified match.
        val order = "${MediaStore.Downloads.DATE_MODIFIED} DESC"
        contentResolver.query(collection, projection, selection, args, order)
            ?.use {
                // the newest match
                if (it.moveToFirst()) {
                    return android.content.ContentUris.withAppendedId(collection, it.getLong(0))
                }
            }
        return null
    }

    /**
     * Builds one play/pause remote action that broadcasts pipAction to this package only. The
     * fixed request code 47 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call,
     * and FLAG_IMMUTABLE keeps the intent unchangeable.
     */
    private fun pipParams(): PictureInPictureParams {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(pipAction).setPackage(packageName)
        val action = RemoteAction(
            Icon.createWithResource(this,
                if (pipPlaying) android.R.drawable.ic_media_pause
                else android.R.drawable.ic_media_play),
            if (pipPlaying) pipPauseLabel else pipPlayLabel,
            if (pipPlaying) pipPauseLabel else pipPlayLabel,
            PendingIntent.getBroadcast(this, 47, intent, flags)
        )
        return PictureInPictureParams.Builder()
            .setAspectRatio(pipAspect)
            .setActions(listOf(action))
            .apply {
                // setAutoEnterEnabled exists from Android 12
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(pipReady)
            }
            .build()
    }

    // Picture-in-picture only accepts aspect ratios between 1:2.39 and 2.39:1
    private fun pipRatio(w: Int, h: Int): Rational {
        // Example: 21 by 9 (about 2.33) is kept; 32 by 9 (about 3.56) becomes 239/100; 9 by 32
        // becomes 100/239. A width or height of 0 or less falls back to 16:9.
        if (w <= 0 || h <= 0) return Rational(16, 9)
        val x = w.toDouble() / h
        return when {
            x > 2.39 -> Rational(239, 100)
            x < 1 / 2.39 -> Rational(100, 239)
            else -> Rational(w, h)
        }
    }

    /**
     * Requires Android 8 and the picture-in-picture system feature.
     */
    private fun pipSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Opens the stream as video with an optional title and user agent. A named package is targeted
     * directly, so one without a matching player answers false; with no package, the system
     * chooser is shown.
     */
    private fun playExternal(url: String, pkg: String?, title: String?, userAgent: String?): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(android.net.Uri.parse(url), "video/*")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (title != null) {
            // Players read the title from either of these extras
            intent.putExtra("title", title)
            intent.putExtra(Intent.EXTRA_TITLE, title)
        }
        if (userAgent != null) {
            // The headers extra is a flat array of key and value pairs.
            intent.putExtra("headers", arrayOf("User-Agent", userAgent))
            intent.putExtra("http-user-agent", userAgent)
        }
        val named = !pkg.isNullOrEmpty()
        if (named) {
            intent.setPackage(pkg)
            startActivity(intent)
        } else {
            startActivity(Intent.createChooser(intent, "Play with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        true
    } catch (e: Exception) { false }

    // Reads the whole stream, or returns null once it grows past the size cap
    private fun readCapped(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // The cap is checked after each write: exactly 20,000,000 bytes is accepted, while one
            // more byte answers null after reading at most one further buffer.
            if (out.size() > 20_000_000) return null
        }
        return out.toByteArray()
    }

    /**
     * Starts a fresh task for the launcher activity, then ends the process at once. The channel
     * answers before this is called, so Flutter gets its reply. With no launch intent, nothing
     * happens.
     */
    private fun restartApp() {
        val intent = packageManager.getLeanbackLaunchIntentForPackage(packageName)
            ?: packageManager.getLaunchIntentForPackage(packageName) ?: return
        startActivity(Intent.makeRestartActivityTask(intent.component))
        Runtime.getRuntime().exit(0)
    }

    private fun setDisplayMode(id: Int) {
        // The system treats the mode id as a preference; 0 means no preference.
        runOnUiThread {
            val params = window.attributes
            params.preferredDisplayModeId = id
            window.attributes = params
        }
    }

    /**
     * Any exception answers false.
     */
    private fun backupDelete(name: String): Boolean = try {
        if (legacyStorage) {
            val f = legacyFile(name)
            // A backup that does not exist counts as deleted.
            !f.exists() || f.delete()
        } else {
            var uri = ownBackupUri(name)
            // Answers true only when no match is left; if more than ten remain, it stops and
            // answers false.
            var tries = 0
            // Deletes every matching save, up to ten
            while (uri != null && tries++ < 10) {
                contentResolver.delete(uri, null, null)
                uri = ownBackupUri(name)
            }
            uri == null
        }
    } catch (e: Exception) { false }

    private fun backupPick(result: MethodChannel.Result) {
        // The picker accepts any openable document type.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        // Start the picker in the backup folder where the provider honours it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Download/$backupFolder"
                ))
        }
        // An older pick still waiting is answered null before this one replaces it.
        pendingPick?.success(null)
        pendingPick = result
        try { startActivityForResult(intent, REQ_PICK) }
        catch (e: android.content.ActivityNotFoundException) {
            pendingPick = null
            result.error("nopicker", null, null)
        }
    }

    /**
     * Answers null for a missing, unreadable or oversized backup alike; backupReadChecked tells
     * these cases apart.
     */
    private fun backupRead(name: String): ByteArray? = try {
        when {
            legacyStorage -> legacyFile(name).takeIf { it.isFile }
                ?.let { f -> f.inputStream().use { readCapped(it) } }
            else -> ownBackupUri(name)?.let { uri ->
                contentResolver.openInputStream(uri)?.use { readCapped(it) }
            }
        }
    } catch (e: Exception) { null }

    // Tells a missing backup (ok, no data) apart from one that could not be read (not ok)
    private fun backupReadChecked(name: String): Map<String, Any?> {
        // A missing backup answers ok with null data; an oversized one, or one whose stream cannot
        // be opened, answers not ok.
        return try {
            val data = if (legacyStorage) {
                val f = legacyFile(name)
                if (!f.exists()) return mapOf("ok" to true, "data" to null)
                f.inputStream().use { readCapped(it) }
            } else {
                val uri = ownBackupUri(name) ?: return mapOf("ok" to true, "data" to null)
                contentResolver.openInputStream(uri)?.use { readCapped(it) }
            } ?: return mapOf("ok" to false)
            mapOf("ok" to true, "data" to data)
        } catch (e: Exception) { mapOf("ok" to false) }
    }

    /**
     * Answers whether the bytes were stored. In legacy mode that is the result of the rename;
     * otherwise it is whether the stream opened and the write finished.
     */
    private fun backupWrite(name: String, data: ByteArray): Boolean = try {
        if (legacyStorage) {
            val f = legacyFile(name)
            f.parentFile?.mkdirs()
            // written beside and renamed, so a failed write leaves the old save intact
            val tmp = File(f.path + ".tmp")
            tmp.outputStream().use { it.write(data) }
            tmp.renameTo(f)
        } else {
            // "wt" truncates, so a shorter save leaves no stale tail behind
            var uri = ownBackupUri(name)
            // With no earlier save, a new download entry is created in Downloads/Tavi/; if insert
            // answers null, the write answers false.
            if (uri == null) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.Downloads.RELATIVE_PATH,
                        "${Environment.DIRECTORY_DOWNLOADS}/$backupFolder/")
                }
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            }
            uri != null &&
                (contentResolver.openOutputStream(uri, "wt")
                    ?.use { it.write(data); true } ?: false)
        }
    } catch (e: Exception) { false }

    /**
     * Request codes for the storage permission dialog and for the picker and voice results; they
     * differ from each other and from the 4105 and 4106 notification requests, so each answer is
     * routed correctly.
     */
    private companion object {
        private const val REQ_STORAGE = 4711
        private const val REQ_PICK = 4712
        private const val REQ_VOICE = 4713
    }
}
