/*
 * Copies a stream in 64 KiB chunks and checks the thread's interrupt flag before each read, so
 * `Future.cancel(true)` can stop a save between chunks.
 */
package com.ixsafen.otternotefive

import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

object SaveFileTransfer {
    const val BUFFER_SIZE = 64 * 1024

    /** Copies [input] to [output]; returns the number of bytes copied. */
    fun copy(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var copied = 0L
        // If the thread is interrupted, this throws InterruptedIOException instead of returning a
        // partial count.
        while (!Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) {
                output.flush()
                return copied
            }
            // A zero-byte read simply loops again.
            if (read == 0) continue
            output.write(buffer, 0, read)
            copied += read
        }
        throw InterruptedIOException("Save transfer was cancelled")
    }
}
