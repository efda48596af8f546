/*
 * Shows a full-screen CSJ splash ad in a black container with a centred spinner, using the appId,
 * ad unit and load timeout from the launching intent, and reports at most one terminal payload to
 * CsjAdManager before finishing. Control passes from onCreate through config validation,
 * scheduleTimeout and loadSplashAd. SDK callbacks then render the ad into the container, arm a
 * show watchdog, and report a close or a failure. Outcomes go through finishWith, which cancels
 * both timers and runs only once because of terminalDispatched. onDestroy reports a failure only
 * when nothing was dispatched and the manager still has a pending session.
 */
package com.ixsafen.otternotefive.ads

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

class CsjSplashAdActivity : Activity() {

    private val tag = "CsjAds"

    private val mainHandler = Handler(Looper.getMainLooper())

    private var appId: String = ""
    private var splashAdUnitId: String = ""
    private var loadTimeoutMs: Int = 0

    /**
     * Set when a terminal outcome is sent. Timers, SDK callbacks and onDestroy all check it, so
     * the manager never gets a second outcome.
     */
    private var terminalDispatched = false
    private var clicked = false
    /**
     * Becomes true only when the SDK reports the ad visible. It goes into the close payload and
     * stops the show watchdog from reporting a failure.
     */
    private var shown = false
    private var timeoutRunnable: Runnable? = null

    private var splashAd: CSJSplashAd? = null
    private lateinit var container: FrameLayout
    private var loadingView: ProgressBar? = null

    private var showWatchdogRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onResume registers the activity again, so it becomes current again after another
        // activity took the slot.
        CsjAdManager.setCurrentActivity(this)

        // Missing or blank extras become empty strings, and a missing timeout becomes 0. All of
        // these fail the validation below.
        appId = intent.getStringExtra("appId")?.trim().orEmpty()
        splashAdUnitId = intent.getStringExtra("splashAdUnitId")?.trim().orEmpty()
        loadTimeoutMs = intent.getIntExtra("loadTimeoutMs", 0)
        Log.i(tag, "activity_create appId=$appId adUnit=$splashAdUnitId timeout=$loadTimeoutMs")

