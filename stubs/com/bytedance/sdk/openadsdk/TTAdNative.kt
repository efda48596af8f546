// Stand-in for the CSJ ad SDK's ad loader (an ad service, not rebuilt): every load is filled by a
// stand-in ad, unless a test asked TTAdSdk.nextLoad for no fill or no answer.
package com.bytedance.sdk.openadsdk

import android.content.Context

class TTAdNative internal constructor(private val context: Context) {
    /** A filled load is rendered at once: load success, then render success. */
    fun loadSplashAd(adSlot: AdSlot, listener: CSJSplashAdListener, timeout: Int) {
        TTAdSdk.nextLoad.answer(
            onFill = {
                val ad = CSJSplashAd()
                listener.onSplashLoadSuccess(ad)
                listener.onSplashRenderSuccess(ad)
            },
            onNoFill = { code, message -> listener.onSplashLoadFail(CSJAdError(code, message)) },
        )
    }

    fun loadRewardVideoAd(adSlot: AdSlot, listener: RewardVideoAdListener) {
        TTAdSdk.nextLoad.answer(
            onFill = { listener.onRewardVideoAdLoad(TTRewardVideoAd()) },
            onNoFill = listener::onError,
        )
    }

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd)

        fun onSplashLoadFail(error: CSJAdError)

        fun onSplashRenderSuccess(ad: CSJSplashAd)

        fun onSplashRenderFail(ad: CSJSplashAd, error: CSJAdError)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, message: String)

        fun onRewardVideoAdLoad(ad: TTRewardVideoAd)
    }
}

class CSJAdError(val code: Int, val msg: String)
