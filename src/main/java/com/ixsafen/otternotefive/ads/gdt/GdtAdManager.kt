/*
 * Bridges a Flutter method channel to the GDT ad SDK: it initializes the SDK with consent and
 * personalization settings, then serves splash, interstitial and reward video requests. Direct
 * answers to Flutter go through complete, which calls Result.success on the main thread. Reward
 * outcomes after load start are pushed back over the stored channel with invokeMethod. The
 * channel, current activity, splash result and interstitial owner are guarded by one lock, while
 * ad objects and watchdog runnables are driven on the main thread through runOnMain and a
 * main-looper Handler. Interstitial and reward requests are admitted through session coordinators
 * whose tokens let callbacks and timeouts from an ended session fall through without effect, and
 * every show method answers sdk_not_ready until an SDK start has succeeded.
 */
package com.ixsafen.otternotefive.ads.gdt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixsafen.otternotefive.ads.AdPersonalizationConfig
import com.ixsafen.otternotefive.ads.CurrentActivityStore
import com.ixsafen.otternotefive.ads.RewardSessionCoordinator
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.managers.setting.GlobalSetting
import com.qq.e.comm.util.AdError
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A single process-wide instance, so every field below is shared by all Flutter calls, SDK
 * callbacks and activity hooks.
 */
object GdtAdManager {
    private const val tag = "GdtAds"

    /**
     * Watchdog timeouts are posted on this handler so they run on the main thread. removeCallbacks
     * can cancel them only because this same handler posted them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards the fields that are reached both from Flutter calls and from activity lifecycle
     * hooks: channel, activityStore, splashResult and interstitialOwner.
     */
    private val lock = Any()
    private val activityStore = CurrentActivityStore()
    /**
     * Holds the pending Flutter Result of the interstitial request together with its ad and
     * exposure flag. The Result is handed back by consume or dismiss, and whichever terminal path
     * receives it answers Flutter.
     */
    private val interstitialSessions = InterstitialSessionCoordinator<UnifiedInterstitialAD, MethodChannel.Result>()
    /**
     * Sessions are keyed by the Activity that started them, which is how clearCurrentActivity
     * finds the reward session owned by a destroyed activity.
     */
    private val rewardSessions = RewardSessionCoordinator<Activity>()

    private var channel: MethodChannel? = null
    private var config: GdtAdConfig? = null
    private var initialized = false

    /**
     * A non-null value means a splash request is in flight. It blocks a second request with
     * splash_busy and is what hasPendingSplash reports, and only completeSplash clears it.
     */
    private var splashResult: MethodChannel.Result? = null
    /**
     * The activity the current interstitial was created with. terminateInterstitialForActivity
     * compares against it so that only the ad of the activity being torn down is ended.
     */
    private var interstitialOwner: Activity? = null
    /**
     * Kept so that any path ending the session can remove the pending timeout from the handler.
     */
    private var interstitialTimeoutRunnable: Runnable? = null
    /**
     * Held so that onADLoad can check isValid and call showAD on the loaded ad. Each path that
     * ends a reward session resets it to null.
     */
    private var rewardAd: RewardVideoAD? = null
    private var rewardTimeoutRunnable: Runnable? = null

    fun setCurrentActivity(activity: Activity?) {
        synchronized(lock) {
            activityStore.set(activity)
        }
    }

    /**
     * Removes the activity from the store, ends any interstitial it owns, and ends any reward
     * session it owns. The reward session ends with a pushed reward_video_error carrying code
     * activity_destroyed and the shown flag, because reward outcomes reach Flutter only as pushed
     * events.
     */
    fun clearCurrentActivity(activity: Activity) {
        synchronized(lock) {
            activityStore.clear(activity)
        }
        terminateInterstitialForActivity(activity)
        // A null here means this activity owns no reward session, so the main-thread cleanup and
        // the push are skipped.
        val completion = rewardSessions.consumeOwnedBy(activity) ?: return
        runOnMain {
            // The watchdog and the ad reference belong to the session just consumed, so both are
            // dropped together with it.
            cancelRewardWatchdog()
            rewardAd = null
            Log.w(tag, "reward_video_error sessionId=${completion.sessionId} activity_destroyed shown=${completion.shown}")
            push(
                GdtAdEvents.rewardEvent(
                    event = "reward_video_error",
                    sessionId = completion.sessionId,
                    shown = completion.shown,
                    code = "activity_destroyed",
                    message = "Reward ad activity was destroyed before completion.",
                ),
            )
        }
    }

