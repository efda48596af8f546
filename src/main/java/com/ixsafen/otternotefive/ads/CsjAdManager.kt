/*
 * Bridges Flutter method-channel calls to the TTAdSdk ad SDK: it starts the SDK once, updates the
 * personalization preference, hands splash requests to CsjSplashAdActivity and runs reward video
 * sessions. Callers that arrive while the SDK is starting are queued, and they are answered
 * together when the start callback ends in succeedAll or failAll. State that several threads can
 * reach, such as the start state, the queued results, the splash slot, the channel and the current
 * activity, is handled under one lock. SDK calls, result delivery and pushed events run on the
 * main looper. Reward sessions are identified by coordinator tokens, and every path that ends a
 * session first consumes the token, so late or repeated SDK callbacks are dropped.
 */
package com.ixsafen.otternotefive.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal object CsjAdManager {

    private const val tag = "CsjAds"
    /**
     * Main-looper handler used to deliver results, run SDK work and time the reward watchdogs.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards pendingResults, currentActivityStore, methodChannel, pendingSplashSession and the
     * state transitions made in initialize, succeedAll and failAll.
     */
    private val lock = Any()
    /**
     * Callers waiting on the SDK start that is running; succeedAll or failAll empties the list.
     */
    private val pendingResults = mutableListOf<PendingResult>()
    private val currentActivityStore = CurrentActivityStore()
    /**
     * Reward session slot; reserve hands out a token, and consume or consumeOwnedBy ends the
     * session.
     */
    internal val rewardSessions = RewardSessionCoordinator<Activity>()

    private var methodChannel: MethodChannel? = null
    /**
     * The one pending watchdog; scheduling a new one or ending a session removes it from
     * mainHandler first.
     */
    private var rewardTimeoutRunnable: Runnable? = null
    /**
     * Non-null while a splash request waits for completeSplash; its presence makes a second
     * request answer splash_busy.
     */
    private var pendingSplashSession: SplashSession? = null

    @Volatile
    private var state: State = State.NOT_STARTED

    @Volatile
    private var lastInitConfig: InitConfig? = null

    /**
     * Answers through result either at once or after the SDK start; a refused legal gate or a
     * blank appId or splash unit answers without changing state.
     */
    fun initialize(
        context: Context,
        config: InitConfig,
        result: MethodChannel.Result,
    ) {
        android.util.Log.i(tag, "init_start appId=${config.appId} adUnit=${config.splashAdUnitId} legal=${config.legalGateAllowed} personalized=${config.personalizedAdsEnabled}")
        lastInitConfig = config

        if (!config.legalGateAllowed) {
            android.util.Log.i(tag, "init_blocked legal_gate_blocked")
            complete(result, CsjAdEvents.legalGateBlocked())
            return
        }

        val shouldStart: Boolean
        synchronized(lock) {
            // The answer is given inside the lock; complete only posts to the main looper when it
            // is called off the main thread, so no result callback runs here on another thread.
            if (config.appId.isBlank() || config.splashAdUnitId.isBlank()) {
                android.util.Log.w(tag, "init_fail invalid_config")
                complete(result, CsjAdEvents.invalidConfig())
                return
            }

            // Example: a first call moves NOT_STARTED to STARTING and starts the SDK, a second
            // call during STARTING is only queued, and a third call after STARTED skips the start.
            when (state) {
                State.STARTED -> {
                    shouldStart = false
                }

                State.STARTING -> {
                    // Completed together with the running start in succeedAll/failAll.
                    android.util.Log.i(tag, "init_queue state=STARTING")
                    pendingResults.add(PendingResult(result))
                    return
                }

                // FAILED is handled like NOT_STARTED, so a later call retries the whole start.
                State.NOT_STARTED,
                State.FAILED,
                -> {
                    state = State.STARTING
                    pendingResults.add(PendingResult(result))
                    shouldStart = true
                }
            }
        }

        // When the SDK is already started, the config is applied again so a changed
        // personalization flag takes effect. Failure answers initFail with
        // personalization_update_failed, not initSuccess.
        if (!shouldStart) {
            runOnMain {
                runCatching {
                    applyPersonalizedAds(config)
                    android.util.Log.i(tag, "init_success already_started personalized=${config.personalizedAdsEnabled}")
                    complete(result, CsjAdEvents.initSuccess())
                }.onFailure { error ->
                    android.util.Log.e(tag, "personalization_update_fail during_reinitialize", error)
                    complete(result, CsjAdEvents.initFail(
                        code = "personalization_update_failed",
                        message = error.message ?: "Unable to update CSJ personalization preference.",
                    ))
                }
            }
            return
        }

        // Runs outside the lock on the calling thread, with the application context so no activity
        // is held by the SDK.
        startSdk(
            context = context.applicationContext,
            config = config,
        )
    }

    /**
     * Reports personalizationUpdated even when the change is only recorded. Before any initialize,
     * nothing is stored, so the flag is answered but not remembered.
     */
    fun updatePersonalizedAds(
        enabled: Boolean,
        legalGateAllowed: Boolean,
        result: MethodChannel.Result,
    ) {
        if (!legalGateAllowed) {
            complete(result, CsjAdEvents.initFail(
                code = "personalization_update_blocked",
                message = "Legal consent is required.",
            ))
            return
        }

        // copy keeps every other field of the last init, including its legal gate flag.
        val config = lastInitConfig?.copy(personalizedAdsEnabled = enabled)
        if (config == null) {
            android.util.Log.i(
                tag,
                "personalization_update_deferred enabled=$enabled state=$state reason=no_init_config",
            )
            complete(result, CsjAdEvents.personalizationUpdated(enabled))
            return
        }
        lastInitConfig = config

        // Before STARTED the new config is only stored; succeedAll applies lastInitConfig once the
        // start succeeds.
        if (state != State.STARTED) {
            android.util.Log.i(
                tag,
                "personalization_update_deferred enabled=$enabled state=$state",
            )
            complete(result, CsjAdEvents.personalizationUpdated(enabled))
            return
        }

        runOnMain {
            runCatching {
                applyPersonalizedAds(config)
                complete(result, CsjAdEvents.personalizationUpdated(enabled))
            }.onFailure { error ->
                android.util.Log.e(tag, "personalization_update_fail enabled=$enabled", error)
                complete(result, CsjAdEvents.initFail(
                    code = "personalization_update_failed",
                    message = error.message ?: "Unable to update CSJ personalization preference.",
                ))
            }
        }
    }

    fun setCurrentActivity(activity: Activity?) {
        synchronized(lock) {
            currentActivityStore.set(activity)
        }
    }

    /**
     * Besides clearing the store, ends any reward session reserved with this activity and pushes
     * an activity_destroyed error that carries whether the ad had been shown.
     */
    fun clearCurrentActivity(activity: Activity) {
        synchronized(lock) {
            currentActivityStore.clear(activity)
        }
        val completion = rewardSessions.consumeOwnedBy(activity) ?: return
        runOnMain {
            cancelRewardWatchdog()
            android.util.Log.w(
                tag,
                "reward_video_error sessionId=${completion.sessionId} activity_destroyed shown=${completion.shown}",
            )
            pushEvent(CsjAdEvents.rewardVideoError(
                sessionId = completion.sessionId,
                code = "activity_destroyed",
                message = "Reward ad activity was destroyed before completion.",
                shown = completion.shown,
            ))
        }
    }

    fun setMethodChannel(channel: MethodChannel) {
        synchronized(lock) {
            methodChannel = channel
        }
    }

    /**
     * The result is not answered on a successful launch; it waits in pendingSplashSession until
     * completeSplash is called.
     */
    fun showSplashAd(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (!isSdkReady()) {
            android.util.Log.w(tag, "splash_load_fail sdk_not_ready")
            complete(result, CsjAdEvents.splashSdkNotReady())
            return
        }

        val activity = currentActivity()
        if (activity == null) {
            android.util.Log.w(tag, "splash_load_fail activity_unavailable")
            complete(result, CsjAdEvents.splashActivityUnavailable())
            return
        }

        val appId = call.argument<String>("appId")?.trim().orEmpty()
        val splashAdUnitId = call.argument<String>("splashAdUnitId")?.trim().orEmpty()
        // Read as Number so an integer arriving as Integer or Long both convert; missing, zero or
        // negative values fail as invalid_config.
        val loadTimeoutMs = call.argument<Number>("loadTimeoutMs")?.toInt() ?: 0
        if (appId.isBlank() || splashAdUnitId.isBlank() || loadTimeoutMs <= 0) {
            android.util.Log.w(tag, "splash_load_fail invalid_config")
            complete(result, CsjAdEvents.splashLoadFail(
                code = "invalid_config",
                message = "Missing appId, splashAdUnitId, or loadTimeoutMs.",
            ))
            return
        }

        // The check and the reservation share one lock so that two concurrent requests cannot both
        // launch the activity.
        synchronized(lock) {
            if (pendingSplashSession != null) {
                android.util.Log.w(tag, "splash_load_fail splash_busy")
                complete(result, CsjAdEvents.splashLoadFail(
                    code = "splash_busy",
                    message = "A splash ad request is already in progress.",
                ))
                return
            }
            pendingSplashSession = SplashSession(
                result = result,
                appId = appId,
                splashAdUnitId = splashAdUnitId,
                loadTimeoutMs = loadTimeoutMs,
            )
        }

        android.util.Log.i(tag, "splash_request appId=$appId adUnit=$splashAdUnitId timeout=$loadTimeoutMs")
        val intent = Intent(activity, CsjSplashAdActivity::class.java).apply {
            putExtra("appId", appId)
            putExtra("splashAdUnitId", splashAdUnitId)
            putExtra("loadTimeoutMs", loadTimeoutMs)
            // Together with overridePendingTransition(0, 0) below, this suppresses the transition
            // animation.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        runOnMain {
            runCatching {
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
                android.util.Log.i(tag, "splash_activity_started")
            }.onFailure { error ->
                android.util.Log.e(tag, "splash_launch_failed", error)
                // A failed launch releases the splash slot and answers the waiting result with the
                // launch error.
                completeSplashFailure(CsjAdEvents.splashLaunchFailed(
                    error.message ?: "Unable to launch splash ad activity.",
                ))
            }
        }
    }

    /**
     * Clears the slot under the lock before answering, so only the first completion answers and
     * later ones get false.
     */
    fun completeSplash(response: Map<String, Any?>): Boolean {
        val completion = synchronized(lock) {
            val session = pendingSplashSession ?: return false
            pendingSplashSession = null
            session.result
        }
        android.util.Log.i(tag, "splash_complete response=$response")
        complete(completion, response)
        return true
    }

    fun completeSplashFailure(response: Map<String, Any?>): Boolean = completeSplash(response)

    fun hasPendingSplashSession(): Boolean = synchronized(lock) { pendingSplashSession != null }

    /**
     * Returns 0 when no splash request is pending.
     */
    fun currentSplashTimeoutMs(): Int = synchronized(lock) { pendingSplashSession?.loadTimeoutMs ?: 0 }

    fun currentSplashRequest(): Pair<String, String>? = synchronized(lock) {
        pendingSplashSession?.let { it.appId to it.splashAdUnitId }
    }

    /**
     * Requires a ready SDK, a current activity and a free reward slot. The Flutter result only
     * confirms that loading started; load, show, reward, close and error arrive later as pushed
     * events.
     */
    fun showRewardVideo(
        context: Context?,
        sessionId: String,
        result: MethodChannel.Result,
        autoInitAttempted: Boolean = false,
    ) {
        if (!isSdkReady()) {
            val config = lastInitConfig
            // The retry from RewardVideoInitResult sets autoInitAttempted, so a failed auto-init
            // answers sdk_not_ready instead of starting init again.
            if (config == null || autoInitAttempted) {
                android.util.Log.w(tag, "reward_video_load_fail sdk_not_ready")
                complete(result, CsjAdEvents.rewardVideoLoadFail(
                    code = "sdk_not_ready",
                    message = "CSJ SDK is not ready.",
                ))
                return
            }
            val initContext = context ?: currentActivity()
            if (initContext == null) {
                android.util.Log.w(tag, "reward_video_load_fail sdk_not_ready no_context")
                complete(result, CsjAdEvents.rewardVideoLoadFail(
                    code = "sdk_not_ready",
                    message = "CSJ SDK is not ready.",
                ))
                return
            }
            android.util.Log.w(tag, "reward_video_sdk_not_ready auto_init")
            // The wrapper result makes initialize call back into this method. During STARTING it
            // is queued with the other callers, and after STARTED it is answered at once.
            initialize(
                context = initContext,
                config = config,
                result = RewardVideoInitResult(
                    finalResult = result,
                    rawContext = context,
                    sessionId = sessionId,
                ),
            )
            return
        }

        val activity = currentActivity()
        if (activity == null) {
            android.util.Log.w(tag, "reward_video_load_fail activity_unavailable")
            complete(result, CsjAdEvents.rewardVideoLoadFail(
                code = "activity_unavailable",
                message = "Current activity is unavailable.",
            ))
            return
        }

        // Null means another session already holds the slot.
        val token = rewardSessions.reserve(sessionId, activity)
        if (token == null) {
            android.util.Log.w(tag, "reward_video_load_fail busy")
            complete(result, CsjAdEvents.rewardVideoLoadFail(
                code = "busy",
                message = "A reward video request is already in progress.",
            ))
            return
        }

        android.util.Log.i(tag, "reward_video_request sessionId=$sessionId")
        val loadContext = context ?: activity
        runOnMain {
            runCatching {
                pushEvent(CsjAdEvents.rewardVideoLoadStart(sessionId))
                // If neither onAdShow nor an ending arrives within rewardLoadWatchdogMs, the
                // runnable ends the session with load_timeout.
                scheduleRewardWatchdog(
                    token = token,
                    timeoutMs = CsjAdConfig.rewardLoadWatchdogMs,
                    code = "load_timeout",
                )
                // The user id carries the session id into the ad request.
                val adSlot = AdSlot.Builder()
                    .setCodeId(CsjAdConfig.defaultRewardVideoAdUnitId)
                    .setUserID(sessionId)
                    .build()
                val adNative = TTAdSdk.getAdManager().createAdNative(loadContext)
                adNative.loadRewardVideoAd(
                    adSlot,
                    RewardVideoLoadListener(
                        sessionId = sessionId,
                        token = token,
                        activity = activity,
                    ),
                )
                complete(result, mapOf(
                    "ok" to true,
                    "event" to "reward_video_load_start",
                ))
            }.onFailure { error ->
                android.util.Log.e(tag, "reward_video_load_exception", error)
                complete(result, CsjAdEvents.rewardVideoLoadFail(
                    code = "load_ad_exception",
                    message = error.message ?: "Failed to load reward video ad.",
                ))
                // Releases the token and the watchdog without a pushed event, because the caller
                // has already been answered with load_ad_exception.
                abortRewardStart(token)
            }
        }
    }

    internal fun createRewardInteractionListener(
        token: RewardSessionCoordinator.Token,
    ): TTRewardVideoAd.RewardAdInteractionListener = RewardInteractionListener(token, token.sessionId)

    /**
     * Ignored for a stale token. Otherwise it replaces any earlier watchdog, and a firing watchdog
     * ends the session and pushes an error with the given code.
     */
    internal fun scheduleRewardWatchdog(
        token: RewardSessionCoordinator.Token,
        timeoutMs: Long,
        code: String,
    ) {
        if (!rewardSessions.isCurrent(token)) return
        cancelRewardWatchdog()
        val runnable = Runnable {
            // If the session already ended another way, consume returns null and the timer does
            // nothing.
            val completion = rewardSessions.consume(token) ?: return@Runnable
            rewardTimeoutRunnable = null
            android.util.Log.w(
                tag,
                "reward_video_error sessionId=${completion.sessionId} code=$code shown=${completion.shown}",
            )
            pushEvent(CsjAdEvents.rewardVideoError(
                sessionId = completion.sessionId,
                code = code,
                message = "Reward ad session timed out.",
                shown = completion.shown,
            ))
        }
        rewardTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, timeoutMs)
    }

    /**
     * Consuming first means only the first ending path for a token cancels the watchdog and pushes
     * its event.
     */
    internal fun finishReward(
        token: RewardSessionCoordinator.Token,
        event: (RewardSessionCoordinator.Completion<Activity>) -> Map<String, Any?>,
    ) {
        val completion = rewardSessions.consume(token) ?: return
        cancelRewardWatchdog()
        pushEvent(event(completion))
    }

    /**
     * Does nothing when the session was already consumed, for example by a watchdog.
     */
    private fun abortRewardStart(token: RewardSessionCoordinator.Token) {
        if (rewardSessions.consume(token) == null) return
        cancelRewardWatchdog()
    }

    private fun cancelRewardWatchdog() {
        rewardTimeoutRunnable?.let(mainHandler::removeCallbacks)
        rewardTimeoutRunnable = null
    }

    /**
     * The channel method name is the map's event value; without that key, toString gives the text
     * null. Events are dropped, with only a log line, while no channel is set.
     */
    internal fun pushEvent(data: Map<String, Any?>) {
        val channel = synchronized(lock) { methodChannel }
        if (channel == null) {
            android.util.Log.w(tag, "push_event_no_channel data=$data")
            return
        }
        runOnMain {
            runCatching {
                channel.invokeMethod(data["event"].toString(), data)
            }.onFailure { error ->
                android.util.Log.e(tag, "push_event_failed", error)
            }
        }
    }

    /**
     * init returning false fails every queued caller at once. Otherwise start reports through
     * SdkStartCallback, which ends in succeedAll or failAll.
     */
    private fun startSdk(
        context: Context,
        config: InitConfig,
    ) {
        val sdkConfig = buildSdkConfig(config)

        val initialized = TTAdSdk.init(context, sdkConfig)
        if (!initialized) {
            android.util.Log.w(tag, "init_fail init_returned_false")
            failAll(
                code = "init_fail",
                message = "TTAdSdk.init returned false",
            )
            return
        }
        TTAdSdk.start(SdkStartCallback())
    }

    /**
     * The personalization flag goes into both the data string and the custom controller. The same
     * builder serves the first init and each later updateAdConfig.
     */
    private fun buildSdkConfig(config: InitConfig): TTAdConfig = TTAdConfig.Builder()
        .appId(config.appId)
        .appName(config.appName)
        .useMediation(config.useMediation)
        .debug(resolveDebugFlag())
        .supportMultiProcess(false)
        .data(AdPersonalizationConfig.csjData(config.personalizedAdsEnabled))
        .customController(
            createCustomController(config.personalizedAdsEnabled),
        ).setMediationConfig(MediationConfig.Builder().build())
        .build()

    /**
     * Rebuilds the whole config from the given InitConfig instead of patching one field.
     */
    private fun applyPersonalizedAds(config: InitConfig) {
        TTAdSdk.updateAdConfig(buildSdkConfig(config))
        android.util.Log.i(
            tag,
            "personalization_updated enabled=${config.personalizedAdsEnabled} state=$state data=${AdPersonalizationConfig.csjData(config.personalizedAdsEnabled)}",
        )
    }

    /**
     * A throwing SDK counts as not ready.
     */
    private fun isSdkReady(): Boolean = runCatching {
        TTAdSdk.isSdkReady() || TTAdSdk.isInitSuccess()
    }.getOrDefault(false)

    private fun currentActivity(): Activity? = synchronized(lock) { currentActivityStore.current() }

    private fun createCustomController(
        personalizedAdsEnabled: Boolean,
    ): TTCustomController = CustomController(personalizedAdsEnabled)

    /**
     * State is set and the queue drained under the lock, and the answers are sent after it. If
     * applying personalization throws, every queued caller gets initFail, although state stays
     * STARTED.
     */
    internal fun succeedAll() {
        val pending = synchronized(lock) {
            state = State.STARTED
            drainPendingResults()
        }
        val config = lastInitConfig
        val personalizationError = runCatching {
            config?.let(::applyPersonalizedAds)
        }.exceptionOrNull()
        if (personalizationError != null) {
            android.util.Log.e(tag, "personalization_update_fail after_start", personalizationError)
            val response = CsjAdEvents.initFail(
                code = "personalization_update_failed",
                message = personalizationError.message
                    ?: "Unable to apply CSJ personalization preference after start.",
            )
            pending.forEach { pendingResult ->
                complete(pendingResult.result, response)
            }
            return
        }
        pending.forEach { pendingResult ->
            complete(pendingResult.result, CsjAdEvents.initSuccess())
        }
    }

    /**
     * code is Any because the SDK callback passes an Int, while startSdk passes a String.
     */
    internal fun failAll(
        code: Any,
        message: String,
    ) {
        val pending = synchronized(lock) {
            state = State.FAILED
            drainPendingResults()
        }
        pending.forEach { pendingResult ->
            complete(
                pendingResult.result,
                CsjAdEvents.initFail(code, message),
            )
        }
    }

    /**
     * Copies before clearing, so the returned list no longer depends on pendingResults.
     */
    private fun drainPendingResults(): List<PendingResult> = if (pendingResults.isEmpty()) {
        emptyList()
    } else {
        pendingResults.toList().also { pendingResults.clear() }
    }

    /**
     * Always answers through success, with the outcome inside the map, never through error.
     */
    internal fun complete(result: MethodChannel.Result, response: Map<String, Any?>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.success(response)
        } else {
            mainHandler.post { result.success(response) }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Reflection on the app's BuildConfig; a missing class or field yields false.
     */
    private fun resolveDebugFlag(): Boolean = runCatching {
        val buildConfigClass = Class.forName("com.ixsafen.otternotefive.BuildConfig")
        buildConfigClass.getField("DEBUG").getBoolean(null)
    }.getOrDefault(false)

    data class InitConfig(
        val appId: String,
        val splashAdUnitId: String,
        val appName: String,
        val useMediation: Boolean,
        val loadTimeoutMs: Int,
        val personalizedAdsEnabled: Boolean,
        val legalGateAllowed: Boolean,
    )

    private data class PendingResult(
        val result: MethodChannel.Result,
    )

    /**
     * Keeps the waiting result along with the request values that currentSplashRequest and
     * currentSplashTimeoutMs read back.
     */
    private data class SplashSession(
        val result: MethodChannel.Result,
        val appId: String,
        val splashAdUnitId: String,
        val loadTimeoutMs: Int,
    )

    /**
     * Ends the start that startSdk began, for every queued caller.
     */
    private class SdkStartCallback : TTAdSdk.Callback {
        override fun success() {
            succeedAll()
        }

        override fun fail(code: Int, msg: String) {
            android.util.Log.w(tag, "init_fail code=$code message=$msg")
            // The SDK's Int code passes through failAll unchanged into each initFail answer.
            failAll(code, msg)
        }
    }

    /**
     * Answers the SDK's personalization question from the flag the config was built with.
     */
    private class CustomController(
        private val personalizedAdsEnabled: Boolean,
    ) : TTCustomController() {
        override fun isPersonalizedAdsAllowed(): Boolean = personalizedAdsEnabled
    }

    /**
     * Receives the automatic init's answer. Whatever it is, the reward request is made once more
     * with autoInitAttempted, so it loads or answers sdk_not_ready without another init.
     */
    private class RewardVideoInitResult(
        private val finalResult: MethodChannel.Result,
        private val rawContext: Context?,
        private val sessionId: String,
    ) : MethodChannel.Result {
        override fun success(result: Any?) = retry()

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = retry()

        override fun notImplemented() = retry()

        private fun retry() {
            showRewardVideo(rawContext, sessionId, finalResult, autoInitAttempted = true)
        }
    }

    /**
     * Handles the load outcome for one token; activity is the one reserved with the session and is
     * where the ad is shown.
     */
    private class RewardVideoLoadListener(
        private val sessionId: String,
        private val token: RewardSessionCoordinator.Token,
        private val activity: Activity,
    ) : TTAdNative.RewardVideoAdListener {
        override fun onError(code: Int, message: String) {
            android.util.Log.w(tag, "reward_video_load_fail sessionId=$sessionId code=$code message=$message")
            finishReward(token) { CsjAdEvents.rewardVideoLoadFail(code, message, sessionId) }
        }

        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
            // A stale token or a repeated load callback does nothing.
            if (!rewardSessions.markLoaded(token)) return
            android.util.Log.i(tag, "reward_video_loaded sessionId=$sessionId")
            pushEvent(CsjAdEvents.rewardVideoLoaded(sessionId))
            // A throw while attaching the listener or showing the ad ends the session with
            // show_exception; the loaded event has already been pushed by then.
            runCatching {
                ad.setRewardAdInteractionListener(createRewardInteractionListener(token))
                ad.showRewardVideoAd(activity)
            }.onFailure { error ->
                android.util.Log.e(tag, "reward_video_error sessionId=$sessionId show_exception", error)
                finishReward(token) {
                    CsjAdEvents.rewardVideoError(
                        sessionId = it.sessionId,
                        code = "show_exception",
                        message = error.message ?: "Unable to show reward video ad.",
                        shown = it.shown,
                    )
                }
            }
        }
    }

    /**
     * Forwards playback callbacks for one token; sessionId is kept for logging and the shown and
     * rewarded events.
     */
    private class RewardInteractionListener(
        private val token: RewardSessionCoordinator.Token,
        private val sessionId: String,
    ) : TTRewardVideoAd.RewardAdInteractionListener {
        override fun onAdShow() {
            // A false result means a stale token or a repeated show, so the watchdog is kept.
            if (!rewardSessions.markShowing(token)) return
            android.util.Log.i(tag, "reward_video_show sessionId=$sessionId")
            // Replaces the load watchdog with the show watchdog.
            scheduleRewardWatchdog(token, CsjAdConfig.rewardShowWatchdogMs, "show_timeout")
            pushEvent(CsjAdEvents.rewardVideoShow(sessionId))
        }

        override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?) {
            android.util.Log.i(tag, "reward_video_rewarded sessionId=$sessionId verify=$rewardVerify")
            // The reward does not end the session; close, error or a watchdog does.
            if (rewardSessions.isCurrent(token)) {
                pushEvent(CsjAdEvents.rewardVideoRewarded(sessionId, rewardVerify, rewardAmount, rewardName))
            }
        }

        /**
         * Close is the normal end and reports whether onAdShow had marked the session as showing.
         */
        override fun onAdClose() {
            android.util.Log.i(tag, "reward_video_close sessionId=$sessionId")
            finishReward(token) { CsjAdEvents.rewardVideoClose(it.sessionId, it.shown) }
        }

        /**
         * Playback errors end the session the same way close does, with video_error as the code.
         */
        override fun onVideoError() {
            android.util.Log.w(tag, "reward_video_error sessionId=$sessionId video_error")
            finishReward(token) {
                CsjAdEvents.rewardVideoError(
                    sessionId = it.sessionId,
                    code = "video_error",
                    message = "Reward video playback failed.",
                    shown = it.shown,
                )
            }
        }
    }

    /**
     * FAILED can be left by a new initialize call; STARTED is not left by any code here.
     */
    private enum class State {
        NOT_STARTED,
        STARTING,
        STARTED,
        FAILED,
    }
}
