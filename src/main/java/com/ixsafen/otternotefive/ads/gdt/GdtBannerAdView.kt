/*
 * A Flutter platform view that shows a single banner ad inside a FrameLayout. The banner is
 * created and loaded during construction when an ad unit id is given, and it is destroyed in
 * dispose. The listener callbacks only log, so loading results never reach Dart through this
 * class.
 */
package com.ixsafen.otternotefive.ads.gdt

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import io.flutter.plugin.platform.PlatformView

internal class GdtBannerAdView(
  context: Context,
  params: Map<String, Any?>,
) : PlatformView, UnifiedBannerADListener {
  private val container = FrameLayout(context)
  /**
   * The value goes through toString, so an id sent as something other than a string is still
   * accepted.
   */
  private val adUnitId = params["adUnitId"]?.toString().orEmpty().trim()
  /**
   * Falls back to 30 when the value is missing or not a Number.
   */
  private val refreshSeconds = (params["refreshSeconds"] as? Number)?.toInt() ?: 30
  private var bannerView: UnifiedBannerView? = null

  init {
    container.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    )
    // With a blank id, nothing is loaded and the view stays an empty container.
    if (adUnitId.isBlank()) {
      Log.w(tag, "banner_load_fail invalid_config adUnitId=$adUnitId")
    } else {
      loadBanner(context)
    }
  }

  override fun getView(): View {
    return container
  }

  override fun dispose() {
    Log.i(tag, "banner_dispose adUnitId=$adUnitId")
    container.removeAllViews()
    bannerView?.destroy()
    bannerView = null
  }

  private fun loadBanner(context: Context) {
    // runCatching is inline, so the return on a missing activity leaves loadBanner directly.
    // Exceptions thrown while building or loading the banner are logged instead of thrown.
    runCatching {
      // The banner is built with the activity from the manager, not with the context passed to
      // this view.
      val activity = GdtAdManager.currentActivityForAds()
      if (activity == null) {
        Log.w(tag, "banner_load_fail activity_unavailable adUnitId=$adUnitId")
        return
      }
      Log.i(tag, "banner_load_start adUnitId=$adUnitId refreshSeconds=$refreshSeconds")
      UnifiedBannerView(activity, adUnitId, this).also { banner ->
        bannerView = banner
        // Intervals below 30 are raised to 30, so 10 becomes 30 and 60 stays 60.
        banner.setRefresh(refreshSeconds.coerceAtLeast(30))
        banner.setNegativeFeedbackListener {
          Log.i(tag, "banner_negative_feedback_success adUnitId=$adUnitId")
        }
        // Existing children are cleared first, so the container holds only this banner.
        container.removeAllViews()
        container.addView(
          banner,
          FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
          ),
        )
        // loadAD runs after the banner is attached, and its outcome comes back through onNoAD or
        // onADReceive.
        banner.loadAD()
      }
    }.onFailure { error ->
      Log.e(tag, "banner_load_fail exception adUnitId=$adUnitId", error)
    }
  }

  override fun onNoAD(error: AdError) {
    Log.w(tag, "banner_load_fail adUnitId=$adUnitId code=${error.errorCode} message=${error.errorMsg}")
  }

  override fun onADReceive() {
    // The isValid check is wrapped so that an exception from it logs false instead of being
    // thrown.
    Log.i(tag, "banner_loaded adUnitId=$adUnitId isValid=${runCatching { bannerView?.isValid() ?: false }.getOrDefault(false)}")
  }

  override fun onADExposure() {
    Log.i(tag, "banner_exposure adUnitId=$adUnitId")
  }

  override fun onADClosed() {
    Log.i(tag, "banner_closed adUnitId=$adUnitId")
  }

  override fun onADClicked() {
    Log.i(tag, "banner_click adUnitId=$adUnitId")
  }

  override fun onADLeftApplication() {
    Log.i(tag, "banner_left_application adUnitId=$adUnitId")
  }

  private companion object {
    const val tag = "GdtAds"
  }
}
