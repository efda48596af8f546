/*
 * Holds the app id, the ad unit ids and the load timeout passed in from Flutter, and decides from
 * them which ad kinds can be used. Its companion keeps the channel and view names, argument keys,
 * an error code and the watchdog durations in milliseconds.
 */
package com.ixsafen.otternotefive.ads.gdt

internal data class GdtAdConfig(
  val appId: String,
  val splashAdUnitId: String,
  val rewardAdUnitId: String,
  val bannerAdUnitId: String,
  val interstitialAdUnitId: String,
  val loadTimeoutMs: Int,
) {
  /**
   * Only the app id, the splash id and a positive timeout count here, so a missing argument that
   * the plugin turns into a 0 timeout makes the whole config invalid.
   */
  val isValid: Boolean
    get() = appId.isUsableValue() && splashAdUnitId.isUsableValue() && loadTimeoutMs > 0

  val isRewardConfigured: Boolean
    get() = rewardAdUnitId.isUsableValue()

  val isInterstitialConfigured: Boolean
    get() = interstitialAdUnitId.isUsableValue()

  // Rejects blank values and ids that still carry a placeholder marker.
  private fun String.isUsableValue(): Boolean {
    return isNotBlank() && !contains("_PLACEHOLDER", ignoreCase = true)
  }

  companion object {
    const val channelName = "otternotefive/gdt_ads"
    const val bannerViewType = "otternotefive/gdt_banner_ad"

    const val extraSplashAdUnitId = "splashAdUnitId"
    const val extraLoadTimeoutMs = "loadTimeoutMs"

    const val legalGateBlockedCode = 1001
    const val rewardLoadWatchdogMs = 30_000L
    const val splashShowWatchdogMs = 15_000L
    const val interstitialWatchdogMs = 85_000L
    /**
     * This is ten minutes, or 600,000 ms.
     */
    const val rewardShowWatchdogMs = 10 * 60_000L
  }
}
