/*
 * Runs saveFile end to end: Dart sends a staged cache file's name, path and length, the activity
 * opens the create-document picker, and AppHost.pick answers it with a document of the
 * folder-backed provider. The reply is a map of the URI, a display path and fileExists, null on
 * cancel, or an error code. The staged source is removed after success, cancel and a failed write
 * alike.
 */
package com.ixsafen.otternotefive

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveFileTest {
    private val channel = "com.ixsafen.otternotefive/save_file"
    private val host = AppHost(out = {}).apply { launch() }

    private fun stage(name: String, text: String) = File(host.app.cacheDir, name).apply { writeText(text) }

    private fun saveFile(arguments: Map<String, Any?>) = host.call(channel, "saveFile", arguments)

    /**
     * sourceLength is read when the call is made, so it must still match when the picked document
     * is written.
     */
    private fun save(source: File, extra: Map<String, Any?> = emptyMap()) =
        saveFile(mapOf("fileName" to source.name, "sourcePath" to source.path, "sourceLength" to source.length()) + extra)

    private fun document(id: String) = DocumentsContract.buildDocumentUri(AppHost.DOCUMENTS_AUTHORITY, id)

    @Test
    fun stagedBytesLandAtThePickedDocument() {
        val source = stage("note.txt", "Otters hold hands")
        val initial = "content://${AppHost.DOCUMENTS_AUTHORITY}/tree/primary%3ADocuments"
        val reply = save(source, mapOf("initialDirectory" to initial))

        val picker = host.picker!!.second
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("note.txt", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Uri.parse(initial), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))

        val picked = document("primary:Documents/note.txt")
        host.pick(picked)
        val expected = mapOf(
            "uri" to picked.toString(),
            "displayPath" to "${Environment.getExternalStorageDirectory().absolutePath}/Documents/note.txt",
            "fileExists" to true,
        )
        assertEquals(expected, reply.value)
        assertEquals("Otters hold hands", File(host.documents, "Documents/note.txt").readText())
        assertFalse(source.exists())
    }

    @Test
    fun displayPathComesFromTheVolumeElseTheDisplayName() {
        // Each round stages s.txt again, because the previous save removed it, and pick waits for
        // the reply.
        val paths = listOf("1234-ABCD:c.txt", "plain.txt").map { id ->
            val reply = save(stage("s.txt", "x"))
            host.pick(document(id))
            (reply.value as Map<*, *>)["displayPath"]
        }
        // A volume id other than primary maps under /storage/<volume>; an id without a colon falls
        // back to the provider's display name, here plain.txt.
        assertEquals(listOf("/storage/1234-ABCD/c.txt", "plain.txt"), paths)
    }

    @Test
    fun cancelledPickerAnswersNullAndDropsTheStagedFile() {
        val source = stage("note.txt", "x")
        val reply = save(source)
        host.pick(null)

        assertTrue(reply.answered)
        assertNull(reply.value)
        assertFalse(source.exists())
    }

    @Test
    fun missingArgumentsAndForeignOrMismatchedSourcesAreRefused() {
        val source = stage("note.txt", "12345")
        // The sibling's path begins with the cache path, yet it lies outside the cache and is
        // refused.
        val sibling = File(host.app.cacheDir.path + "2", "note.txt").apply {
            parentFile!!.mkdirs()
            writeText("12345")
        }
        val codes = listOf(
            mapOf("sourceLength" to 5),
            mapOf("sourcePath" to source.path),
            mapOf("sourcePath" to sibling.path, "sourceLength" to 5),
            mapOf("sourcePath" to source.path, "sourceLength" to 4),
            mapOf("sourcePath" to source.path, "sourceLength" to -1),
        ).map { saveFile(it).errorCode }

        // A missing path or length gives INVALID_ARGUMENT; a file outside the cache, a wrong
        // length and a negative length give INVALID_SOURCE, and none of them opens a picker.
        assertEquals(listOf("INVALID_ARGUMENT", "INVALID_ARGUMENT", "INVALID_SOURCE", "INVALID_SOURCE", "INVALID_SOURCE"), codes)
        assertNull(host.picker)
        assertTrue(host.call(channel, "openFile").notImplemented)
    }

    @Test
    fun oneSaveAtATimeAndTheStagedFileMustKeepItsLength() {
        val source = stage("note.txt", "12345")
        val first = save(source)
        // The second save is refused while the first still waits on its picker.
        assertEquals("BUSY", save(stage("other.txt", "x")).errorCode)

        // The file grows from 5 to 6 bytes after the call, so when the picked document is written
        // the declared 5 no longer matches and the save fails.
        source.appendText("6")
        host.pick(document("primary:note.txt"))
        assertEquals("SAVE_ERROR", first.errorCode)
        assertFalse(source.exists())
    }

    @Test
    fun aPendingSaveIsAnsweredWhenItsActivityGoesAway() {
        val replaced = save(stage("a.txt", "x"))
        // A second launch brings up a new MainActivity, and the save pending on the old one is
        // answered with ACTIVITY_REPLACED.
        host.launch()
        assertEquals("ACTIVITY_REPLACED", replaced.errorCode)

        val detached = save(stage("b.txt", "x"))
        // back finishes the top activity, so its pending save ends with ACTIVITY_DETACHED.
        host.back()
        assertEquals("ACTIVITY_DETACHED", detached.errorCode)
    }
}
