/*
 * Builds the plain maps that report initialization, personalization, splash and reward-video
 * outcomes. Every map carries ok, event, code and message, with ok false only for failures, and
 * every reward-video map adds sessionId. The four method constants are the names CsjAdPlugin
 * dispatches on. Helpers such as invalidConfig and splashSdkNotReady delegate to initFail or
 * splashLoadFail, so they keep that event and only fix the code.
 */
package com.ixsafen.otternotefive.ads

internal object CsjAdEvents {
  const val methodInitialize: String = "initialize"
  const val methodUpdatePersonalizedAds: String = "updatePersonalizedAds"
  const val methodShowSplashAd: String = "showSplashAd"
  const val eventInitSuccess: String = "init_success"
  const val eventInitFail: String = "init_fail"
  const val eventSplashLoadFail: String = "splash_load_fail"
  const val eventSplashRenderFail: String = "splash_render_fail"
  const val eventSplashTimeout: String = "splash_timeout"
  const val eventSplashClose: String = "splash_close"
  const val eventSplashShow: String = "splash_show"
  const val methodShowRewardVideo: String = "showRewardVideo"
  const val eventRewardVideoLoaded: String = "reward_video_loaded"
  const val eventRewardVideoLoadStart: String = "reward_video_load_start"
  const val eventRewardVideoLoadFail: String = "reward_video_load_fail"
  const val eventRewardVideoClose: String = "reward_video_close"
  const val eventRewardVideoShow: String = "reward_video_show"
  const val eventRewardVideoRewarded: String = "reward_video_rewarded"
  const val eventRewardVideoError: String = "reward_video_error"

  /**
   * code repeats the event name, so a receiver switching on code sees init_success rather than a
   * generic value.
   */
  fun initSuccess(): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventInitSuccess,
    "code" to eventInitSuccess,
    "message" to "Initialization completed.",
  )

  /**
   * The event here is a literal with no matching constant, code is the fixed "ok", and
   * personalizedAdsEnabled echoes the argument.
   */
  fun personalizationUpdated(enabled: Boolean): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to "personalization_updated",
    "code" to "ok",
    "message" to "CSJ personalization preference updated.",
    "personalizedAdsEnabled" to enabled,
  )

  /**
   * code is Any? so numeric codes such as legalGateBlockedCode and string codes both fit; it is
   * stored as given, null included.
   */
  fun initFail(code: Any?, message: String): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventInitFail,
    "code" to code,
    "message" to message,
  )

  /**
   * Keeps the init_fail event with code "invalid_config"; the default message names the two fields
   * expected from the caller.
   */
  fun invalidConfig(message: String = "missing appId or splashAdUnitId"): Map<String, Any?> =
    initFail("invalid_config", message)

  fun legalGateBlocked(): Map<String, Any?> =
    initFail(CsjAdConfig.legalGateBlockedCode, "legal_gate_blocked")

  fun splashLoadFail(code: Any?, message: String): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventSplashLoadFail,
    "code" to code,
    "message" to message,
  )

  fun splashRenderFail(code: Any?, message: String): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventSplashRenderFail,
    "code" to code,
    "message" to message,
  )

  fun splashTimeout(): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventSplashTimeout,
    "code" to "timeout",
    "message" to "Splash ad timed out before close.",
  )

  /**
   * ok stays true for a close; shown tells whether the ad was displayed first, and closeType
   * becomes code.
   */
  fun splashClose(closeType: Any?, message: String, shown: Boolean): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventSplashClose,
    "code" to closeType,
    "message" to message,
    "shown" to shown,
  )

  fun splashShow(): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventSplashShow,
    "code" to "splash_show",
    "message" to "Splash ad shown.",
  )

  /**
   * These three share the splash_load_fail event and differ only in their fixed code, with
   * launch_failed also taking a caller message.
   */
  fun splashSdkNotReady(): Map<String, Any?> = splashLoadFail("sdk_not_ready", "CSJ SDK is not ready.")

  fun splashActivityUnavailable(): Map<String, Any?> =
    splashLoadFail("activity_unavailable", "Current activity is unavailable.")

  fun splashLaunchFailed(message: String): Map<String, Any?> = splashLoadFail("launch_failed", message)

  fun rewardVideoLoadStart(sessionId: String): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventRewardVideoLoadStart,
    "code" to eventRewardVideoLoadStart,
    "message" to "Reward video load started.",
    "sessionId" to sessionId,
  )

  fun rewardVideoLoaded(sessionId: String): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventRewardVideoLoaded,
    "code" to eventRewardVideoLoaded,
    "message" to "Reward video loaded.",
    "sessionId" to sessionId,
  )

  /**
   * sessionId defaults to null so a failure found before any session exists can still be reported,
   * as CsjAdPlugin does for a missing sessionId; the key is then present with a null value.
   */
  fun rewardVideoLoadFail(code: Any?, message: String, sessionId: String? = null): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventRewardVideoLoadFail,
    "code" to code,
    "message" to message,
    "sessionId" to sessionId,
  )

  fun rewardVideoShow(sessionId: String): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventRewardVideoShow,
    "code" to eventRewardVideoShow,
    "message" to "Reward video shown.",
    "sessionId" to sessionId,
  )

  fun rewardVideoClose(sessionId: String, shown: Boolean): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventRewardVideoClose,
    "code" to eventRewardVideoClose,
    "message" to "Reward video closed.",
    "sessionId" to sessionId,
    "shown" to shown,
  )

  /**
   * rewardVerify, rewardAmount and rewardName are stored without checks, and rewardName may be
   * null.
   */
  fun rewardVideoRewarded(
    sessionId: String,
    rewardVerify: Boolean,
    rewardAmount: Int,
    rewardName: String?,
  ): Map<String, Any?> = mapOf(
    "ok" to true,
    "event" to eventRewardVideoRewarded,
    "code" to eventRewardVideoRewarded,
    "message" to "Reward video rewarded.",
    "sessionId" to sessionId,
    "rewardVerify" to rewardVerify,
    "rewardAmount" to rewardAmount,
    "rewardName" to rewardName,
  )

  /**
   * shown defaults to false, so an error raised before display needs no extra argument.
   */
  fun rewardVideoError(sessionId: String, code: Any?, message: String, shown: Boolean = false): Map<String, Any?> = mapOf(
    "ok" to false,
    "event" to eventRewardVideoError,
    "code" to code,
    "message" to message,
    "sessionId" to sessionId,
    "shown" to shown,
  )
}
