/*
 * Handles `saveFile` calls from Flutter by checking a staged file in the app cache, reserving the
 * single pending-request slot and launching the system create-document picker. When the host
 * forwards the picker result, the staged bytes are copied to the chosen URI on a single background
 * thread. The answer is then posted back to the UI thread. The companion keeps one live instance
 * tied to an activity, and a newer registration tears down the older instance. Once a request is
 * reserved, each way it can end consumes the request from the coordinator, deletes the staged file
 * and answers its Result once.
 */
package com.ixsafen.otternotefive

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The constructor is private, so instances are created only through `register`, which also records
 * the live instance.
 */
class SaveFilePlugin private constructor(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodCallHandler {
    /**
     * The handler is set as soon as the instance is built, so calls can arrive immediately;
     * `detach` clears it again.
     */
    private val channel = MethodChannel(messenger, CHANNEL).also {
        it.setMethodCallHandler(this)
    }

    /**
     * Holds at most one request, so a second `saveFile` arriving while a picker or write is open
     * is answered with BUSY.
     */
    private val requestCoordinator = SaveFileRequestCoordinator<Result>()
    /**
     * Runs writes one at a time off the UI thread. `detach` shuts it down, so a detached instance
     * cannot start new writes.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept so that `detach` can cancel the running copy with an interrupt, which
     * `SaveFileTransfer.copy` checks between reads.
     */
    private var activeWrite: Future<*>? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "saveFile") {
            result.notImplemented()
            return
        }

        val fileName = call.argument<String>("fileName") ?: "untitled"
        val initialDirectory = call.argument<String>("initialDirectory")

        // The caller stages the content in a file inside the app cache;
        // the plugin copies it to the destination the user picks.
        val sourcePath = call.argument<String>("sourcePath")
            ?: return result.error("INVALID_ARGUMENT", "sourcePath is required", null)
        // Accepts any Number, because the Flutter codec sends small Dart ints as Integer and
        // larger ones as Long.
        val sourceLength = call.argument<Number>("sourceLength")?.toLong()
            ?: return result.error("INVALID_ARGUMENT", "sourceLength is required", null)

        // Validation runs before reserving, so a bad source never occupies the slot.
        val validatedSource = try {
            validateStagedSource(sourcePath, sourceLength)
        } catch (exception: Exception) {
            return result.error("INVALID_SOURCE", "Invalid staged save source.", null)
        }

        // A code allocated here is simply skipped if the reservation fails.
        val activeRequestCode = allocateRequestCode()
        val reserved =
            requestCoordinator.reserve(result, validatedSource.path, sourceLength, activeRequestCode)
        if (!reserved) {
            return result.error("BUSY", "A file save request is already in progress.", null)
        }

        // `EXTRA_TITLE` is only a suggested name, which the user may change in the picker.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        // The extra is set only when the policy yields a URI string; otherwise the picker opens at
        // its own default location.
        SaveFileInitialUriPolicy.contentUriOrNull(initialDirectory)?.let { uriString ->
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uriString))
        }
        try {
            // On success the Result is not answered here but later, from `onActivityResult`.
            activity.startActivityForResult(intent, activeRequestCode)
        } catch (e: Exception) {
            val pending = requestCoordinator.consume(activeRequestCode)
            if (pending != null) {
                cleanupStagedSource(pending.sourcePath)
                pending.result.error("LAUNCH_ERROR", "Failed to open the Android document picker.", null)
            }
        }
    }

    /**
     * Returns false for request codes other than the pending one, so the host can route them
     * elsewhere. It uses `get` rather than `consume`, which keeps the slot reserved during the
     * background copy.
     */
    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val pending = requestCoordinator.get(requestCode)
            ?: return false
        val uri = data?.data
        // Any other outcome, such as the user backing out, takes the else branch.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            try {
                // Flutter Results must be answered on the platform thread, so the copy's outcome
                // is handed back through `runOnUiThread`.
                activeWrite = ioExecutor.submit {
                    val writeResult = runCatching { writeStagedFile(pending, uri) }
                    activity.runOnUiThread {
                        activeWrite = null
                        // Null here means `detach` already took the request, deleted the file and
                        // answered the Result, so nothing is left to do.
                        val current = requestCoordinator.consume(requestCode)
                            ?: return@runOnUiThread
                        cleanupStagedSource(current.sourcePath)
                        writeResult
                            .onSuccess(current.result::success)
                            .onFailure {
                                // Only the exception's class name is sent to Dart as error
                                // details.
                                current.result.error(
                                    "SAVE_ERROR",
                                    "Failed to write the selected file.",
                                    mapOf("type" to it.javaClass.simpleName),
                                )
                            }
                    }
                }
            } catch (e: Exception) {
                // Reached when `submit` is rejected, for example after `shutdownNow` has run.
                val current = requestCoordinator.consume(requestCode)
                if (current != null) {
                    cleanupStagedSource(current.sourcePath)
                    current.result.error("SAVE_ERROR", "Failed to start the file transfer.", null)
                }
            }
        } else {
            // A cancelled picker resolves with null rather than an error.
            requestCoordinator.consume(requestCode)?.let {
                cleanupStagedSource(it.sourcePath)
                it.result.success(null)
            }
        }
        return true
    }

    /**
     * The request is consumed before the write is interrupted, so the write's UI callback later
     * finds nothing and returns without answering twice. Calling `consume()` with no code takes
     * whatever request is pending.
     */
    private fun detach(errorCode: String, message: String) {
        channel.setMethodCallHandler(null)
        val pending = requestCoordinator.consume()
        activeWrite?.cancel(true)
        activeWrite = null
        ioExecutor.shutdownNow()
        if (pending != null) {
            cleanupStagedSource(pending.sourcePath)
            pending.result.error(errorCode, message, null)
        }
    }

    /**
     * Runs on the executor thread. It re-validates the source, because the file may change between
     * the picker launch and the write. It also compares the copied byte count with the reserved
     * length; for example, 1000 bytes reserved but 1200 copied throws.
     */
    private fun writeStagedFile(
        pending: PendingSaveRequest<Result>,
        uri: Uri,
    ): Map<String, Any> {
        val source = validateStagedSource(pending.sourcePath, pending.sourceLength)
        val output = activity.contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalStateException("Failed to open output stream")
        // `use` closes both streams even when the copy throws.
        val written = source.inputStream().use { input ->
            output.use { out ->
                SaveFileTransfer.copy(input, out)
            }
        }
        if (written != pending.sourceLength) {
            throw IllegalStateException("Staged file length changed")
        }
        // The display path and existence check are best-effort; their failures fall back to the
        // URI string and false rather than failing the save.
        val displayPath = runCatching { buildDisplayPath(uri) }.getOrElse { uri.toString() }
        val fileExists = runCatching { savedFileExists(uri) }.getOrDefault(false)
        return mapOf(
            "uri" to uri.toString(),
            "displayPath" to displayPath,
            "fileExists" to fileExists,
        )
    }

    /**
     * Throws IllegalArgumentException for a negative length, a path outside the cache, an
     * unreadable or non-regular file, or a size mismatch.
     */
    private fun validateStagedSource(sourcePath: String, expectedLength: Long): File {
        if (expectedLength < 0) throw IllegalArgumentException("Negative source length")
        val source = ownedStagedSource(sourcePath)
        if (!source.isFile || !source.canRead()) {
            throw IllegalArgumentException("Unreadable staged source")
        }
        if (source.length() != expectedLength) {
            throw IllegalArgumentException("Staged source length mismatch")
        }
        return source
    }

    private fun ownedStagedSource(sourcePath: String): File {
        // Canonicalising resolves `..` segments and symlinks before the prefix check.
        val source = File(sourcePath).canonicalFile
        // The trailing separator stops a sibling directory sharing the cache name's prefix from
        // matching, and rejects the cache directory itself.
        val ownedRoot = activity.cacheDir.canonicalFile.path + File.separator
        if (!source.path.startsWith(ownedRoot)) {
            throw IllegalArgumentException("Source is outside app cache")
        }
        return source
    }

    private fun cleanupStagedSource(sourcePath: String) {
        // All failures are swallowed, including paths outside the cache, so only files under the
        // cache are ever deleted.
        runCatching {
            val source = ownedStagedSource(sourcePath)
            if (source.exists()) source.delete()
        }
    }

    private fun savedFileExists(uri: Uri): Boolean =
        DocumentFile.fromSingleUri(activity, uri)?.exists() == true

    private fun buildDisplayPath(uri: Uri): String {
        // Tries a filesystem-style path first, then the provider's display name, then the raw URI
        // string.
        return resolveExternalStoragePath(uri)
            ?: queryDisplayName(uri)
            ?: uri.toString()
    }

    /**
     * Handles only external-storage document IDs of the form `volume:relative`. For example,
     * `primary:Documents/a.txt` gives the external storage root plus `/Documents/a.txt`, and
     * `1234-ABCD:notes.txt` gives `/storage/1234-ABCD/notes.txt`.
     */
    private fun resolveExternalStoragePath(uri: Uri): String? {
        if (!DocumentsContract.isDocumentUri(activity, uri)) return null
        if (uri.authority != "com.android.externalstorage.documents") return null
        val documentId = DocumentsContract.getDocumentId(uri)
        // The limit of 2 keeps any further colons inside the relative part.
        val parts = documentId.split(':', limit = 2)
        if (parts.size != 2) return null
        val volumeId = parts[0]
        val relativePath = parts[1]
        val root = if (volumeId.equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            "/storage/$volumeId"
        }
        return if (relativePath.isBlank()) {
            root
        } else {
            "$root/$relativePath"
        }
    }

    /**
     * Returns null when the query yields no cursor, no display-name column or no rows.
     */
    private fun queryDisplayName(uri: Uri): String? {
        val cursor: Cursor = activity.contentResolver.query(
            uri,
            arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        ) ?: return null
        return cursor.use {
            val index = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) {
                it.getString(index)
            } else {
                null
            }
        }
    }

    companion object {
        private const val CHANNEL = "com.ixsafen.otternotefive/save_file"
        /**
         * Codes cycle through 24832..32766 inclusive.
         */
        private const val REQUEST_CODE_MIN = 24832
        private const val REQUEST_CODE_MAX = 32766
        /**
         * Lives in the companion object, so the counter is shared across instances and keeps
         * advancing across `register` calls.
         */
        private var nextRequestCode = REQUEST_CODE_MIN

        private var instance: SaveFilePlugin? = null

        @Synchronized
        private fun allocateRequestCode(): Int {
            val requestCode = nextRequestCode
            // For example, after returning 32766 the next code is 24832.
            nextRequestCode = if (nextRequestCode >= REQUEST_CODE_MAX) {
                REQUEST_CODE_MIN
            } else {
                nextRequestCode + 1
            }
            return requestCode
        }

        /**
         * Fails any save still pending on the previous instance with ACTIVITY_REPLACED before the
         * new instance takes over the channel.
         */
        fun register(messenger: BinaryMessenger, activity: Activity) {
            instance?.detach(
                "ACTIVITY_REPLACED",
                "The Android activity changed before the save completed.",
            )
            instance = SaveFilePlugin(activity, messenger)
        }

        fun unregister(activity: Activity) {
            val plugin = instance ?: return
            // The identity check stops a late unregister from an older activity from tearing down
            // a newer registration.
            if (plugin.activity !== activity) return
            instance = null
            plugin.detach(
                "ACTIVITY_DETACHED",
                "The Android activity was destroyed before the save completed.",
            )
        }

        /**
         * The host activity must forward its results here; this returns false when no instance is
         * registered.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val plugin = instance ?: return false
            return plugin.onActivityResult(requestCode, resultCode, data)
        }
    }
}