        container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        loadingView = ProgressBar(this).apply {
            isIndeterminate = true
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                36f,
                resources.displayMetrics,
            ).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        }
        // The spinner stays visible while loading and is removed on render success or on show.
        container.addView(loadingView)
        setContentView(container)

        // Invalid config finishes at once, before any timer is armed or any SDK call is made.
        if (appId.isBlank() || splashAdUnitId.isBlank() || loadTimeoutMs <= 0) {
            finishWith(
                CsjAdEvents.splashLoadFail(
                    "invalid_config",
                    "Missing appId, splashAdUnitId, or loadTimeoutMs.",
                ),
            )
            return
        }

        // The timer is armed before loading, so an SDK that never calls back still produces a
        // timeout.
        scheduleTimeout()
        loadSplashAd()
    }

    override fun onResume() {
        super.onResume()
        CsjAdManager.setCurrentActivity(this)
    }

    private fun loadSplashAd() {
        try {
            Log.i(tag, "splash_load_start adUnit=$splashAdUnitId")
            TTAdSdk.getAdManager().also { manager ->
                val adNative = manager.createAdNative(this)
                val metrics = resources.displayMetrics
                // The express size is in dp and the image size in pixels. For example, 1080x2400
                // px at density 3.0 gives 360x800 dp.
                val widthDp = metrics.widthPixels / metrics.density
                val heightDp = metrics.heightPixels / metrics.density
                val adSlot = AdSlot.Builder()
                    .setCodeId(splashAdUnitId)
                    .setImageAcceptedSize(metrics.widthPixels, metrics.heightPixels)
                    .setExpressViewAcceptedSize(widthDp, heightDp)
                    .build()

                adNative.loadSplashAd(
                    adSlot,
                    object : TTAdNative.CSJSplashAdListener {
                        override fun onSplashLoadSuccess(ad: CSJSplashAd) {
                            Log.i(tag, "splash_load_success")
                            splashAd = ad
                            ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                                override fun onSplashAdShow(ad: CSJSplashAd) {
                                    Log.i(tag, "splash_show")
                                    shown = true
                                    cancelTimeout()
                                    cancelShowWatchdog()
                                    if (!terminalDispatched) {
                                        // Spinner removal is posted to the container's UI queue,
                                        // and it is skipped when an outcome was already
                                        // dispatched.
                                        container.post {
                                            loadingView?.let { container.removeView(it) }
                                            loadingView = null
                                        }
                                    }
                                }

                                override fun onSplashAdClick(ad: CSJSplashAd) {
                                    Log.i(tag, "splash_click")
                                    // A click makes the close reason "clicked". It also cancels
                                    // both timers, so a user who leaves for the ad's landing page
                                    // is not reported as a timeout.
                                    clicked = true
                                    cancelTimeout()
                                    cancelShowWatchdog()
                                }

                                // For a displayed ad, closing is the normal terminal path. The
                                // reason reflects whether any click came first.
                                override fun onSplashAdClose(ad: CSJSplashAd, closeType: Int) {
                                    Log.i(
                                        tag,
                                        "splash_close closeType=$closeType clicked=$clicked shown=$shown",
                                    )
                                    finishWith(
                                        CsjAdEvents.splashClose(
                                            closeType,
                                            if (clicked) "clicked" else "close",
                                            shown,
                                        ),
                                    )
                                }
                            })
                        }

                        override fun onSplashLoadFail(error: CSJAdError) {
                            Log.w(
                                tag,
                                "splash_load_fail code=${error.code} message=${error.msg}",
                            )
                            finishWith(CsjAdEvents.splashLoadFail(error.code, error.msg))
                        }

                        override fun onSplashRenderSuccess(ad: CSJSplashAd) {
                            Log.i(tag, "splash_render_success")
                            // A render success that arrives after a terminal outcome is ignored.
                            // Otherwise the load timeout is cancelled and the show watchdog takes
                            // over.
                            if (terminalDispatched) return
                            cancelTimeout()
                            container.post {
                                // This is checked again inside the post, because a timeout or
                                // failure may be dispatched between posting and running.
                                if (terminalDispatched) return@post
                                loadingView?.let { container.removeView(it) }
                                loadingView = null
                                try {
                                    ad.showSplashView(container)
                                    // The watchdog is armed only if showSplashView returned
                                    // without throwing.
                                    scheduleShowWatchdog()
                                } catch (error: Throwable) {
                                    finishWith(
                                        CsjAdEvents.splashRenderFail(
                                            "show_exception",
                                            error.message ?: "Failed to show splash view.",
                                        ),
                                    )
                                }
                            }
                        }

                        override fun onSplashRenderFail(ad: CSJSplashAd, error: CSJAdError) {
                            Log.w(
                                tag,
                                "splash_render_fail code=${error.code} message=${error.msg}",
                            )
                            finishWith(CsjAdEvents.splashRenderFail(error.code, error.msg))
                        }
                    },
                    loadTimeoutMs,
                )
            }
        } catch (error: Throwable) {
            Log.e(tag, "splash_load_exception", error)
            finishWith(
                CsjAdEvents.splashLaunchFailed(error.message ?: "Failed to load splash ad."),
            )
        }
    }

    private fun scheduleTimeout() {
        // The deadline is the SDK timeout plus a buffer, raised to the configured minimum when
        // that is larger. For example, a 3000 ms timeout with a 500 ms buffer gives 3500 ms unless
        // the minimum exceeds it.
        val watchdogMs = maxOf(loadTimeoutMs + CsjAdConfig.splashTimeoutBufferMs, CsjAdConfig.splashMinimumTimeoutMs)
        timeoutRunnable = Runnable {
            // This guards against a runnable that had already been dequeued when the timer was
            // cancelled.
            if (terminalDispatched) return@Runnable
            finishWith(CsjAdEvents.splashTimeout())
        }
        mainHandler.postDelayed(timeoutRunnable!!, watchdogMs.toLong())
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    private fun scheduleShowWatchdog() {
        // The previous watchdog is cancelled first, so at most one is pending.
        cancelShowWatchdog()
        showWatchdogRunnable = Runnable {
            // The watchdog fails the splash only if the SDK never reported a show after render
            // success.
            if (terminalDispatched || shown) return@Runnable
            finishWith(
                CsjAdEvents.splashRenderFail(
                    "show_watchdog_timeout",
                    "Splash ad did not report show after render success.",
                ),
            )
        }
        mainHandler.postDelayed(showWatchdogRunnable!!, CsjAdConfig.splashShowWatchdogMs.toLong())
    }

    private fun cancelShowWatchdog() {
        showWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        showWatchdogRunnable = null
    }

    private fun finishWith(payload: Map<String, Any?>) {
        if (terminalDispatched) return
        terminalDispatched = true
        cancelTimeout()
        cancelShowWatchdog()
        // The manager is notified before finish(), so onDestroy sees terminalDispatched set and
        // reports nothing more.
        CsjAdManager.completeSplash(payload)
        // This avoids calling finish() again when the activity is already finishing.
        if (!isFinishing) {
            finish()
        }
    }

    override fun onDestroy() {
        cancelTimeout()
        cancelShowWatchdog()
        // The lateinit check lets destruction run safely even if container was never assigned.
        if (::container.isInitialized) {
            container.removeAllViews()
        }
        // This covers the system destroying the activity mid-load. A failure is sent only if no
        // outcome went out and the manager still waits on a session.
        if (!terminalDispatched && CsjAdManager.hasPendingSplashSession()) {
            // The flag is set directly rather than through finishWith, because the activity is
            // already being destroyed and needs no finish().
            terminalDispatched = true
            CsjAdManager.completeSplashFailure(
                CsjAdEvents.splashLoadFail(
                    "activity_destroyed",
                    "Splash activity was destroyed before completion.",
                ),
            )
        }
        CsjAdManager.clearCurrentActivity(this)
        super.onDestroy()
    }
}
