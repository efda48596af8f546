/*
 * Connects the ad code to a Flutter engine. It registers the banner view factory, opens the method
 * channel, gives the channel to GdtAdManager, and routes each incoming call by method name.
 * Arguments are read and defaulted here before they reach the manager. The application context
 * that register stores is needed later by initialize. Since calls only arrive through the channel
 * that register creates, register always runs first.
 */
package com.ixsafen.otternotefive.ads.gdt

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry

internal object GdtAdPlugin {
  private lateinit var applicationContext: Context

  fun register(
    messenger: BinaryMessenger,
    context: Context,
    platformViewRegistry: PlatformViewRegistry,
  ) {
    // Only the application context is kept, so a passed Activity is not held by this object.
    applicationContext = context.applicationContext
    platformViewRegistry.registerViewFactory(
      GdtAdConfig.bannerViewType,
      GdtBannerAdViewFactory(),
    )
    // The manager gets the channel before the handler is attached, so it can send events once
    // calls begin.
    MethodChannel(messenger, GdtAdConfig.channelName).also { channel ->
      GdtAdManager.setMethodChannel(channel)
      channel.setMethodCallHandler { call, result ->
        when (call.method) {
          GdtAdEvents.methodInitialize -> initialize(call, result)
          GdtAdEvents.methodUpdatePersonalizedAds -> updatePersonalizedAds(call, result)
          GdtAdEvents.methodShowSplashAd -> GdtAdManager.showSplashAd(call, result)
          GdtAdEvents.methodShowRewardVideo -> showRewardVideo(call, result)
          // The interstitial calls pass no arguments, only the result.
          GdtAdEvents.methodShowInterstitialAd -> GdtAdManager.showInterstitialAd(result)
          GdtAdEvents.methodDismissInterstitialAd -> GdtAdManager.dismissInterstitialAd(result)
          else -> result.notImplemented()
        }
      }
    }
  }

  private fun updatePersonalizedAds(call: MethodCall, result: MethodChannel.Result) {
    // A missing flag becomes false, so personalization and the legal gate default to off.
    GdtAdManager.updatePersonalizedAds(
      enabled = call.argument<Boolean>("enabled") ?: false,
      legalGateAllowed = call.argument<Boolean>("legalGateAllowed") ?: false,
      result = result,
    )
  }

  private fun initialize(call: MethodCall, result: MethodChannel.Result) {
    // Missing strings become "" after orEmpty and trim. A missing timeout becomes 0, which fails
    // GdtAdConfig.isValid. Reading it as a Number accepts either an Int or a Long from Dart before
    // toInt.
    val config = GdtAdConfig(
      appId = call.argument<String>("appId").orEmpty().trim(),
      splashAdUnitId = call.argument<String>("splashAdUnitId").orEmpty().trim(),
      rewardAdUnitId = call.argument<String>("rewardAdUnitId").orEmpty().trim(),
      bannerAdUnitId = call.argument<String>("bannerAdUnitId").orEmpty().trim(),
      interstitialAdUnitId = call.argument<String>("interstitialAdUnitId").orEmpty().trim(),
      loadTimeoutMs = call.argument<Number>("loadTimeoutMs")?.toInt() ?: 0,
    )
    GdtAdManager.initialize(
      context = applicationContext,
      newConfig = config,
      personalizedAdsEnabled = call.argument<Boolean>("personalizedAdsEnabled") ?: false,
      legalGateAllowed = call.argument<Boolean>("legalGateAllowed") ?: false,
      result = result,
    )
  }

  private fun showRewardVideo(call: MethodCall, result: MethodChannel.Result) {
    val sessionId = call.argument<String>("sessionId").orEmpty().trim()
    // A blank sessionId is reported through result.success with a failure map rather than
    // result.error, so Dart handles it on the same path as other load failures.
    if (sessionId.isBlank()) {
      result.success(
        GdtAdEvents.failure("reward_video_load_fail", "invalid_argument", "sessionId is required."),
      )
      return
    }
    GdtAdManager.showRewardVideo(sessionId, result)
  }
}