    /**
     * Exposes the store check under the same lock so that tests see the value the ad paths would
     * see.
     */
    internal fun isCurrentActivityForTesting(activity: Activity): Boolean = synchronized(lock) {
        activityStore.isCurrentForTesting(activity)
    }

    /**
     * Gives other ad code in the module the lock-guarded current activity.
     */
    internal fun currentActivityForAds(): Activity? = currentActivity()

    fun setMethodChannel(value: MethodChannel) {
        synchronized(lock) {
            channel = value
        }
    }

    /**
     * Stores the config only after the consent gate and the validity check pass. On first use it
     * agrees to the privacy strategy, applies personalization, calls initWithoutStart with the
     * application context, then start, whose callback answers Flutter. On later calls it only
     * re-applies personalization.
     */
    internal fun initialize(
        context: Context,
        newConfig: GdtAdConfig,
        personalizedAdsEnabled: Boolean,
        legalGateAllowed: Boolean,
        result: MethodChannel.Result,
    ) {
        // The consent check comes first, so without consent even an invalid config is reported as
        // init_blocked and nothing is stored.
        if (!legalGateAllowed) {
            complete(result, GdtAdEvents.failure("init_blocked", GdtAdConfig.legalGateBlockedCode, "Legal consent is required."))
            return
        }
        // An invalid config returns before the assignment below, so the previously stored config
        // stays in use.
        if (!newConfig.isValid) {
            Log.w(
                tag,
                "init_fail invalid_config appId=${newConfig.appId} splashAdUnitId=${newConfig.splashAdUnitId} " +
                    "rewardAdUnitId=${newConfig.rewardAdUnitId} bannerAdUnitId=${newConfig.bannerAdUnitId}",
            )
            complete(
                result,
                GdtAdEvents.failure(
                    "init_fail",
                    "invalid_config",
                    "GDT app and ad unit IDs must be configured.",
                ),
            )
            return
        }

        // Replaced even when the SDK is already started, so later show requests use the new ad
        // unit IDs without a restart.
        config = newConfig
        // The SDK is not started a second time. Only the personalization state is re-applied, and
        // a failed read-back check from applyPersonalizedAds becomes init_fail with
        // personalization_update_failed.
        if (initialized) {
            runOnMain {
                try {
                    applyPersonalizedAds(personalizedAdsEnabled)
                    Log.i(tag, "init_success already_initialized appId=${newConfig.appId}")
                    complete(result, GdtAdEvents.initSuccess())
                } catch (error: Throwable) {
                    Log.e(tag, "personalization_update_fail during_reinitialize", error)
                    complete(
                        result,
                        GdtAdEvents.failure(
                            "init_fail",
                            "personalization_update_failed",
                            error.message ?: "Unable to update GDT personalization preference.",
                        ),
                    )
                }
            }
            return
        }

        runOnMain {
            try {
                Log.i(
                    tag,
                    "init_start appId=${newConfig.appId} splashAdUnitId=${newConfig.splashAdUnitId} " +
                        "rewardAdUnitId=${newConfig.rewardAdUnitId} bannerAdUnitId=${newConfig.bannerAdUnitId} " +
                        "personalizedAdsEnabled=$personalizedAdsEnabled",
                )
                // Consent and the personalization state are set before initWithoutStart and start,
                // so both are in place when the SDK starts.
                GlobalSetting.setAgreePrivacyStrategy(true)
                applyPersonalizedAds(personalizedAdsEnabled)
                GDTAdSdk.initWithoutStart(context.applicationContext, newConfig.appId)
                GDTAdSdk.start(
                    object : GDTAdSdk.OnStartListener {
                        override fun onStartSuccess() {
                            // This flag is set only here. After onStartFailed it stays false, and
                            // the next initialize runs the full start sequence again.
                            initialized = true
                            Log.i(tag, "init_success appId=${newConfig.appId}")
                            complete(result, GdtAdEvents.initSuccess())
                        }

                        override fun onStartFailed(exception: Exception) {
                            Log.e(tag, "init failed", exception)
                            complete(
                                result,
                                GdtAdEvents.failure(
                                    "init_fail",
                                    "sdk_start_failed",
                                    exception.message ?: "GDT SDK start failed.",
                                ),
                            )
                        }
                    },
                )
            } catch (error: Throwable) {
                // Throws during setup land here as sdk_init_exception, including a personalization
                // mismatch from the check. Failures reported later by the SDK arrive through
                // onStartFailed as sdk_start_failed instead.
                Log.e(tag, "init exception", error)
                complete(
                    result,
                    GdtAdEvents.failure(
                        "init_fail",
                        "sdk_init_exception",
                        error.message ?: "GDT SDK initialization failed.",
                    ),
                )
            }
        }
    }

