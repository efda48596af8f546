/*
 * Drives MainActivity through AppHost with launch and new intents and checks two outcomes: the
 * intent the activity ends up holding, and the rejections queued for Dart. A refused intent leaves
 * the activity with a plain launcher intent and queues a map of its action and reason. Forwarded
 * intents keep their action and data.
 */
package com.ixsafen.otternotefive

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IncomingIntentTest {
    private val host = AppHost(out = {})
    /**
     * A file URI in the app cache with real bytes behind it, the readable case.
     */
    private val readable = Uri.fromFile(File(host.app.cacheDir, "note.txt").apply { writeText("otter") })
    /**
     * The host registers no provider for this authority, so this URI cannot be read.
     */
    private val missing = Uri.parse("content://nothing.here/doc/1")

    /**
     * Each call hands Dart the oldest queued rejection, or null once the queue is empty.
     */
    private fun take() = host.call("com.ixsafen.otternotefive/incoming_intent", "takePendingRejection").value

    private fun rejection(action: String, reason: String) = mapOf("action" to action, "reason" to reason)

    @Test
    fun unreadableLaunchRunsAsAPlainLaunchAndQueuesItsRejection() {
        val activity = host.launch(Intent(Intent.ACTION_VIEW, missing))

        // The refused intent is not what the activity sees: it holds a launcher intent, so Flutter
        // starts as it would after a plain launch.
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertTrue(activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertNull(activity.intent.data)
        assertEquals(rejection(Intent.ACTION_VIEW, "unreadable_uri"), take())
        assertNull(take())
    }

    @Test
    fun readableUrisAndOtherActionsReachFlutterUnchanged() {
        val activity = host.launch(Intent(Intent.ACTION_VIEW, readable))
        assertEquals(readable, activity.intent.data)

        File(host.documents, "a.txt").writeText("otter")
        // The encoded id primary:a.txt maps to a.txt in host.documents, written just above, so the
        // folder provider can open it.
        val document = Uri.parse("content://${AppHost.DOCUMENTS_AUTHORITY}/document/primary%3Aa.txt")
        host.deliver(Intent(Intent.ACTION_VIEW, document))
        assertEquals(document, activity.intent.data)

        // EDIT is not one of the checked actions, so even an unreadable URI passes and queues
        // nothing.
        host.deliver(Intent(Intent.ACTION_EDIT, missing))
        assertEquals(Intent.ACTION_EDIT, activity.intent.action)
        assertNull(take())
    }

    @Test
    fun rejectedNewIntentsAreQueuedOldestFirst() {
        val activity = host.launch()
        // A SEND with no stream carries no URI at all, which gives missing_uri rather than
        // unreadable_uri.
        host.deliver(Intent(Intent.ACTION_SEND))
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        host.deliver(
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(readable, missing)),
        )
        // A ClipData URI is checked too.
        host.deliver(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, readable).apply { clipData = ClipData.newRawUri("", missing) })

        assertEquals(rejection(Intent.ACTION_SEND, "missing_uri"), take())
        assertEquals(rejection(Intent.ACTION_SEND_MULTIPLE, "unreadable_uri"), take())
        assertEquals(rejection(Intent.ACTION_SEND, "unreadable_uri"), take())
        assertNull(take())
    }

    @Test
    fun onlyReadableFilesAndContentPassWhateverTheSchemeCase() {
        val activity = host.launch()
        // An upper-case FILE scheme is still treated as a file URI.
        host.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("FILE://${readable.path}")))
        assertEquals(Intent.ACTION_VIEW, activity.intent.action)

        // A web URI, a directory and a file that does not exist are each refused as unreadable.
        listOf(Uri.parse("https://example.com/note.txt"), Uri.fromFile(host.app.cacheDir), Uri.parse("$readable.gone"))
            .forEach { host.deliver(Intent(Intent.ACTION_VIEW, it)) }
        repeat(3) { assertEquals(rejection(Intent.ACTION_VIEW, "unreadable_uri"), take()) }
        assertNull(take())
    }
}
