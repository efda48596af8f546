// Stand-in for the GDT ad SDK's interstitial (an ad service, not rebuilt): a filled load is
// received and rendered; showing covers the activity with a plain placeholder, which closes after
// its display time or when close() is called.
package com.qq.e.ads.interstitial2

import adstandin.AdStandIn
import android.app.Activity
import android.graphics.Color
import android.widget.TextView
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

class UnifiedInterstitialAD(
    private val activity: Activity,
    private val adUnitId: String,
    private val listener: UnifiedInterstitialADListener,
) {
    private var cover: TextView? = null
    private val closer = Runnable { close() }

    fun loadAD() {
        GDTAdSdk.nextLoad.answer(
            onFill = {
                listener.onADReceive()
                listener.onRenderSuccess()
            },
            onNoFill = { code, message -> listener.onNoAD(AdError(code, message)) },
        )
    }

    fun show() {
        cover = AdStandIn.cover(activity, Color.rgb(200, 120, 0))
        AdStandIn.main.post {
            listener.onADOpened()
            listener.onADExposure()
        }
        AdStandIn.main.postDelayed(closer, DISPLAY_MS)
    }

    fun close() {
        val shown = cover ?: return
        cover = null
        AdStandIn.main.removeCallbacks(closer)
        AdStandIn.remove(shown)
        AdStandIn.main.post { listener.onADClosed() }
    }

    private companion object {
        const val DISPLAY_MS = 5_000L
    }
}

interface UnifiedInterstitialADListener {
    fun onADReceive()

    fun onVideoCached()

    fun onNoAD(error: AdError)

    fun onADOpened()

    fun onADExposure()

    fun onADClicked()

    fun onADLeftApplication()

    fun onADClosed()

    fun onRenderSuccess()

    fun onRenderFail()
}
