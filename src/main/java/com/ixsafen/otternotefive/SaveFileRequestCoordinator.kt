/*
 * Keeps one pending save request behind synchronized methods, since both the UI thread and the
 * write path touch it. `reserve` fills the slot only when it is empty.
 */
package com.ixsafen.otternotefive

class SaveFileRequestCoordinator<T> {
    private var pending: PendingSaveRequest<T>? = null

    @Synchronized
    fun reserve(result: T, sourcePath: String, sourceLength: Long, requestCode: Int): Boolean {
        if (pending != null) return false
        pending = PendingSaveRequest(result, sourcePath, sourceLength, requestCode)
        return true
    }

    @Synchronized
    fun get(requestCode: Int): PendingSaveRequest<T>? =
        pending?.takeIf { it.requestCode == requestCode }

    /**
     * Consume [requestCode] when supplied, or the active request for best-effort teardown.
     */
    @Synchronized
    fun consume(requestCode: Int? = null): PendingSaveRequest<T>? =
        if (
            requestCode == null ||
            pending?.requestCode == requestCode
        ) {
            pending.also { pending = null }
        } else {
            null
        }
}
