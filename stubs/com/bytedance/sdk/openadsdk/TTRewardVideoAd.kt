// Stand-in for the CSJ ad SDK's reward video (an ad service, not rebuilt): it covers the activity
// with a plain placeholder, reports the show, and after the video the reward and the close.
package com.bytedance.sdk.openadsdk

import adstandin.AdStandIn
import android.app.Activity
import android.graphics.Color

class TTRewardVideoAd internal constructor() {
    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    fun showRewardVideoAd(activity: Activity) {
        val cover = AdStandIn.cover(activity, Color.rgb(0, 90, 200))
        AdStandIn.main.post { listener?.onAdShow() }
        AdStandIn.main.postDelayed({
            listener?.onRewardVerify(true, REWARD_AMOUNT, REWARD_NAME)
            AdStandIn.remove(cover)
            listener?.onAdClose()
        }, VIDEO_MS)
    }

    interface RewardAdInteractionListener {
        fun onAdShow()

        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?)

        fun onAdClose()

        fun onVideoError()
    }

    private companion object {
        const val VIDEO_MS = 3_000L
        const val REWARD_AMOUNT = 1
        const val REWARD_NAME = "reward"
    }
}
