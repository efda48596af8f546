/*
 * Launches MainActivity once and probes each channel with a cheap call to show its handler is
 * registered: the intent channel answers, the save channel validates an empty map, both ad
 * channels refuse a blocked legal gate, and the banner view type builds a view.
 */
package com.ixsafen.otternotefive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersEveryChannelAndTheBannerViewType() {
        val host = AppHost(out = {})
        host.launch()

        val rejection = host.call("com.ixsafen.otternotefive/incoming_intent", "takePendingRejection")
        assertTrue(rejection.answered && !rejection.notImplemented)
        assertEquals(
            "INVALID_ARGUMENT",
            host.call("com.ixsafen.otternotefive/save_file", "saveFile", emptyMap<String, Any>()).errorCode,
        )
        val blocked = mapOf("legalGateAllowed" to false)
        // The two ad channels word the same block differently: init_fail for one, init_blocked for
        // the other.
        assertEquals("init_fail", (host.call("otternotefive/csj_ads", "initialize", blocked).value as Map<*, *>)["event"])
        assertEquals("init_blocked", (host.call("otternotefive/gdt_ads", "initialize", blocked).value as Map<*, *>)["event"])
        assertNotNull(host.createView("otternotefive/gdt_banner_ad", emptyMap<String, Any>()))
    }
}
