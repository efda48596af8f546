/*
 * Accepts a string as an initial save location only if it parses as a content URI with an
 * authority, and returns it trimmed but otherwise unchanged, or else null.
 */
package com.ixsafen.otternotefive

import java.net.URI

object SaveFileInitialUriPolicy {
    fun contentUriOrNull(value: String?): String? {
        val trimmed = value?.trim()
        if (trimmed.isNullOrEmpty()) {
            return null
        }

        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals("content", ignoreCase = true)) {
            return null
        }

        val authority = uri.rawAuthority
        if (authority.isNullOrBlank()) {
            return null
        }

        return trimmed
    }
}
