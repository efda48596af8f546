/*
 * Checks GdtAdConfig's validity rules and InterstitialSessionCoordinator's token-guarded session
 * steps as plain JUnit tests, with no Android runtime or ad SDK involved.
 */
package com.ixsafen.otternotefive.ads.gdt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GdtAdRulesTest {
    @Test
    fun configNeedsAppSplashAndTimeoutWithoutPlaceholders() {
        // Only app, splash unit and timeout are filled in. With the empty strings, neither reward
        // nor interstitial counts as configured.
        val config = GdtAdConfig("1200012345", "4000001", "", "", "", 3000)
        assertTrue(config.isValid)
        // A blank app id counts as missing, not only an empty one.
        assertFalse(config.copy(appId = " ").isValid)
        assertFalse(config.copy(splashAdUnitId = "splash_placeholder").isValid)
        assertFalse(config.copy(loadTimeoutMs = 0).isValid)
        assertFalse(config.isRewardConfigured || config.isInterstitialConfigured)
        assertTrue(config.copy(rewardAdUnitId = "4000002").isRewardConfigured)
        // Placeholder text is refused in upper case here and in lower case on the splash unit.
        assertFalse(config.copy(interstitialAdUnitId = "X_PLACEHOLDER").isInterstitialConfigured)
    }

    @Test
    fun interstitialSessionsFollowTheirTokenShowOnceAndDismiss() {
        val sessions = InterstitialSessionCoordinator<String, String>()
        // Only one session can be reserved at a time. The second reserve gets null, and nothing
        // can be shown before an ad is installed.
        val token = sessions.reserve("result")!!
        assertNull(sessions.reserve("other"))
        assertNull(sessions.takeAdForShow(token))

        assertTrue(sessions.installAd(token, "ad"))
        assertEquals("ad", sessions.takeAdForShow(token))
        // The ad is handed out once. A second take for the same token gets null.
        assertNull(sessions.takeAdForShow(token))
        assertTrue(sessions.markExposed(token))
        // Consuming with exposure reports the reserved result together with exposed true and ends
        // the session, so the later consume finds nothing.
        assertEquals(InterstitialSessionCoordinator.Completion("result", true), sessions.consumeWithExposure(token))
        assertNull(sessions.consume(token))

        // A stale token reaches nothing; dismiss ends the next session without one.
        val next = sessions.reserve("next")!!
        // A token from a finished session is refused by installAd, markExposed and isCurrent, even
        // while a newer session is active.
        assertFalse(sessions.installAd(token, "stale") || sessions.markExposed(token) || sessions.isCurrent(token))
        assertTrue(sessions.installAd(next, "ad2"))
        // dismiss needs no token. It ends whichever session is active and reports exposed false
        // because markExposed was never called.
        assertEquals(InterstitialSessionCoordinator.Dismissed("ad2", "next", false), sessions.dismiss())
        assertNull(sessions.dismiss())
        assertNull(sessions.consume(next))
    }
}
