/*
 * Shows one GDT splash ad full-screen on a black container and reports at most one outcome to
 * GdtAdManager. onCreate checks the intent extras, arms a watchdog and fetches the ad without
 * showing it. onADLoaded then shows the ad in the container. Every exit goes through finishWith,
 * whose terminal flag lets only the first event reach completeSplash: SDK failure, dismissal,
 * timeout, exception or destruction. The activity registers itself as the manager's current
 * activity on create and clears that registration on destroy.
 */
package com.ixsafen.otternotefive.ads.gdt

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class GdtSplashAdActivity : Activity(), SplashADListener {
    companion object {
        private const val tag = "GdtAds"
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var container: FrameLayout
    private var splashAd: SplashAD? = null
    /**
     * Set by the first finishWith call. The load callback checks it, so an ad that arrives after a
     * timeout or failure is never shown.
     */
    private var terminal = false
    /**
     * Becomes true on present or exposure and is reported with the dismissal, so a close that
     * happens before display can be told apart.
     */
    private var shown = false
    private var adUnitId: String = ""
    private var loadTimeoutMs: Int = 0
    private var timeoutRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GdtAdManager.setCurrentActivity(this)
        container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(container)

        // Missing extras give a blank id or a zero timeout, and the check below rejects both.
        adUnitId = intent.getStringExtra("splashAdUnitId").orEmpty().trim()
        loadTimeoutMs = intent.getIntExtra("loadTimeoutMs", 0)

        if (adUnitId.isBlank() || loadTimeoutMs <= 0) {
            Log.w(tag, "splash_load_fail invalid_config adUnitId=$adUnitId timeout=$loadTimeoutMs")
            finishWith(
                GdtAdEvents.failure(
                    "splash_load_fail",
                    "invalid_config",
                    "Splash configuration is invalid."
                )
            )
            return
        }

        timeoutRunnable = Runnable {
            Log.w(tag, "splash_timeout adUnitId=$adUnitId timeout=$loadTimeoutMs")
            finishWith(
                GdtAdEvents.failure(
                    "splash_timeout",
                    "timeout",
                    "GDT splash ad timed out."
                )
            )
        }
        // The watchdog covers load plus display time. With loadTimeoutMs 3000, the runnable fires
        // at 3000 ms plus GdtAdConfig.splashShowWatchdogMs and finishes the activity if no other
        // outcome has come first.
        handler.postDelayed(timeoutRunnable!!, loadTimeoutMs + GdtAdConfig.splashShowWatchdogMs)

        try {
            Log.i(tag, "splash_fetch_start adUnitId=$adUnitId timeout=$loadTimeoutMs")
            splashAd = SplashAD(this, adUnitId, this, loadTimeoutMs)
            // Fetch only. Display waits for onADLoaded, so a load that lands after termination can
            // be dropped.
            splashAd?.fetchAdOnly()
        } catch (error: Throwable) {
            Log.e(tag, "splash_load_fail load_exception adUnitId=$adUnitId", error)
            finishWith(
                GdtAdEvents.failure(
                    "splash_load_fail",
                    "load_exception",
                    error.message ?: "Unable to load splash ad."
                )
            )
        }
    }

    override fun onADLoaded(expireTimestamp: Long) {
        Log.i(tag, "splash_loaded adUnitId=$adUnitId expireTimestamp=$expireTimestamp")
        if (!terminal) {
            try {
                splashAd?.showAd(container)
            } catch (error: Throwable) {
                Log.e(tag, "splash_load_fail show_exception adUnitId=$adUnitId", error)
                finishWith(
                    GdtAdEvents.failure(
                        "splash_load_fail",
                        "show_exception",
                        error.message ?: "Unable to show splash ad."
                    )
                )
            }
        }
    }

    override fun onADPresent() {
        Log.i(tag, "splash_present adUnitId=$adUnitId")
        shown = true
    }

    override fun onADTick(millisUntilFinished: Long) {
        // Countdown ticks are not forwarded.
    }

    override fun onADExposure() {
        Log.i(tag, "splash_exposure adUnitId=$adUnitId")
        shown = true
    }

    override fun onADClicked() {
        Log.i(tag, "splash_click adUnitId=$adUnitId")
    }

    override fun onADDismissed() {
        Log.i(tag, "splash_dismissed adUnitId=$adUnitId shown=$shown")
        finishWith(GdtAdEvents.splashClose(shown = shown))
    }

    override fun onNoAD(error: AdError) {
        Log.w(tag, "splash_load_fail adUnitId=$adUnitId code=${error.errorCode} message=${error.errorMsg}")
        finishWith(
            GdtAdEvents.failure(
                "splash_load_fail",
                error.errorCode,
                error.errorMsg
            )
        )
    }

    override fun onDestroy() {
        // Cancels the watchdog so it cannot fire after the activity is gone.
        timeoutRunnable?.let(handler::removeCallbacks)
        // Destruction before any outcome counts as a failure only while the manager still awaits a
        // splash result; otherwise no event is sent.
        if (!terminal && GdtAdManager.hasPendingSplash()) {
            Log.w(tag, "splash_load_fail activity_destroyed adUnitId=$adUnitId shown=$shown")
            finishWith(
                GdtAdEvents.failure(
                    "splash_load_fail",
                    "activity_destroyed",
                    "Splash activity was destroyed."
                )
            )
        }
        GdtAdManager.clearCurrentActivity(this)
        super.onDestroy()
    }

    /**
     * The first call wins. It cancels the watchdog, hands the event to
     * GdtAdManager.completeSplash, and closes the activity unless it is already finishing.
     * Repeated calls do nothing.
     */
    private fun finishWith(event: Map<String, Any?>) {
        if (terminal) return
        terminal = true
        timeoutRunnable?.let(handler::removeCallbacks)
        GdtAdManager.completeSplash(event)
        if (!isFinishing) finish()
    }
}