    /**
     * Not gated on initialized, so the preference can be changed before or after the SDK starts.
     * Only the legal gate blocks it.
     */
    fun updatePersonalizedAds(enabled: Boolean, legalGateAllowed: Boolean, result: MethodChannel.Result) {
        if (!legalGateAllowed) {
            complete(result, GdtAdEvents.failure("personalization_update_blocked", GdtAdConfig.legalGateBlockedCode, "Legal consent is required."))
            return
        }
        runOnMain {
            try {
                applyPersonalizedAds(enabled)
                complete(result, GdtAdEvents.personalizationUpdated(enabled))
            } catch (error: Throwable) {
                Log.e(tag, "personalization_update_fail enabled=$enabled", error)
                complete(
                    result,
                    GdtAdEvents.failure(
                        "personalization_update_fail",
                        "sdk_update_exception",
                        error.message ?: "Unable to update GDT personalization preference.",
                    ),
                )
            }
        }
    }

    /**
     * Writes the mapped state, reads it back and throws IllegalStateException through check when
     * the two differ. Every caller catches Throwable and turns the mismatch into a failure
     * payload, so the mismatch never escapes to the SDK. For example, if gdtState(true) yields a
     * state that getPersonalizedState does not return afterwards, the message carries both the
     * requested and the applied value.
     */
    private fun applyPersonalizedAds(enabled: Boolean) {
        val expectedState = AdPersonalizationConfig.gdtState(enabled)

        GlobalSetting.setPersonalizedState(expectedState)

        val appliedState = GlobalSetting.getPersonalizedState()
        Log.i(
            tag,
            "personalization_updated enabled=$enabled requestedState=$expectedState " +
                "appliedState=$appliedState initialized=$initialized",
        )

        check(appliedState == expectedState) {
            "GDT personalized state mismatch: requested=$expectedState applied=$appliedState"
        }
    }

