/*
 * Holds shared constants: the method channel name, argument keys read from incoming calls, timeout
 * and watchdog values, the default reward unit id, and the numeric code used by
 * CsjAdEvents.legalGateBlocked.
 */
package com.ixsafen.otternotefive.ads

internal object CsjAdConfig {
  const val channelName = "otternotefive/csj_ads"
  const val extraAppId = "appId"
  const val extraSplashAdUnitId = "splashAdUnitId"
  const val extraLoadTimeoutMs = "loadTimeoutMs"
  const val splashTimeoutBufferMs = 2500
  const val splashMinimumTimeoutMs = 6000
  const val splashShowWatchdogMs = 15000
  const val extraSessionId = "sessionId"
  const val defaultRewardVideoAdUnitId = "104150320"
  const val legalGateBlockedCode = 1001
  const val rewardLoadWatchdogMs = 30000L
  const val rewardShowWatchdogMs = 600000L
}
