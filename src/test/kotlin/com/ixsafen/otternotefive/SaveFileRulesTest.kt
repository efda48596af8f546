/*
 * Exercises the save path's Android-free parts: the initial-directory check, the coordinator that
 * holds one pending save keyed by its request code, and the stream copy loop.
 */
package com.ixsafen.otternotefive

import com.ixsafen.otternotefive.SaveFileInitialUriPolicy.contentUriOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException

class SaveFileRulesTest {
    @Test
    fun initialDirectoryMustBeAContentUriWithAnAuthority() {
        assertEquals("content://docs/tree/a", contentUriOrNull("  content://docs/tree/a "))
        assertEquals("CONTENT://docs/a", contentUriOrNull("CONTENT://docs/a"))
        // Null, blank, a file scheme, an empty authority and an authority with a space all give
        // null, while surrounding spaces are trimmed and the scheme is matched regardless of case.
        listOf(null, " ", "file:///sdcard/a", "content:///a", "content://do cs/a").forEach { assertNull(it, contentUriOrNull(it)) }
    }

    @Test
    fun coordinatorHoldsOneRequestUntilItsCodeIsConsumed() {
        val coordinator = SaveFileRequestCoordinator<String>()
        assertTrue(coordinator.reserve("first", "/a", 1, 7))
        // A second reserve fails while one request is held, whatever its request code.
        assertFalse(coordinator.reserve("second", "/b", 1, 8))

        assertNull(coordinator.get(8))
        assertEquals("first", coordinator.get(7)?.result)
        assertNull(coordinator.consume(8))
        assertEquals("first", coordinator.consume(7)?.result)
        assertNull(coordinator.consume(7))

        assertTrue(coordinator.reserve("third", "/c", 1, 9))
        // consume with no code takes whichever request is held.
        assertEquals("third", coordinator.consume()?.result)
        assertNull(coordinator.consume())
    }

    @Test
    fun transferRetriesZeroByteReadsAndStopsOnInterrupt() {
        // The reads return 0, then 2, then end of stream; the zero read is retried, so copy
        // returns 2 with two bytes of 7.
        val reads = ArrayDeque(listOf(0, 2, -1))
        val input = object : InputStream() {
            override fun read() = error("single-byte read")

            override fun read(buffer: ByteArray) = reads.removeFirst().also { if (it > 0) buffer.fill(7, 0, it) }
        }
        val output = ByteArrayOutputStream()
        assertEquals(2L, SaveFileTransfer.copy(input, output))
        assertArrayEquals(byteArrayOf(7, 7), output.toByteArray())

        // With the interrupt flag set, copy throws InterruptedIOException even on a readable
        // stream; Thread.interrupted clears the flag so later tests run normally.
        Thread.currentThread().interrupt()
        try {
            assertThrows(InterruptedIOException::class.java) { SaveFileTransfer.copy(ByteArrayInputStream(byteArrayOf(1)), output) }
        } finally {
            Thread.interrupted()
        }
    }
}
