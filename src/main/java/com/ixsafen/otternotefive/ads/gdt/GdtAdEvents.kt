/*
 * Builds the plain maps sent back to Flutter as call results and events, and names the channel
 * methods that the plugin dispatches on. Every map carries the ok, event, code and message keys.
 * General maps add shown, which may be null. Reward maps also add sessionId and reward fields.
 * Interstitial maps build their own map so that shown is always a Boolean.
 */
package com.ixsafen.otternotefive.ads.gdt

internal object GdtAdEvents {
  const val methodInitialize = "initialize"
  const val methodShowSplashAd = "showSplashAd"
  const val methodShowRewardVideo = "showRewardVideo"
  const val methodShowInterstitialAd = "showInterstitialAd"
  const val methodDismissInterstitialAd = "dismissInterstitialAd"
  const val methodUpdatePersonalizedAds = "updatePersonalizedAds"

  fun initSuccess(): Map<String, Any?> {
    return response(ok = true, event = "init_success", code = "ok", message = "GDT SDK initialized.")
  }

  /**
   * The map plus pair makes a new map with the extra personalizedAdsEnabled entry alongside the
   * standard keys.
   */
  fun personalizationUpdated(enabled: Boolean): Map<String, Any?> {
    return response(
      ok = true,
      event = "personalization_updated",
      code = "ok",
      message = "GDT personalization preference updated: enabled=$enabled.",
    ) + ("personalizedAdsEnabled" to enabled)
  }

  fun failure(
    event: String,
    code: Any?,
    message: String,
  ): Map<String, Any?> {
    return response(ok = false, event = event, code = code, message = message)
  }

  /**
   * Only this builder among the general ones sets shown, so the other general maps send it as
   * null.
   */
  fun splashClose(shown: Boolean): Map<String, Any?> {
    return response(
      ok = true,
      event = "splash_close",
      code = "close",
      message = "GDT splash ad closed.",
      shown = shown,
    )
  }

  fun rewardLoadStart(sessionId: String): Map<String, Any?> {
    return rewardResponse(
      ok = true,
      event = "reward_video_load_start",
      code = "loading",
      message = "GDT reward video load started.",
      sessionId = sessionId,
    )
  }

  /**
   * The reward is fixed here at 1 of "points", and rewardVerify is true.
   */
  fun rewarded(sessionId: String): Map<String, Any?> {
    return rewardResponse(
      ok = true,
      event = "reward_video_rewarded",
      code = "rewarded",
      message = "GDT reward earned.",
      sessionId = sessionId,
      rewardVerify = true,
      rewardAmount = 1,
      rewardName = "points",
    )
  }

  /**
   * ok is false only when the event is "reward_video_error". Code and message default to the event
   * name, so rewardEvent("reward_video_close", "s1") gives ok=true, code and message
   * "reward_video_close", and shown=false.
   */
  fun rewardEvent(
    event: String,
    sessionId: String,
    shown: Boolean = false,
    code: Any? = event,
    message: String = event,
  ): Map<String, Any?> {
    return rewardResponse(
      ok = event != "reward_video_error",
      event = event,
      code = code,
      message = message,
      sessionId = sessionId,
      shown = shown,
    )
  }

  /**
   * The event name can be overridden, but ok stays true and code stays "close" for every variant.
   */
  fun interstitialClosed(
    shown: Boolean,
    event: String = "interstitial_closed",
  ): Map<String, Any?> {
    return mapOf(
      "ok" to true,
      "event" to event,
      "code" to "close",
      "message" to "GDT interstitial ad closed.",
      "shown" to shown,
    )
  }

  /**
   * shown is always false here, because an error means the ad never appeared.
   */
  fun interstitialError(code: Any?, message: String): Map<String, Any?> {
    return mapOf(
      "ok" to false,
      "event" to "interstitial_error",
      "code" to code,
      "message" to message,
      "shown" to false,
    )
  }

  /**
   * shown defaults to null, so the key is always present, and Dart reads null rather than a
   * missing entry.
   */
  private fun response(
    ok: Boolean,
    event: String,
    code: Any?,
    message: String,
    shown: Boolean? = null,
  ): Map<String, Any?> {
    return mapOf(
      "ok" to ok,
      "event" to event,
      "code" to code,
      "message" to message,
      "shown" to shown,
    )
  }

  /**
   * All nine keys are always present. Fields that are not given fall back to false or null, so
   * only rewarded() fills the reward fields.
   */
  private fun rewardResponse(
    ok: Boolean,
    event: String,
    code: Any?,
    message: String,
    sessionId: String?,
    shown: Boolean = false,
    rewardVerify: Boolean = false,
    rewardAmount: Int? = null,
    rewardName: String? = null,
  ): Map<String, Any?> {
    return mapOf(
      "ok" to ok,
      "event" to event,
      "code" to code,
      "message" to message,
      "sessionId" to sessionId,
      "shown" to shown,
      "rewardVerify" to rewardVerify,
      "rewardAmount" to rewardAmount,
      "rewardName" to rewardName,
    )
  }
}
