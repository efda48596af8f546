// The start: runs the app under Robolectric (the Android host) and plays the Dart side from a
// plain-text script, one step a line. See README.md for the steps and the command.
package com.ixsafen.otternotefive

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "example/script.txt")
        AppHost().run(script.readLines())
    }
}

/**
 * The host around the app: Android's part (activities, their lifecycles, the document picker and
 * the external-storage documents provider) and the Dart side of the Flutter channels.
 */
class AppHost(private val out: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val started = HashSet<ActivityController<out Activity>>()
    private var answeredCount = 0
    /** The document picker the app opened, with the activity that waits for its result. */
    var picker: Pair<Activity, Intent>? = null
        private set
    private var view: Pair<Int, PlatformView>? = null
    private var nextViewId = 0

    /** The folder behind the external-storage documents provider: document "primary:a/b" is a/b here. */
    val documents: File = Files.createTempDirectory("documents").toFile()

    /** Everything the app pushed to Dart: channel, method, arguments. */
    val events = ArrayList<Triple<String, String, Any?>>()

    init {
        val info = ProviderInfo().apply {
            authority = DOCUMENTS_AUTHORITY
            packageName = "com.android.externalstorage"
            name = FolderDocumentsProvider::class.java.name
            exported = true
        }
        FolderDocumentsProvider.root = documents
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        val packageManager = shadowOf(app.packageManager)
        val component = ComponentName(info.packageName, info.name)
        packageManager.addOrUpdateProvider(info)
        packageManager.addIntentFilterForProvider(component, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    val mainActivity: MainActivity
        get() = stack.last { it.get() is MainActivity }.get() as MainActivity

    val top: Activity get() = stack.last().get()

    /** Android launches MainActivity with [intent] (a plain launch when null). */
    fun launch(intent: Intent? = null): MainActivity {
        val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        launch.component = ComponentName(app, MainActivity::class.java)
        open(Robolectric.buildActivity(MainActivity::class.java, launch))
        settle()
        return mainActivity
    }

    /** A new intent for the running (singleTop) MainActivity. */
    fun deliver(intent: Intent) {
        val controller = stack.last { it.get() is MainActivity }
        controller.newIntent(intent)
        settle()
        out("intent ${describe(controller.get().intent)}")
    }

    /** Sends a method call from Dart and returns its reply, which is also printed. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { settle() }

    /** Sends a method call from Dart without running what it posts. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply(channel, method)
        mainActivity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments, reply)
        return reply
    }

    /** Advances the main looper's clock by [ms], running what falls due and the activities it starts. */
    fun waitFor(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        settle()
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (looper.isIdle && (next == 0L || next > end)) break
            looper.idleFor(Duration.ofMillis(maxOf(0L, next - SystemClock.uptimeMillis())))
            settle()
        }
        looper.idleFor(Duration.ofMillis(maxOf(0L, end - SystemClock.uptimeMillis())))
        settle()
    }

    /** Answers the open document picker with [uri], or cancels it when null. */
    fun pick(uri: Uri?) {
        val (activity, intent) = picker ?: error("no picker is open")
        picker = null
        val answered = answeredCount
        shadowOf(activity).receiveResult(
            intent,
            if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) },
        )
        // The save is written on a background thread and answered on the main looper.
        val deadline = System.currentTimeMillis() + 5_000
        while (answeredCount == answered && System.currentTimeMillis() < deadline) {
            settle()
            Thread.sleep(5)
        }
        settle()
    }

    /** Creates a platform view of [viewType] as the engine does, and prints what it holds. */
    fun createView(viewType: String, arguments: Any?): PlatformView? {
        val registry = mainActivity.flutterEngine!!.platformViewsController.registry
        val created = registry.createView(mainActivity, viewType, ++nextViewId, arguments)
        settle()
        if (created == null) {
            out("view $viewType unknown")
        } else {
            view = nextViewId to created
            out("view $nextViewId holds ${describe(created.getView())}")
        }
        return created
    }

    fun disposeView() {
        val (id, created) = view ?: error("no view")
        view = null
        created.dispose()
        out("disposed $id holds ${describe(created.getView())}")
    }

    /** The user leaves the top activity. */
    fun back() {
        top.finish()
        settle()
    }

    fun run(lines: List<String>) {
        val cache = app.cacheDir.path
        val steps = lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (steps.firstOrNull()?.startsWith("intent ") != true) launch()
        for ((index, raw) in steps.withIndex()) {
            val line = raw.replace("\${cache}", cache)
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "intent" -> {
                    val intent = incomingIntent(words[1], line.split(Regex("\\s+")).drop(2))
                    if (index == 0) launch(intent) else deliver(intent)
                }
                "stage" -> {
                    val file = File(app.cacheDir, words[1])
                    file.writeText(line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" })
                    out("staged ${file.path} ${file.length()}")
                }
                "call" -> call(words[1], words[2], words.getOrNull(3)?.let { toValue(JSONObject(it)) })
                "wait" -> waitFor(words[1].toLong())
                "pick" -> pick(words[1].takeIf { it != "cancel" }?.let(Uri::parse))
                "view" -> createView(words[1], line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let { toValue(JSONObject(it)) })
                "dispose" -> disposeView()
                "back" -> back()
                else -> error("unknown step: $line")
            }
        }
    }

    /**
     * Runs what is due on the main looper, starts the activities the app asked for, and takes
     * finishing activities down, until nothing changes.
     */
    fun settle() {
        do {
            looper.idle()
            var changed = false
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                changed = true
                out("started ${describe(intent)}")
                startActivity(intent)
            }
            stack.lastOrNull { it.get().isFinishing }?.let {
                takeDown(it)
                changed = true
            }
        } while (changed)
    }

    private fun startActivity(intent: Intent) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(app.packageName) || name == MainActivity::class.java.name) {
            // The system's document picker: answered by pick.
            if (intent.action == Intent.ACTION_CREATE_DOCUMENT) picker = top to intent
            return
        }
        @Suppress("UNCHECKED_CAST")
        open(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent))
    }

    private fun open(controller: ActivityController<out Activity>) {
        val below = stack.lastOrNull()
        below?.pause()
        stack += controller
        controller.create()
        if (controller.get() is FlutterActivity) {
            val messenger = (controller.get() as FlutterActivity).flutterEngine!!.dartExecutor.binaryMessenger
            messenger.dartListener = { channel, method, arguments ->
                events += Triple(channel, method, arguments)
                out("event $channel $method ${json(arguments)}")
            }
        }
        if (!controller.get().isFinishing) {
            controller.start().postCreate(null).resume().visible()
            started += controller
        }
        below?.stop()
        if (controller.get() is MainActivity) out("started ${describe(controller.get().intent)}")
    }

    /** Android's order: the leaving activity pauses, the one below comes back, then it is destroyed. */
    private fun takeDown(controller: ActivityController<out Activity>) {
        val index = stack.indexOf(controller)
        val isTop = index == stack.lastIndex
        stack.removeAt(index)
        if (controller.get().isResumed) controller.pause()
        if (isTop) stack.lastOrNull()?.restart()?.start()?.resume()
        if (started.remove(controller)) controller.stop()
        controller.destroy()
    }

    private fun incomingIntent(action: String, uris: List<String>): Intent {
        val parsed = uris.map(Uri::parse)
        return Intent(action).apply {
            when (action) {
                Intent.ACTION_VIEW -> data = parsed.firstOrNull()
                Intent.ACTION_SEND -> parsed.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) }
                Intent.ACTION_SEND_MULTIPLE -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(parsed))
            }
        }
    }

    private fun describe(intent: Intent): String =
        listOfNotNull(intent.component?.flattenToShortString(), intent.action, intent.data).joinToString(" ")

    private fun describe(view: View): String {
        val name = view.javaClass.simpleName
        return when (view) {
            is TextView -> "$name\"${view.text}\""
            is ViewGroup -> "$name[" + (0 until view.childCount).joinToString(", ") { describe(view.getChildAt(it)) } + "]"
            else -> name
        }
    }

    /** Dart's end of one method call. */
    inner class Reply(private val channel: String, private val method: String) : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answer()
            value = result
            out("reply $channel $method ${json(result)}")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer()
            this.errorCode = errorCode
            out("error $channel $method $errorCode $errorMessage" + (errorDetails?.let { " " + json(it) } ?: ""))
        }

        override fun notImplemented() {
            answer()
            notImplemented = true
            out("notImplemented $channel $method")
        }

        private fun answer() {
            check(!answered) { "$channel $method answered twice" }
            answered = true
            answeredCount++
        }
    }

    companion object {
        const val DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents"

        fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
            null -> "null"
            is String -> JSONObject.quote(wrapped)
            else -> wrapped.toString().replace("\\/", "/")
        }

        fun toValue(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
            else -> value
        }
    }
}

/**
 * The host's external-storage documents provider, backed by a folder: document "primary:a/b" is
 * the file a/b there. The picker hands out its URIs, and the package manager lists it as a
 * documents provider. It answers queries and opens files; Robolectric's resolver would call
 * DocumentsProvider's unsupported query form, so it is a plain ContentProvider.
 */
class FolderDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME)
        val file = fileOf(uri)
        return MatrixCursor(columns).apply {
            if (file.exists()) {
                addRow(columns.map {
                    when (it) {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID -> DocumentsContract.getDocumentId(uri)
                        OpenableColumns.DISPLAY_NAME -> file.name
                        OpenableColumns.SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri)
        if ('w' in mode) file.parentFile?.mkdirs() else if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    private fun fileOf(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).substringAfter(':'))

    companion object {
        lateinit var root: File
    }
}
