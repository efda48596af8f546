/*
 * Result of the incoming-intent check: whether to forward it, and why not.
 */
package com.ixsafen.otternotefive

data class IncomingIntentDecision(
    val shouldForward: Boolean,
    val rejectionReason: String? = null,
)
