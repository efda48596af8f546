/*
 * Drives the otternotefive/csj_ads channel through AppHost against TTAdSdk, whose failNextStart
 * and nextLoad steer the next start and load. Replies and pushed events are maps, read as "event
 * code" by AdChannel.outcome. Initialize starts the SDK once and answers every caller queued while
 * it starts. Splash ads run in CsjSplashAdActivity and answer when it closes. Reward videos answer
 * at once with load_start and report everything after that as pushed events for their session.
 */
package com.ixsafen.otternotefive.ads

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.ixsafen.otternotefive.AppHost
import com.ixsafen.otternotefive.ads.AdChannel.Companion.outcome
import com.ixsafen.otternotefive.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CsjAdsTest {
    private val channel = "otternotefive/csj_ads"
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, its own
     * FreshAds.reset call and its own launch.
     */
    private val host = AppHost(out = {}).apply {
        FreshAds.reset()
        launch()
    }
    private val config = mapOf(
        "appId" to "5001121",
        "splashAdUnitId" to "887654321",
        "loadTimeoutMs" to 3500,
        "personalizedAdsEnabled" to true,
        "legalGateAllowed" to true,
    )
    private val splash = mapOf("appId" to "5001121", "splashAdUnitId" to "887654321", "loadTimeoutMs" to 3500)
    private val session = mapOf("sessionId" to "s1")

    private val ads = AdChannel(host, channel)

    private fun personalized() = TTAdSdk.config!!.customController!!.isPersonalizedAdsAllowed()

    @Test
    fun initializeStartsTheSdkOnceAndQueuesCallersMeanwhile() {
        // send does not settle, so the SDK start stays pending and both calls remain unanswered
        // until settle runs.
        val first = host.send(channel, "initialize", config)
        val second = host.send(channel, "initialize", config)
        assertFalse(first.answered || second.answered)
        host.settle()
        assertEquals(listOf("init_success init_success", "init_success init_success"), listOf(outcome(first.value), outcome(second.value)))
        assertTrue(TTAdSdk.isSdkReady())

        // Already started: answered at once, with the flag applied again.
        assertEquals("init_success init_success", outcome(ads.call("initialize", config + ("personalizedAdsEnabled" to false))))
        assertEquals(AdPersonalizationConfig.csjData(false), TTAdSdk.config!!.data)
        assertFalse(personalized())
    }

    @Test
    fun initializeNeedsTheLegalGateAndAFullConfig() {
        val blocked = ads.call("initialize", config + ("legalGateAllowed" to false))
        // A blocked gate answers with code 1001 and message legal_gate_blocked, and the SDK stays
        // not ready.
        assertEquals("init_fail 1001 legal_gate_blocked", "${outcome(blocked)} ${blocked["message"]}")
        assertEquals("init_fail invalid_config", outcome(ads.call("initialize", config + ("splashAdUnitId" to " "))))
        assertFalse(TTAdSdk.isSdkReady())
    }

    @Test
    fun aFailedStartFailsEveryQueuedCallerAndCanBeRetried() {
        // Both queued callers get the same failure code, and a later initialize succeeds, so the
        // failure is not kept.
        TTAdSdk.failNextStart(4001, "network unreachable")
        val first = host.send(channel, "initialize", config)
        val second = host.send(channel, "initialize", config)
        host.settle()
        assertEquals(listOf("init_fail 4001", "init_fail 4001"), listOf(outcome(first.value), outcome(second.value)))

        assertEquals("init_success init_success", outcome(ads.call("initialize", config)))
        assertTrue(TTAdSdk.isSdkReady())
    }

    @Test
    fun personalizationIsGatedAndKeptUntilTheStartCompletes() {
        val update = mapOf("enabled" to false, "legalGateAllowed" to true)
        assertEquals("init_fail personalization_update_blocked", outcome(ads.call("updatePersonalizedAds", update + ("legalGateAllowed" to false))))
        // Before any initialize nothing is kept: the start uses initialize's own flag.
        assertEquals("personalization_updated ok", outcome(ads.call("updatePersonalizedAds", update)))
        host.send(channel, "initialize", config)
        assertEquals(AdPersonalizationConfig.csjData(true), TTAdSdk.config!!.data)

        // An update sent while the start is pending is answered once the start completes, and its
        // false value then replaces the start's true.
        val whileStarting = host.send(channel, "updatePersonalizedAds", update)
        host.settle()
        assertEquals("personalization_updated ok", outcome(whileStarting.value))
        assertEquals(AdPersonalizationConfig.csjData(false), TTAdSdk.config!!.data)
        assertFalse(personalized())

        // After the start, updates apply at once to both the config data and the controller's
        // isPersonalizedAdsAllowed.
        assertEquals("personalization_updated ok", outcome(ads.call("updatePersonalizedAds", update + ("enabled" to true))))
        assertEquals(AdPersonalizationConfig.csjData(true), TTAdSdk.config!!.data)
        assertTrue(personalized())
    }

    @Test
    fun splashAdShowsInItsActivityAndAnswersOnceClosed() {
        ads.call("initialize", config)
        val reply = host.call(channel, "showSplashAd", splash)
        // call settles, so the splash activity is already on top while its reply is still open.
        assertTrue(host.top is CsjSplashAdActivity)
        // A second splash while one is showing fails at once with splash_busy, and the first stays
        // open.
        assertEquals("splash_load_fail splash_busy", outcome(ads.call("showSplashAd", splash)))
        assertFalse(reply.answered)

        // The splash closes within the 5 s wait, and the reply carries code 2 with shown true; the
        // activity finishes, so MainActivity is back on top.
        host.waitFor(5_000)
        assertEquals("splash_close 2 true", outcome(reply.value) + " ${(reply.value as Map<*, *>)["shown"]}")
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun splashNeedsAReadySdkAnActivityAndAFullRequest() {
        assertEquals("splash_load_fail sdk_not_ready", outcome(ads.call("showSplashAd", splash)))
        ads.call("initialize", config)
        assertEquals("splash_load_fail invalid_config", outcome(ads.call("showSplashAd", splash + ("loadTimeoutMs" to 0))))
        // With the stored activity cleared, the splash has no activity to show in.
        CsjAdManager.setCurrentActivity(null)
        assertEquals("splash_load_fail activity_unavailable", outcome(ads.call("showSplashAd", splash)))
    }

    @Test
    fun splashEndsOnNoFillOnLeavingAndOnItsTimeout() {
        ads.call("initialize", config)
        TTAdSdk.nextLoad.noFill(40001, "no fill")
        assertEquals("splash_load_fail 40001", outcome(host.call(channel, "showSplashAd", splash).value))

        // unanswered keeps the next load pending, so the splash activity stays until it is left.
        TTAdSdk.nextLoad.unanswered()
        val left = host.call(channel, "showSplashAd", splash)
        // back finishes the splash activity, and its pending reply ends with activity_destroyed.
        host.back()
        assertEquals("splash_load_fail activity_destroyed", outcome(left.value))

        // The activity waits for the SDK's own timeout plus 2.5 s, and at least 6 s.
        TTAdSdk.nextLoad.unanswered()
        // With 5000 ms the wait is 5000 + 2500 = 7500 ms, above the 6 s floor, so nothing has
        // answered at 7400 ms and the timeout arrives by 7500 ms.
        val timedOut = host.call(channel, "showSplashAd", splash + ("loadTimeoutMs" to 5000))
        host.waitFor(7_400)
        assertFalse(timedOut.answered)
        host.waitFor(100)
        assertEquals("splash_timeout timeout", outcome(timedOut.value))
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun rewardVideoPushesItsSessionsEventsInOrder() {
        ads.call("initialize", config)
        // The reply only confirms that the load started; everything after that arrives as pushed
        // events.
        assertEquals(mapOf("ok" to true, "event" to "reward_video_load_start"), ads.call("showRewardVideo", session))
        // A second session is refused as busy while s1 is held.
        assertEquals("reward_video_load_fail busy", outcome(ads.call("showRewardVideo", mapOf("sessionId" to "s2"))))

        // Within 3 s the load, show, reward and close all happen, each pushing one event in that
        // order.
        host.waitFor(3_000)
        val expected = listOf("load_start", "loaded", "show", "rewarded", "close").map { "reward_video_$it reward_video_$it" }
        assertEquals(expected, ads.events())
        assertTrue(host.events.all { (it.third as Map<*, *>)["sessionId"] == "s1" })
        assertEquals(true, (host.events.last().third as Map<*, *>)["shown"])
    }

    @Test
    fun rewardVideoNeedsASessionAndInitializesItselfOnce() {
        assertEquals("reward_video_load_fail invalid_argument", outcome(ads.call("showRewardVideo")))
        assertEquals("reward_video_load_fail sdk_not_ready", outcome(ads.call("showRewardVideo", session)))
        // The stored config is blocked again by the automatic init, which is not retried.
        ads.call("initialize", config + ("legalGateAllowed" to false))
        assertEquals("reward_video_load_fail sdk_not_ready", outcome(ads.call("showRewardVideo", session)))

        host.send(channel, "initialize", config)
        // Sent before settle, so it arrives while the start is still pending, and it is answered
        // with load_start once settle completes the start.
        val reply = host.send(channel, "showRewardVideo", session)
        host.settle()
        assertEquals("reward_video_load_start", (reply.value as Map<*, *>)["event"])
    }

    @Test
    fun eachRewardSessionEndsWithOneTerminalEvent() {
        ads.call("initialize", config)
        TTAdSdk.nextLoad.noFill(40002, "no fill")
        ads.call("showRewardVideo", session)
        // A no-fill load pushes load_fail with the network's code, and the session ends there.
        host.waitFor(30_000)
        assertEquals(listOf("reward_video_load_start reward_video_load_start", "reward_video_load_fail 40002"), ads.events())

        host.events.clear()
        TTAdSdk.nextLoad.unanswered()
        ads.call("showRewardVideo", session)
        // The load timeout is 30 s: at 29.9 s only load_start has been pushed, and the next 100 ms
        // bring the error.
        host.waitFor(29_900)
        assertEquals(1, host.events.size)
        host.waitFor(100)
        assertEquals("reward_video_error load_timeout", ads.events().drop(1).single())

        host.events.clear()
        TTAdSdk.nextLoad.unanswered()
        ads.call("showRewardVideo", session)
        // Leaving ends the session at once with activity_destroyed, and single() after the 30 s
        // wait shows that no timeout event follows it.
        host.back()
        host.waitFor(30_000)
        assertEquals("reward_video_error activity_destroyed", ads.events().drop(1).single())
    }
}
