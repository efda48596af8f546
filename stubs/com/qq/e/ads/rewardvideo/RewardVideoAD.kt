// Stand-in for the GDT ad SDK's reward video (an ad service, not rebuilt): a filled load is cached
// and valid until shown; showing covers the activity with a plain placeholder, and after the video
// come the completion, the reward and the close.
package com.qq.e.ads.rewardvideo

import adstandin.AdStandIn
import android.app.Activity
import android.content.Context
import android.graphics.Color
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

/**
 * volumeOn is stored but never read here, whereas the GDT SDK plays the video with sound on or off
 * by it.
 */
class RewardVideoAD(
    private val context: Context,
    private val adUnitId: String,
    private val listener: RewardVideoADListener,
    private val volumeOn: Boolean,
) {
    private var options: ServerSideVerificationOptions? = null
    private var loaded = false
    private var shown = false

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        this.options = options
    }

    fun loadAD() {
        GDTAdSdk.nextLoad.answer(
            onFill = {
                loaded = true
                listener.onADLoad()
                listener.onVideoCached()
            },
            onNoFill = { code, message -> listener.onError(AdError(code, message)) },
        )
    }

    fun isValid(): Boolean = loaded && !shown

    fun showAD(activity: Activity) {
        shown = true
        val cover = AdStandIn.cover(activity, Color.rgb(0, 150, 70))
        AdStandIn.main.post {
            listener.onADShow()
            listener.onADExpose()
        }
        AdStandIn.main.postDelayed({
            listener.onVideoComplete()
            // This stub makes transId from the custom data and unit id; the GDT SDK reports its
            // own transaction id for server-side verification.
            listener.onReward(mapOf("transId" to "${options?.customData}-${adUnitId}"))
            AdStandIn.remove(cover)
            listener.onADClose()
        }, VIDEO_MS)
    }

    private companion object {
        const val VIDEO_MS = 3_000L
    }
}

interface RewardVideoADListener {
    fun onADLoad()

    fun onVideoCached()

    fun onADShow()

    fun onADExpose()

    fun onReward(trans: Map<String, Any>?)

    fun onADClick()

    fun onVideoComplete()

    fun onADClose()

    fun onError(error: AdError)
}

class ServerSideVerificationOptions private constructor(val customData: String?, val userId: String?) {
    class Builder {
        private var customData: String? = null
        private var userId: String? = null

        fun setCustomData(value: String) = apply { customData = value }

        fun setUserId(value: String) = apply { userId = value }

        fun build() = ServerSideVerificationOptions(customData, userId)
    }
}
