// Stand-in for the GDT ad SDK's banner (an ad service, not rebuilt): a view that shows a plain
// placeholder banner once a filled load is received, and loads again at its refresh interval
// until destroyed.
package com.qq.e.ads.banner2

import adstandin.AdStandIn
import android.app.Activity
import android.graphics.Color
import android.widget.FrameLayout
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

class UnifiedBannerView(
    activity: Activity,
    private val adUnitId: String,
    private val listener: UnifiedBannerADListener,
) : FrameLayout(activity) {
    private var received = false
    private var destroyed = false
    private val refresh = Runnable { loadAD() }
    /** How often a received banner loads again; 0 never. */
    var refreshSeconds = 0
        private set
    private var feedbackListener: NegativeFeedbackListener? = null

    fun setRefresh(seconds: Int) {
        refreshSeconds = seconds
    }

    fun setNegativeFeedbackListener(listener: NegativeFeedbackListener) {
        feedbackListener = listener
    }

    fun loadAD() {
        GDTAdSdk.nextLoad.answer(
            onFill = {
                if (!destroyed) {
                    received = true
                    removeAllViews()
                    addView(AdStandIn.placeholder(context, Color.rgb(200, 120, 0)))
                    listener.onADReceive()
                    listener.onADExposure()
                    if (refreshSeconds > 0) AdStandIn.main.postDelayed(refresh, refreshSeconds * 1_000L)
                }
            },
            onNoFill = { code, message -> if (!destroyed) listener.onNoAD(AdError(code, message)) },
        )
    }

    fun isValid(): Boolean = received && !destroyed

    fun destroy() {
        destroyed = true
        AdStandIn.main.removeCallbacks(refresh)
        removeAllViews()
    }

    fun interface NegativeFeedbackListener {
        fun onComplainSuccess()
    }
}

interface UnifiedBannerADListener {
    fun onNoAD(error: AdError)

    fun onADReceive()

    fun onADExposure()

    fun onADClosed()

    fun onADClicked()

    fun onADLeftApplication()
}
