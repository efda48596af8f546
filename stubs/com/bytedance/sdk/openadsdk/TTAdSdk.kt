// Stand-in for the CSJ ad SDK (an ad service, not rebuilt): the SDK entry point, its config and
// the ad slot. init keeps the config, start calls back on the main looper, and loads are answered
// by the stand-in's ads in TTAdNative.
package com.bytedance.sdk.openadsdk

import adstandin.AdStandIn
import adstandin.NextLoad
import android.content.Context
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig

object TTAdSdk {
    /** How the next ad load is answered; only a test's own call changes it. */
    val nextLoad = NextLoad()

    /** The config last given to init or updateAdConfig. */
    var config: TTAdConfig? = null
        private set
    private var started = false
    private var startFailure: Pair<Int, String>? = null

    fun init(context: Context, config: TTAdConfig): Boolean {
        this.config = config
        return config.appId.isNotBlank()
    }

    /** Only a test's own call: the next start fails with [code] and [message]. */
    fun failNextStart(code: Int, message: String) {
        startFailure = code to message
    }

    fun start(callback: Callback) {
        val failure = startFailure
            ?: (4000 to "TTAdSdk.init has not been given an app id.").takeIf { config?.appId.isNullOrBlank() }
        startFailure = null
        AdStandIn.main.post {
            if (failure == null) {
                started = true
                callback.success()
            } else {
                callback.fail(failure.first, failure.second)
            }
        }
    }

    fun isSdkReady(): Boolean = started

    fun isInitSuccess(): Boolean = started

    fun updateAdConfig(config: TTAdConfig) {
        this.config = config
    }

    fun getAdManager(): TTAdManager = TTAdManager

    interface Callback {
        fun success()

        fun fail(code: Int, msg: String)
    }
}

object TTAdManager {
    fun createAdNative(context: Context): TTAdNative = TTAdNative(context)
}

/** Through it the SDK asks the app what it may use; personalized ads are allowed unless it says no. */
abstract class TTCustomController {
    open fun isPersonalizedAdsAllowed(): Boolean = true
}

class TTAdConfig private constructor(
    val appId: String,
    val data: String?,
    val customController: TTCustomController?,
) {
    class Builder {
        private var appId = ""
        private var data: String? = null
        private var customController: TTCustomController? = null

        fun appId(value: String) = apply { appId = value }

        fun appName(value: String) = this

        fun useMediation(value: Boolean) = this

        fun debug(value: Boolean) = this

        fun supportMultiProcess(value: Boolean) = this

        fun data(value: String) = apply { data = value }

        fun customController(value: TTCustomController) = apply { customController = value }

        fun setMediationConfig(value: MediationConfig) = this

        fun build() = TTAdConfig(appId, data, customController)
    }
}

class AdSlot private constructor(val codeId: String, val userID: String?) {
    class Builder {
        private var codeId = ""
        private var userID: String? = null

        fun setCodeId(value: String) = apply { codeId = value }

        fun setUserID(value: String) = apply { userID = value }

        fun setImageAcceptedSize(width: Int, height: Int) = this

        fun setExpressViewAcceptedSize(width: Float, height: Float) = this

        fun build() = AdSlot(codeId, userID)
    }
}
