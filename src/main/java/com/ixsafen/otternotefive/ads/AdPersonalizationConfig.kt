/*
 * Turns one personalized-ads flag into a one-entry JSON array string, with value "1" or "0", and
 * an int state where enabled gives 0 and disabled 1.
 */
package com.ixsafen.otternotefive.ads

object AdPersonalizationConfig {
    const val gdtEnabledState: Int = 0
    const val gdtDisabledState: Int = 1

    fun csjData(personalizedAdsEnabled: Boolean): String {
        val value = if (personalizedAdsEnabled) "1" else "0"
        return "[{\"name\":\"personal_ads_type\",\"value\":\"$value\"}]"
    }

    fun gdtState(personalizedAdsEnabled: Boolean): Int {
        return if (personalizedAdsEnabled) gdtEnabledState else gdtDisabledState
    }
}
