/*
 * Connects the method channel named in CsjAdConfig to CsjAdManager. register stores the
 * application context, hands the channel to CsjAdManager and routes each call by method name.
 * Handlers read arguments, fill defaults for missing ones and leave the reply to CsjAdManager,
 * while unknown methods get notImplemented.
 */
package com.ixsafen.otternotefive.ads

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object CsjAdPlugin {
  private lateinit var applicationContext: Context

  fun register(
    messenger: BinaryMessenger,
    context: Context,
  ) {
    // Assigned before the handler is installed, so no call can reach a handler while this lateinit
    // field is unset.
    applicationContext = context.applicationContext
    MethodChannel(messenger, CsjAdConfig.channelName).apply {
      CsjAdManager.setMethodChannel(this)
      setMethodCallHandler { call, result ->
        when (call.method) {
          CsjAdEvents.methodInitialize -> handleInitialize(call, result)
          CsjAdEvents.methodUpdatePersonalizedAds -> handleUpdatePersonalizedAds(call, result)
          CsjAdEvents.methodShowSplashAd -> CsjAdManager.showSplashAd(call, result)
          CsjAdEvents.methodShowRewardVideo -> handleShowRewardVideo(call, result)
          else -> result.notImplemented()
        }
      }
    }
  }

  private fun handleUpdatePersonalizedAds(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    val enabled = call.argument<Boolean>("enabled") ?: false
    val legalGateAllowed = call.argument<Boolean>("legalGateAllowed") ?: false
    CsjAdManager.updatePersonalizedAds(
      enabled = enabled,
      legalGateAllowed = legalGateAllowed,
      result = result,
    )
  }

  private fun handleShowRewardVideo(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    val sessionId = call.argument<String>(CsjAdConfig.extraSessionId)
    // A missing sessionId is answered through success with an ok-false load-fail map, not a
    // channel error, and the manager is not called.
    if (sessionId == null) {
      result.success(CsjAdEvents.rewardVideoLoadFail("invalid_argument", "sessionId is required"))
      return
    }
    CsjAdManager.showRewardVideo(
      context = applicationContext,
      sessionId = sessionId,
      result = result,
    )
  }

  private fun handleInitialize(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    // Strings are trimmed and null becomes an empty string; useMediation defaults to true but both
    // consent flags to false, and a loadTimeoutMs of 2.7 truncates to 2, with 0 when missing.
    val config = CsjAdManager.InitConfig(
      appId = call.argument<String>(CsjAdConfig.extraAppId)?.trim().orEmpty(),
      splashAdUnitId = call.argument<String>(CsjAdConfig.extraSplashAdUnitId)?.trim().orEmpty(),
      appName = call.argument<String>("appName")?.trim().orEmpty(),
      useMediation = call.argument<Boolean>("useMediation") ?: true,
      loadTimeoutMs = call.argument<Number>(CsjAdConfig.extraLoadTimeoutMs)?.toInt() ?: 0,
      personalizedAdsEnabled = call.argument<Boolean>("personalizedAdsEnabled") ?: false,
      legalGateAllowed = call.argument<Boolean>("legalGateAllowed") ?: false,
    )
    CsjAdManager.initialize(
      context = applicationContext,
      config = config,
      result = result,
    )
  }
}
