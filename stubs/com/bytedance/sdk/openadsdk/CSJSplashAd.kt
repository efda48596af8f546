// Stand-in for the CSJ ad SDK's splash ad (an ad service, not rebuilt): it shows a plain
// placeholder, reports the show, and closes when its countdown runs out.
package com.bytedance.sdk.openadsdk

import adstandin.AdStandIn
import android.graphics.Color
import android.view.ViewGroup

class CSJSplashAd internal constructor() {
    private var listener: SplashAdListener? = null

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun showSplashView(container: ViewGroup) {
        container.addView(AdStandIn.placeholder(container.context, Color.rgb(0, 90, 200)))
        AdStandIn.main.post { listener?.onSplashAdShow(this) }
        AdStandIn.main.postDelayed({ listener?.onSplashAdClose(this, CLOSE_COUNTDOWN_OVER) }, COUNTDOWN_MS)
    }

    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd)

        fun onSplashAdClick(ad: CSJSplashAd)

        fun onSplashAdClose(ad: CSJSplashAd, closeType: Int)
    }

    private companion object {
        const val COUNTDOWN_MS = 5_000L
        const val CLOSE_COUNTDOWN_OVER = 2
    }
}
