// Stand-in for the GDT ad SDK's splash ad (an ad service, not rebuilt): a filled fetch loads, and
// the shown ad is a plain placeholder that ticks down and is dismissed when its countdown ends.
package com.qq.e.ads.splash

import adstandin.AdStandIn
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

class SplashAD(
    private val context: Context,
    private val adUnitId: String,
    private val listener: SplashADListener,
    private val fetchTimeoutMs: Int,
) {
    fun fetchAdOnly() {
        GDTAdSdk.nextLoad.answer(
            onFill = { listener.onADLoaded(System.currentTimeMillis() + EXPIRE_MS) },
            onNoFill = { code, message -> listener.onNoAD(AdError(code, message)) },
        )
    }

    fun showAd(container: ViewGroup) {
        container.addView(AdStandIn.placeholder(container.context, Color.rgb(0, 150, 70)))
        AdStandIn.main.post {
            listener.onADPresent()
            listener.onADExposure()
        }
        for (second in 1..COUNTDOWN_SECONDS) {
            AdStandIn.main.postDelayed({
                val left = (COUNTDOWN_SECONDS - second) * 1_000L
                listener.onADTick(left)
                if (left == 0L) listener.onADDismissed()
            }, second * 1_000L)
        }
    }

    private companion object {
        const val COUNTDOWN_SECONDS = 5
        const val EXPIRE_MS = 30 * 60_000L
    }
}

interface SplashADListener {
    fun onADLoaded(expireTimestamp: Long)

    fun onADPresent()

    fun onADTick(millisUntilFinished: Long)

    fun onADExposure()

    fun onADClicked()

    fun onADDismissed()

    fun onNoAD(error: AdError)
}
