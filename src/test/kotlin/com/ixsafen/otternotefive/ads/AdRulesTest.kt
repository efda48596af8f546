/*
 * Checks three ad helpers directly. RewardSessionCoordinator holds one reward session at a time
 * and moves it through loaded and showing only for the token that reserved it.
 * CurrentActivityStore reports the latest activity set while that activity is alive.
 * AdPersonalizationConfig turns the personalized flag into each network's value.
 */
package com.ixsafen.otternotefive.ads

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    @Test
    fun rewardSessionsFollowTheirTokenAndPhase() {
        val sessions = RewardSessionCoordinator<String>()
        val token = sessions.reserve("s1", "owner")!!
        // Only one session is held at a time, so a second reserve returns null even for the same
        // owner.
        assertNull(sessions.reserve("s2", "owner"))

        assertTrue(sessions.markLoaded(token))
        // Each phase change succeeds once per token; repeating it returns false.
        assertFalse(sessions.markLoaded(token))
        assertTrue(sessions.markShowing(token))
        assertFalse(sessions.markShowing(token))
        val completion = sessions.consume(token)!!
        assertEquals("s1" to true, completion.sessionId to completion.shown)
        assertNull(sessions.consume(token))

        // A stale token touches nothing of the next session, which may show straight from loading.
        val next = sessions.reserve("s2", "owner")!!
        assertFalse(sessions.markLoaded(token) || sessions.markShowing(token) || sessions.isCurrent(token))
        assertNull(sessions.consume(token))
        assertTrue(sessions.markShowing(next))
        // The owner is matched by identity: an equal but distinct string finds nothing.
        assertNull(sessions.consumeOwnedBy(String("owner".toCharArray())))
        assertEquals("s2", sessions.consumeOwnedBy("owner")?.sessionId)
    }

    @Test
    fun currentActivityIsTheLatestLiveOne() {
        val store = CurrentActivityStore()
        val older = Robolectric.buildActivity(Activity::class.java).setup()
        val newer = Robolectric.buildActivity(Activity::class.java).setup()
        store.set(newer.get())
        // Clearing an activity that is not the stored one leaves the store unchanged.
        store.clear(older.get())
        assertSame(newer.get(), store.current())

        newer.get().finish()
        // A finishing or destroyed activity is not reported, even when it was the last one set.
        assertNull(store.current())
        store.set(older.get())
        older.pause().stop().destroy()
        assertNull(store.current())
    }

    @Test
    fun personalizationFlagMapsToEachNetworksValue() {
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]", AdPersonalizationConfig.csjData(true))
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]", AdPersonalizationConfig.csjData(false))
        // gdtState maps true to 0 and false to 1, the reverse of the csj value strings.
        assertEquals(listOf(0, 1), listOf(true, false).map(AdPersonalizationConfig::gdtState))
    }
}
