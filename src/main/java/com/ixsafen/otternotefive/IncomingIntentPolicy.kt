/*
 * Decides whether an incoming view or share intent may go on, given its URI strings and a
 * readability check supplied by the caller; any other action always passes.
 */
package com.ixsafen.otternotefive

object IncomingIntentPolicy {
    const val ACTION_VIEW = "android.intent.action.VIEW"
    const val ACTION_SEND = "android.intent.action.SEND"
    const val ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE"

    private val externalFileActions =
        setOf(ACTION_VIEW, ACTION_SEND, ACTION_SEND_MULTIPLE)

    fun evaluate(
        action: String?,
        uriStrings: List<String>,
        canRead: (String) -> Boolean,
    ): IncomingIntentDecision {
        // A null or unrelated action is outside the set, so it is forwarded without looking at its
        // URIs.
        if (action !in externalFileActions) {
            return IncomingIntentDecision(shouldForward = true)
        }

        if (uriStrings.isEmpty()) {
            return IncomingIntentDecision(
                shouldForward = false,
                rejectionReason = "missing_uri",
            )
        }

        // Each duplicate is checked once, and a check that throws counts as unreadable, so one bad
        // URI out of three rejects the whole intent.
        val hasUnreadableUri = uriStrings
            .distinct()
            .any { uriString -> !runCatching { canRead(uriString) }.getOrDefault(false) }

        return if (hasUnreadableUri) {
            IncomingIntentDecision(
                shouldForward = false,
                rejectionReason = "unreadable_uri",
            )
        } else {
            IncomingIntentDecision(shouldForward = true)
        }
    }
}