    /**
     * On success the Result is not answered here. It stays in splashResult until completeSplash is
     * called, and the ad itself is loaded by GdtSplashAdActivity from the unit ID and timeout
     * passed as extras.
     */
    fun showSplashAd(call: MethodCall, result: MethodChannel.Result) {
        val activity = currentActivity()
        val requestConfig = config
        if (!initialized || requestConfig == null) {
            Log.w(tag, "splash_load_fail sdk_not_ready initialized=$initialized")
            complete(result, GdtAdEvents.failure("splash_load_fail", "sdk_not_ready", "GDT SDK is not ready."))
            return
        }
        if (activity == null) {
            Log.w(tag, "splash_load_fail activity_unavailable")
            complete(result, GdtAdEvents.failure("splash_load_fail", "activity_unavailable", "Current activity is unavailable."))
            return
        }

        // The ad unit ID comes from the call arguments, not from the stored config. A missing or
        // non-numeric loadTimeoutMs becomes 0 and is rejected. A Dart 3000 or 3000.0 becomes 3000
        // ms.
        val adUnitId = call.argument<String>("splashAdUnitId").orEmpty().trim()
        val timeoutMs = call.argument<Number>("loadTimeoutMs")?.toInt() ?: 0
        if (adUnitId.isBlank() || timeoutMs <= 0) {
            Log.w(tag, "splash_load_fail invalid_config adUnitId=$adUnitId timeout=$timeoutMs")
            complete(result, GdtAdEvents.failure("splash_load_fail", "invalid_config", "Splash ad unit ID and timeout are required."))
            return
        }

        // The check and the claim happen under one lock, so two concurrent calls cannot both take
        // the slot; the second one gets splash_busy.
        synchronized(lock) {
            if (splashResult != null) {
                Log.w(tag, "splash_load_fail splash_busy adUnitId=$adUnitId")
                complete(result, GdtAdEvents.failure("splash_load_fail", "splash_busy", "A splash request is already active."))
                return
            }
            splashResult = result
        }

        runOnMain {
            try {
                Log.i(tag, "splash_load_start appId=${requestConfig.appId} adUnitId=$adUnitId timeout=$timeoutMs")
                // FLAG_ACTIVITY_NO_ANIMATION together with overridePendingTransition(0, 0) starts
                // the splash activity without a transition animation.
                val intent = Intent(activity, GdtSplashAdActivity::class.java).apply {
                    putExtra("splashAdUnitId", adUnitId)
                    putExtra("loadTimeoutMs", timeoutMs)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            } catch (error: Throwable) {
                Log.e(tag, "splash_load_fail launch_exception adUnitId=$adUnitId", error)
                // Failing through completeSplash also frees the slot. Answering the Result
                // directly would leave splashResult set and make every later request splash_busy.
                completeSplash(
                    GdtAdEvents.failure(
                        "splash_load_fail",
                        "launch_exception",
                        error.message ?: "Unable to launch splash ad.",
                    ),
                )
            }
        }
    }

    /**
     * Takes and clears the pending Result in one locked step, so only the first call answers
     * Flutter and any later call returns without effect. It can be called from any thread, because
     * complete posts to the main thread.
     */
    fun completeSplash(response: Map<String, Any?>) {
        val pending = synchronized(lock) {
            val value = splashResult
            splashResult = null
            value
        } ?: return
        complete(pending, response)
    }

    fun hasPendingSplash(): Boolean = synchronized(lock) { splashResult != null }

    /**
     * The Result is not answered on the success path here. It is answered later by close, no-ad,
     * render or show failure, the watchdog, dismissInterstitialAd or destruction of the owning
     * activity.
     */
    fun showInterstitialAd(result: MethodChannel.Result) {
        val activity = currentActivity()
        val requestConfig = config
        if (!initialized || requestConfig == null) {
            complete(result, GdtAdEvents.failure("interstitial_load_fail", "sdk_not_ready", "GDT SDK is not ready."))
            return
        }
        if (!requestConfig.isInterstitialConfigured) {
            complete(
                result,
                GdtAdEvents.failure(
                    "interstitial_load_fail",
                    "invalid_config",
                    "GDT interstitial ad unit ID must be configured.",
                ),
            )
            return
        }
        if (activity == null) {
            complete(result, GdtAdEvents.failure("interstitial_load_fail", "activity_unavailable", "Current activity is unavailable."))
            return
        }

        // A null token is reported as busy. Only this new Result is answered, and the active
        // session is left untouched.
        val session = interstitialSessions.reserve(result) ?: run {
            complete(result, GdtAdEvents.failure("interstitial_load_fail", "busy", "An interstitial request is already active."))
            return
        }
        // The owner is recorded before the main-thread post runs, so an activity teardown in
        // between can still find and end this session.
        synchronized(lock) {
            interstitialOwner = activity
        }
        runOnMain {
            // The session may have been dismissed or torn down between reserve and this post. In
            // that case no ad is created.
            if (!interstitialSessions.isCurrent(session)) {
                return@runOnMain
            }
            try {
                Log.i(tag, "interstitial_load_start adUnitId=${requestConfig.interstitialAdUnitId} gen=${session.generation}")
                // The watchdog starts before the ad is created, so load, render and display all
                // count against GdtAdConfig.interstitialWatchdogMs.
                scheduleInterstitialWatchdog(session)
                val ad = UnifiedInterstitialAD(activity, requestConfig.interstitialAdUnitId, interstitialListener(session))
                // False means the session stopped being current. The ad is then created but never
                // loaded.
                if (!interstitialSessions.installAd(session, ad)) {
                    return@runOnMain
                }
                ad.loadAD()
            } catch (error: Throwable) {
                Log.e(tag, "interstitial_load_fail load_exception", error)
                consumeInterstitial(session)?.let { pending ->
                    complete(
                        pending,
                        GdtAdEvents.failure(
                            "interstitial_load_fail",
                            "load_exception",
                            error.message ?: "Unable to load interstitial ad.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Ends any active session and answers its pending Result with interstitialClosed tagged
     * interstitial_dismissed and its exposure flag. It then closes the ad on the main thread. This
     * call's own result always gets null, even when no session was active.
     */
    fun dismissInterstitialAd(result: MethodChannel.Result) {
        val dismissed = interstitialSessions.dismiss()
        if (dismissed != null) {
            clearInterstitialTerminalState()
        }
        dismissed?.result?.let {
            complete(it, GdtAdEvents.interstitialClosed(dismissed.exposed, "interstitial_dismissed"))
        }
        runOnMain {
            if (dismissed != null) {
                // A failure in close is only logged, so result.success(null) still runs.
                runCatching { dismissed.ad?.close() }
                    .onFailure { Log.w(tag, "dismiss close exception") }
            }
            result.success(null)
        }
    }

    /**
     * Every callback closes over the session token. Terminal callbacks answer Flutter only when
     * consume returns the Result, so callbacks from an ended session do nothing beyond logging.
     */
    private fun interstitialListener(session: InterstitialSessionCoordinator.Token): UnifiedInterstitialADListener =
        object : UnifiedInterstitialADListener {
            override fun onADReceive() {
                Log.i(tag, "interstitial_received gen=${session.generation}; awaiting render")
            }

            override fun onRenderSuccess() {
                // takeAdForShow yields the ad only for the current session. The second check after
                // the post covers a session that ended between the render callback and the
                // main-thread run.
                val ad = interstitialSessions.takeAdForShow(session) ?: return
                runOnMain {
                    if (!interstitialSessions.isCurrentAd(session, ad)) {
                        return@runOnMain
                    }
                    runCatching {
                        Log.i(tag, "interstitial_render_success gen=${session.generation}; showing")
                        ad.show()
                    }.onFailure { error ->
                        consumeInterstitial(session)?.let {
                            complete(
                                it,
                                GdtAdEvents.failure(
                                    "interstitial_show_fail",
                                    "show_exception",
                                    error.message ?: "Unable to show interstitial ad.",
                                ),
                            )
                        }
                    }
                }
            }

            override fun onVideoCached() {
                Log.i(tag, "interstitial_video_cached gen=${session.generation}")
            }

            override fun onADOpened() {
                Log.i(tag, "interstitial_opened gen=${session.generation}")
            }

            override fun onADExposure() {
                Log.i(tag, "interstitial_exposure gen=${session.generation}")
                // The recorded exposure is what the close, timeout, dismiss and activity-teardown
                // payloads later report as exposed or shown.
                interstitialSessions.markExposed(session)
            }

            override fun onADClicked() {
                Log.i(tag, "interstitial_clicked gen=${session.generation}")
            }

            override fun onADLeftApplication() {
                Log.i(tag, "interstitial_left_application gen=${session.generation}")
            }

            override fun onNoAD(error: AdError) {
                Log.w(tag, "interstitial_no_ad gen=${session.generation} code=${error.errorCode} message=${error.errorMsg}")
                // The SDK error code and message are passed unchanged into the failure payload
                // under the interstitial_error event.
                consumeInterstitial(session)?.let { result ->
                    complete(result, GdtAdEvents.failure("interstitial_error", error.errorCode, error.errorMsg))
                }
            }

            override fun onADClosed() {
                Log.i(tag, "interstitial_closed gen=${session.generation}")
                // The exposure-aware consume lets the closed payload tell Flutter whether the ad
                // was actually seen before it closed.
                consumeInterstitialWithExposure(session)?.let { completion ->
                    complete(completion.result, GdtAdEvents.interstitialClosed(completion.exposed))
                }
            }

            override fun onRenderFail() {
                Log.w(tag, "interstitial_render_fail gen=${session.generation}")
                consumeInterstitial(session)?.let { result ->
                    complete(result, GdtAdEvents.failure("interstitial_render_fail", "render_fail", "Interstitial render failed."))
                }
            }
        }

    /**
     * Replaces any earlier timeout and posts a new one. When it fires it consumes the session with
     * exposure and answers interstitial_timeout with a shown entry. If the session already ended,
     * consume yields null and the runnable returns.
     */
    private fun scheduleInterstitialWatchdog(session: InterstitialSessionCoordinator.Token) {
        if (!interstitialSessions.isCurrent(session)) {
            return
        }
        cancelInterstitialWatchdog()
        val runnable = Runnable {
            val completion = interstitialSessions.consumeWithExposure(session) ?: return@Runnable
            interstitialTimeoutRunnable = null
            synchronized(lock) { interstitialOwner = null }
            Log.w(tag, "interstitial_timeout gen=${session.generation} shown=${completion.exposed}")
            complete(
                completion.result,
                GdtAdEvents.failure("interstitial_timeout", "timeout", "Interstitial ad session timed out.") +
                    ("shown" to completion.exposed),
            )
        }
        handler.postDelayed(runnable, GdtAdConfig.interstitialWatchdogMs)
        interstitialTimeoutRunnable = runnable
    }

    /**
     * The watchdog and owner are cleared only when this consume actually ended the session. A
     * stale callback therefore cannot cancel the watchdog of a newer session.
     */
    private fun consumeInterstitial(session: InterstitialSessionCoordinator.Token): MethodChannel.Result? {
        return interstitialSessions.consume(session)?.also { clearInterstitialTerminalState() }
    }

    private fun consumeInterstitialWithExposure(
        session: InterstitialSessionCoordinator.Token,
    ): InterstitialSessionCoordinator.Completion<MethodChannel.Result>? {
        return interstitialSessions.consumeWithExposure(session)?.also { clearInterstitialTerminalState() }
    }

    /**
     * Compares the owner and dismisses the session under one lock, so the ownership check and the
     * teardown are a single step. The ad is then closed on the main thread, and the Result is
     * answered with activity_destroyed plus shown.
     */
    private fun terminateInterstitialForActivity(activity: Activity) {
        val dismissed = synchronized(lock) {
            if (interstitialOwner != activity) {
                // This return is inside an inline lambda, so it leaves the whole function and
                // releases the lock.
                return
            }
            // The owner is cleared only if a session was actually dismissed.
            interstitialSessions.dismiss()?.also { interstitialOwner = null }
        } ?: return
        cancelInterstitialWatchdog()
        runOnMain {
            runCatching { dismissed.ad?.close() }
            Log.w(tag, "interstitial_error activity_destroyed shown=${dismissed.exposed}")
            complete(
                dismissed.result,
                GdtAdEvents.failure(
                    "interstitial_error",
                    "activity_destroyed",
                    "Interstitial ad activity was destroyed before completion.",
                ) + ("shown" to dismissed.exposed),
            )
        }
    }

    /**
     * Shared cleanup for every path that ends an interstitial session.
     */
    private fun clearInterstitialTerminalState() {
        cancelInterstitialWatchdog()
        synchronized(lock) {
            interstitialOwner = null
        }
    }

    private fun cancelInterstitialWatchdog() {
        interstitialTimeoutRunnable?.let(handler::removeCallbacks)
        interstitialTimeoutRunnable = null
    }

    /**
     * Reserves a session for sessionId bound to the current activity. On the main thread it pushes
     * the load-start event, arms the load watchdog, builds the ad with server-side verification
     * options and calls loadAD. Later progress runs through rewardListener.
     */
    fun showRewardVideo(sessionId: String, result: MethodChannel.Result) {
        val activity = currentActivity()
        val requestConfig = config
        if (!initialized || requestConfig == null) {
            Log.w(tag, "reward_video_load_fail sessionId=$sessionId sdk_not_ready initialized=$initialized")
            complete(result, GdtAdEvents.failure("reward_video_load_fail", "sdk_not_ready", "GDT SDK is not ready."))
            return
        }
        if (!requestConfig.isRewardConfigured) {
            Log.w(
                tag,
                "reward_video_load_fail sessionId=$sessionId invalid_config rewardAdUnitId=${requestConfig.rewardAdUnitId}",
            )
            complete(
                result,
                GdtAdEvents.failure(
                    "reward_video_load_fail",
                    "invalid_config",
                    "GDT reward ad unit ID must be configured.",
                ),
            )
            return
        }
        if (activity == null) {
            Log.w(tag, "reward_video_load_fail activity_unavailable")
            complete(result, GdtAdEvents.failure("reward_video_load_fail", "activity_unavailable", "Current activity is unavailable."))
            return
        }

        // A null token is reported as busy to this caller only. No event is pushed, so the active
        // session's listeners see nothing.
        val token = rewardSessions.reserve(sessionId, activity) ?: run {
            Log.w(tag, "reward_video_load_fail sessionId=$sessionId busy")
            complete(result, GdtAdEvents.failure("reward_video_load_fail", "busy", "A reward request is already active."))
            return
        }
        runOnMain {
            try {
                Log.i(
                    tag,
                    "reward_video_load_start sessionId=$sessionId appId=${requestConfig.appId} adUnitId=${requestConfig.rewardAdUnitId}",
                )
                // The Flutter call is answered with the load-start payload after loadAD, before the
                // ad loads. Every later outcome (loaded, shown, rewarded, closed, error) reaches
                // Flutter only as a pushed event, never through this result.
                push(GdtAdEvents.rewardLoadStart(sessionId))
                // The load watchdog pushes reward_video_error with load_timeout unless onADShow
                // replaces it or a terminal path cancels it first.
                scheduleRewardWatchdog(token, timeoutMs = GdtAdConfig.rewardLoadWatchdogMs, code = "load_timeout")
                val ad = RewardVideoAD(activity, requestConfig.rewardAdUnitId, rewardListener(token, activity), true)
                // Both the custom data and the user ID are set to the Flutter sessionId for
                // server-side verification.
                ad.setServerSideVerificationOptions(
                    ServerSideVerificationOptions.Builder()
                        .setCustomData(sessionId)
                        .setUserId(sessionId)
                        .build(),
                )
                rewardAd = ad
                ad.loadAD()
                complete(result, GdtAdEvents.rewardLoadStart(sessionId))
            } catch (error: Throwable) {
                Log.e(tag, "reward_video_load_fail sessionId=$sessionId load_exception adUnitId=${requestConfig.rewardAdUnitId}", error)
                // Ends the session without a pushed event, so this failure reaches Flutter only
                // through the Result below.
                abortRewardStart(token)
                complete(
                    result,
                    GdtAdEvents.failure(
                        "reward_video_load_fail",
                        "load_exception",
                        error.message ?: "Unable to load reward ad.",
                    ),
                )
            }
        }
    }

    /**
     * The activity is captured because showAD needs it. markLoaded and markShowing return false
     * for a session that is no longer current, and those callbacks then stop early.
     */
    private fun rewardListener(token: RewardSessionCoordinator.Token, activity: Activity): RewardVideoADListener =
        object : RewardVideoADListener {
            private val sessionId = token.sessionId

            override fun onADLoad() {
                if (!rewardSessions.markLoaded(token)) return

                // An exception from isValid is logged and counted as invalid, so the session then
                // ends with ad_invalid.
                val isValid = runCatching { rewardAd?.isValid() == true }
                    .onFailure {
                        Log.w(tag, "reward_video_loaded sessionId=$sessionId isValid_check_exception message=${it.message}")
                    }
                    .getOrDefault(false)
                Log.i(tag, "reward_video_loaded sessionId=$sessionId isValid=$isValid")
                // The loaded event is pushed before the validity branch, so an invalid ad yields a
                // loaded event followed by an ad_invalid error.
                push(GdtAdEvents.rewardEvent("reward_video_loaded", sessionId))
                if (!isValid) {
                    finishReward(token) {
                        GdtAdEvents.rewardEvent(
                            "reward_video_error",
                            it.sessionId,
                            it.shown,
                            "ad_invalid",
                            "GDT reward ad loaded but is not valid.",
                        )
                    }
                    return
                }

                // The ad is shown as soon as it loads and passes the validity check. A show
                // failure ends the session with show_exception.
                runCatching {
                    rewardAd?.showAD(activity)
                }.onFailure { error ->
                    Log.e(tag, "reward_video_error sessionId=$sessionId show_exception", error)
                    finishReward(token) {
                        GdtAdEvents.rewardEvent(
                            "reward_video_error",
                            it.sessionId,
                            it.shown,
                            "show_exception",
                            error.message ?: "Unable to show reward ad.",
                        )
                    }
                }
            }

            override fun onADShow() {
                if (!rewardSessions.markShowing(token)) return

                Log.i(tag, "reward_video_show sessionId=$sessionId")
                // Swaps the load timeout for GdtAdConfig.rewardShowWatchdogMs with code
                // show_timeout. scheduleRewardWatchdog cancels the previous runnable first.
                scheduleRewardWatchdog(token, timeoutMs = GdtAdConfig.rewardShowWatchdogMs, code = "show_timeout")
                push(GdtAdEvents.rewardEvent("reward_video_show", sessionId, shown = true))
            }

            override fun onADExpose() {
                Log.i(tag, "reward_video_expose sessionId=$sessionId")
            }

            override fun onReward(trans: Map<String, Any>?) {
                Log.i(tag, "reward_video_rewarded sessionId=$sessionId trans=$trans")
                // The rewarded event does not end the session. Only close, error, the watchdog or
                // activity teardown end it.
                if (rewardSessions.isCurrent(token)) {
                    push(GdtAdEvents.rewarded(sessionId))
                }
            }

            override fun onADClick() {
                Log.i(tag, "reward_video_click sessionId=$sessionId")
            }

            override fun onVideoComplete() {
                Log.i(tag, "reward_video_complete sessionId=$sessionId")
            }

            override fun onADClose() {
                Log.i(tag, "reward_video_close sessionId=$sessionId")
                // The session id and shown flag come from the coordinator's completion, not from
                // listener state.
                finishReward(token) { GdtAdEvents.rewardEvent("reward_video_close", it.sessionId, it.shown) }
            }

            override fun onError(error: AdError) {
                Log.w(tag, "reward_video_error sessionId=$sessionId code=${error.errorCode} message=${error.errorMsg}")
                finishReward(token) {
                    GdtAdEvents.rewardEvent(
                        "reward_video_error",
                        it.sessionId,
                        it.shown,
                        error.errorCode,
                        error.errorMsg,
                    )
                }
            }

            override fun onVideoCached() {
                // No event is emitted for the GDT reward video cached callback.
            }
        }

    /**
     * Does nothing for a session that is no longer current. When the timeout fires and consume
     * still yields the session, the ad reference is dropped and reward_video_error is pushed with
     * the given code. A stale runnable returns without effect.
     */
    private fun scheduleRewardWatchdog(
        token: RewardSessionCoordinator.Token,
        timeoutMs: Long,
        code: String,
    ) {
        if (!rewardSessions.isCurrent(token)) {
            return
        }
        cancelRewardWatchdog()
        val runnable = Runnable {
            val completion = rewardSessions.consume(token) ?: return@Runnable
            rewardTimeoutRunnable = null
            rewardAd = null
            Log.w(tag, "reward_video_error sessionId=${completion.sessionId} code=$code shown=${completion.shown}")
            push(
                GdtAdEvents.rewardEvent(
                    event = "reward_video_error",
                    sessionId = completion.sessionId,
                    shown = completion.shown,
                    code = code,
                    message = "Reward ad session timed out.",
                ),
            )
        }
        handler.postDelayed(runnable, timeoutMs)
        rewardTimeoutRunnable = runnable
    }

    /**
     * Consumes first, so only the path that actually ends the session cancels the watchdog, drops
     * the ad and pushes the event built from the completion.
     */
    private fun finishReward(
        token: RewardSessionCoordinator.Token,
        event: (RewardSessionCoordinator.Completion<Activity>) -> Map<String, Any?>,
    ) {
        val completion = rewardSessions.consume(token) ?: return
        cancelRewardWatchdog()
        rewardAd = null
        push(event(completion))
    }

    /**
     * Cleans up the same way as finishReward but pushes nothing. The caller reports the failure
     * through the Result instead.
     */
    private fun abortRewardStart(token: RewardSessionCoordinator.Token) {
        rewardSessions.consume(token) ?: return
        cancelRewardWatchdog()
        rewardAd = null
    }

    private fun cancelRewardWatchdog() {
        rewardTimeoutRunnable?.let(handler::removeCallbacks)
        rewardTimeoutRunnable = null
    }

    /**
     * The channel is read under the lock. With no channel set, the event is dropped. The map's
     * event entry names the Dart method, and the whole map is its argument.
     */
    private fun push(event: Map<String, Any?>) {
        val target = synchronized(lock) { channel } ?: return
        runOnMain { target.invokeMethod(event["event"].toString(), event) }
    }

    private fun currentActivity(): Activity? = synchronized(lock) { activityStore.current() }

    /**
     * Always answers on the main thread, whatever thread the caller is on.
     */
    private fun complete(result: MethodChannel.Result, response: Map<String, Any?>) {
        runOnMain { result.success(response) }
    }

    /**
     * Runs the block immediately when already on the main thread and posts it otherwise. Posted
     * blocks run later, which is why they recheck that the session is still current.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post(block)
        }
    }
}
