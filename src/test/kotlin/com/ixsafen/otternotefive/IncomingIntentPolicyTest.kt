/*
 * Checks IncomingIntentPolicy.evaluate, which takes an action, the intent's URI strings and a
 * readability probe, and returns whether to forward the intent or the reason it is refused.
 */
package com.ixsafen.otternotefive

import com.ixsafen.otternotefive.IncomingIntentPolicy.ACTION_SEND
import com.ixsafen.otternotefive.IncomingIntentPolicy.ACTION_SEND_MULTIPLE
import com.ixsafen.otternotefive.IncomingIntentPolicy.ACTION_VIEW
import com.ixsafen.otternotefive.IncomingIntentPolicy.evaluate
import org.junit.Assert.assertEquals
import org.junit.Test

class IncomingIntentPolicyTest {
    private val unreadable = IncomingIntentDecision(shouldForward = false, rejectionReason = "unreadable_uri")

    @Test
    fun otherActionsPassWithoutAnyCheck() {
        // Any call to this probe fails the test, so these cases show that evaluate returns without
        // probing at all.
        val never: (String) -> Boolean = { error("checked $it") }
        assertEquals(IncomingIntentDecision(shouldForward = true), evaluate(null, listOf("a"), never))
        assertEquals(IncomingIntentDecision(shouldForward = true), evaluate("android.intent.action.EDIT", emptyList(), never))
    }

    @Test
    fun fileActionsNeedAUriAndEveryUriReadable() {
        assertEquals(IncomingIntentDecision(shouldForward = false, rejectionReason = "missing_uri"), evaluate(ACTION_SEND, emptyList()) { true })
        assertEquals(IncomingIntentDecision(shouldForward = true), evaluate(ACTION_VIEW, listOf("a")) { true })

        val probed = mutableListOf<String>()
        // The duplicate "a" is probed only once and "b" is probed and found unreadable, so a
        // single unreadable URI refuses the whole set.
        assertEquals(unreadable, evaluate(ACTION_SEND_MULTIPLE, listOf("a", "a", "b")) { probed += it; it == "a" })
        assertEquals(listOf("a", "b"), probed)
        // A probe that throws counts as unreadable instead of letting the exception out.
        assertEquals(unreadable, evaluate(ACTION_VIEW, listOf("a")) { throw SecurityException("no grant") })
    }
}
