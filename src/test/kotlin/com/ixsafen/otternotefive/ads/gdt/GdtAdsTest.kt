package com.ixsafen.otternotefive.ads.gdt

import android.view.ViewGroup
import com.ixsafen.otternotefive.AppHost
import com.ixsafen.otternotefive.ads.AdChannel
import com.ixsafen.otternotefive.ads.AdChannel.Companion.outcome
import com.ixsafen.otternotefive.MainActivity
import com.ixsafen.otternotefive.ads.FreshAds
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.managers.setting.GlobalSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GdtAdsTest {
    private val channel = "otternotefive/gdt_ads"
    /**
     * The reset has to come before launch so the new activity registers with managers that start
     * from nothing.
     */
    private val host = AppHost(out = {}).apply {
        FreshAds.reset()
        launch()
    }
    private val config = mapOf(
        "appId" to "1200012345",
        "splashAdUnitId" to "4000001",
        "rewardAdUnitId" to "4000002",
        "interstitialAdUnitId" to "4000004",
        "loadTimeoutMs" to 3000,
        "personalizedAdsEnabled" to true,
        "legalGateAllowed" to true,
    )
    /**
     * A splash request carries its own unit and timeout rather than reusing the initialize config.
     */
    private val splash = mapOf("splashAdUnitId" to "4000001", "loadTimeoutMs" to 3000)
    private val session = mapOf("sessionId" to "s1")

    private val ads = AdChannel(host, channel)

    @Test
    fun initializeGivesConsentAppliesTheFlagAndStartsOnce() {
        val first = host.send(channel, "initialize", config)
        assertFalse(first.answered)
        host.settle()
        assertEquals("init_success ok", outcome(first.value))
        assertTrue(GlobalSetting.agreePrivacyStrategy)
        // personalizedAdsEnabled true is read back from GlobalSetting as personalized state 0, and
        // false as 1.
        assertEquals(0, GlobalSetting.getPersonalizedState())

        // Started already: answered at once, without waiting for a start.
        val again = host.send(channel, "initialize", config + ("personalizedAdsEnabled" to false))
        assertEquals("init_success ok", outcome(again.value))
        // A repeat initialize still applies the personalization flag, even though the SDK is not
        // started again.
        assertEquals(1, GlobalSetting.getPersonalizedState())
    }

    @Test
    fun initializeNeedsTheLegalGateAndAUsableConfig() {
        // A closed legal gate is reported with code 1001. A placeholder splash unit is reported as
        // an invalid config.
        assertEquals("init_blocked 1001", outcome(ads.call("initialize", config + ("legalGateAllowed" to false))))
        assertEquals("init_fail invalid_config", outcome(ads.call("initialize", config + ("splashAdUnitId" to "SPLASH_PLACEHOLDER"))))
        // Neither refused call got as far as agreeing to the privacy strategy.
        assertFalse(GlobalSetting.agreePrivacyStrategy)
    }

    @Test
    fun personalizationIsGatedAndReadBackFromTheSdk() {
        val update = mapOf("enabled" to false, "legalGateAllowed" to true)
        assertEquals("personalization_update_blocked 1001", outcome(ads.call("updatePersonalizedAds", update + ("legalGateAllowed" to false))))
        assertEquals("personalization_updated ok", outcome(ads.call("updatePersonalizedAds", update)))
        assertEquals(1, GlobalSetting.getPersonalizedState())

        GlobalSetting.ignoreNextPersonalizedState()
        assertEquals("personalization_update_fail sdk_update_exception", outcome(ads.call("updatePersonalizedAds", update + ("enabled" to true))))
        ads.call("initialize", config)
        GlobalSetting.ignoreNextPersonalizedState()
        // Even on an already started SDK, initialize fails when the personalization flag does not
        // stick.
        assertEquals("init_fail personalization_update_failed", outcome(ads.call("initialize", config + ("personalizedAdsEnabled" to false))))
    }

    @Test
    fun splashAdShowsInItsActivityAndAnswersOnceDismissed() {
        ads.call("initialize", config)
        // host.call keeps the pending reply. The splash opens GdtSplashAdActivity on top and
        // answers only when it closes.
        val reply = host.call(channel, "showSplashAd", splash)
        assertTrue(host.top is GdtSplashAdActivity)
        assertEquals("splash_load_fail splash_busy", outcome(ads.call("showSplashAd", splash)))

        host.waitFor(5_000)
        assertEquals("splash_close close true", outcome(reply.value) + " ${(reply.value as Map<*, *>)["shown"]}")
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun splashNeedsAStartedSdkAnActivityAndAFullRequest() {
        // Readiness is checked before the request itself. Once started, a zero timeout is an
        // invalid config and a missing current activity is reported as unavailable.
        assertEquals("splash_load_fail sdk_not_ready", outcome(ads.call("showSplashAd", splash)))
        ads.call("initialize", config)
        assertEquals("splash_load_fail invalid_config", outcome(ads.call("showSplashAd", splash + ("loadTimeoutMs" to 0))))
        GdtAdManager.setCurrentActivity(null)
        assertEquals("splash_load_fail activity_unavailable", outcome(ads.call("showSplashAd", splash)))
    }

    @Test
    fun splashEndsOnNoFillOnLeavingAndOnItsTimeout() {
        ads.call("initialize", config)
        GDTAdSdk.nextLoad.noFill(5004, "no ad")
        assertEquals("splash_load_fail 5004", outcome(host.call(channel, "showSplashAd", splash).value))

        GDTAdSdk.nextLoad.unanswered()
        val left = host.call(channel, "showSplashAd", splash)
        host.back()
        assertEquals("splash_load_fail activity_destroyed", outcome(left.value))

        // The activity waits for the SDK's timeout plus 15 s.
        GDTAdSdk.nextLoad.unanswered()
        val timedOut = host.call(channel, "showSplashAd", splash)
        // With loadTimeoutMs 3000, the wait is 3 000 + 15 000 = 18 000 ms. At 17 900 ms nothing
        // has answered, and 100 ms more brings the timeout.
        host.waitFor(17_900)
        assertFalse(timedOut.answered)
        host.waitFor(100)
        assertEquals("splash_timeout timeout", outcome(timedOut.value))
    }

    @Test
    fun rewardVideoPushesItsSessionsEventsInOrder() {
        ads.call("initialize", config)
        // The call answers at once with load_start. Every later step of the session arrives only
        // as a pushed event.
        assertEquals("reward_video_load_start loading", outcome(ads.call("showRewardVideo", session)))
        // A second session is refused as busy while s1 is still running.
        assertEquals("reward_video_load_fail busy", outcome(ads.call("showRewardVideo", mapOf("sessionId" to "s2"))))

        host.waitFor(3_000)
        val expected = listOf("load_start loading", "loaded reward_video_loaded", "show reward_video_show", "rewarded rewarded", "close reward_video_close")
        assertEquals(expected.map { "reward_video_$it" }, ads.events())
        assertTrue(host.events.all { (it.third as Map<*, *>)["sessionId"] == "s1" })
        val rewarded = host.events[3].third as Map<*, *>
        assertEquals(listOf(true, 1, "points"), listOf(rewarded["rewardVerify"], rewarded["rewardAmount"], rewarded["rewardName"]))
        assertEquals(true, (host.events.last().third as Map<*, *>)["shown"])
    }

    @Test
    fun rewardVideoNeedsASessionAStartedSdkAndItsUnit() {
        // A blank sessionId is rejected before readiness is checked, because the SDK has not been
        // started yet here.
        assertEquals("reward_video_load_fail invalid_argument", outcome(ads.call("showRewardVideo", mapOf("sessionId" to " "))))
        assertEquals("reward_video_load_fail sdk_not_ready", outcome(ads.call("showRewardVideo", session)))
        ads.call("initialize", config - "rewardAdUnitId")
        assertEquals("reward_video_load_fail invalid_config", outcome(ads.call("showRewardVideo", session)))
    }

    @Test
    fun eachRewardSessionEndsWithOneTerminalEvent() {
        ads.call("initialize", config)
        GDTAdSdk.nextLoad.noFill(5004, "no ad")
        ads.call("showRewardVideo", session)
        // After a no fill the session ends with the SDK's code. The 30 s wait shows no later
        // timeout event follows.
        host.waitFor(30_000)
        assertEquals(listOf("reward_video_load_start loading", "reward_video_error 5004"), ads.events())

        host.events.clear()
        GDTAdSdk.nextLoad.unanswered()
        ads.call("showRewardVideo", session)
        // The reward load times out at 30 000 ms. At 29 900 ms only load_start exists, and drop(1)
        // skips it to leave the single terminal event.
        host.waitFor(29_900)
        assertEquals(1, host.events.size)
        host.waitFor(100)
        assertEquals("reward_video_error load_timeout", ads.events().drop(1).single())

        host.events.clear()
        GDTAdSdk.nextLoad.unanswered()
        ads.call("showRewardVideo", session)
        // Leaving the activity ends the session at once. The 30 s wait then shows that the timeout
        // adds no second error.
        host.back()
        host.waitFor(30_000)
        assertEquals("reward_video_error activity_destroyed", ads.events().drop(1).single())
    }

    @Test
    fun interstitialShowsUntilClosedOrDismissed() {
        ads.call("initialize", config)
        val closed = host.call(channel, "showInterstitialAd")
        // While one interstitial is loading or showing, a second request is refused as busy.
        assertEquals("interstitial_load_fail busy", outcome(ads.call("showInterstitialAd")))
        host.waitFor(5_000)
        // The close reply carries more keys than event and shown, so only those two are compared.
        assertEquals(mapOf("event" to "interstitial_closed", "shown" to true), (closed.value as Map<*, *>).filterKeys { it == "event" || it == "shown" })

        val dismissed = host.call(channel, "showInterstitialAd")
        host.waitFor(1_000)
        // Dismiss answers at once with null. The pending show call is answered separately with
        // interstitial_dismissed.
        val dismiss = host.call(channel, "dismissInterstitialAd")
        assertTrue(dismiss.answered)
        assertNull(dismiss.value)
        assertEquals("interstitial_dismissed close", outcome(dismissed.value))
    }

    @Test
    fun interstitialNeedsAStartedSdkAndItsUnit() {
        assertEquals("interstitial_load_fail sdk_not_ready", outcome(ads.call("showInterstitialAd")))
        ads.call("initialize", config - "interstitialAdUnitId")
        assertEquals("interstitial_load_fail invalid_config", outcome(ads.call("showInterstitialAd")))
    }

    @Test
    fun interstitialEndsOnNoFillTimeoutAndItsOwnActivityOnly() {
        ads.call("initialize", config)
        GDTAdSdk.nextLoad.noFill(5004, "no ad")
        assertEquals("interstitial_error 5004", outcome(host.call(channel, "showInterstitialAd").value))

        GDTAdSdk.nextLoad.unanswered()
        val timedOut = host.call(channel, "showInterstitialAd")
        // The interstitial request times out at 85 000 ms: nothing at 84 900 ms, the timeout 100
        // ms later.
        host.waitFor(84_900)
        assertFalse(timedOut.answered)
        host.waitFor(100)
        assertEquals("interstitial_timeout timeout", outcome(timedOut.value))

        // Another activity going away leaves the interstitial to its owner.
        GDTAdSdk.nextLoad.unanswered()
        val owned = host.call(channel, "showInterstitialAd")
        // A second activity is launched on top and then left. The interstitial stays pending until
        // its owner, MainActivity, is left by the second back.
        host.launch()
        host.back()
        assertFalse(owned.answered)
        host.back()
        assertEquals("interstitial_error activity_destroyed", outcome(owned.value))
    }

    @Test
    fun bannerViewHoldsALoadedBannerUntilDisposed() {
        // The requested refresh of 10 seconds comes out as 30 on the banner.
        val view = host.createView("otternotefive/gdt_banner_ad", mapOf("adUnitId" to "4000003", "refreshSeconds" to 10))!!
        val banner = (view.getView() as ViewGroup).getChildAt(0) as UnifiedBannerView
        // The banner is built on the current activity, not the application context.
        assertSame(host.mainActivity, banner.context)
        assertEquals(30, banner.refreshSeconds)
        assertTrue(banner.isValid())

        // Disposing takes the banner out of the container and leaves it no longer valid.
        view.dispose()
        assertEquals(0, (view.getView() as ViewGroup).childCount)
        assertFalse(banner.isValid())
    }

    @Test
    fun bannerViewStaysEmptyWithoutAUnitOrAnActivity() {
        val type = "otternotefive/gdt_banner_ad"
        // Without adUnitId, or with no current activity, the platform view is still created but
        // its container stays empty.
        assertEquals(0, (host.createView(type, mapOf("refreshSeconds" to 30))!!.getView() as ViewGroup).childCount)
        GdtAdManager.setCurrentActivity(null)
        assertEquals(0, (host.createView(type, mapOf("adUnitId" to "4000003"))!!.getView() as ViewGroup).childCount)
    }
}
