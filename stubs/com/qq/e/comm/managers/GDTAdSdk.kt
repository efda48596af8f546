// Stand-in for the GDT ad SDK's entry point (an ad service, not rebuilt): it keeps the app id and
// starts when it has one, calling back on the main looper.
package com.qq.e.comm.managers

import adstandin.AdStandIn
import adstandin.NextLoad
import android.content.Context

object GDTAdSdk {
    /** How the next ad load is answered; only a test's own call changes it. */
    val nextLoad = NextLoad()
    private var appId: String? = null

    fun initWithoutStart(context: Context, appId: String) {
        this.appId = appId
    }

    fun start(listener: OnStartListener) {
        val good = !appId.isNullOrBlank()
        AdStandIn.main.post {
            if (good) {
                listener.onStartSuccess()
            } else {
                listener.onStartFailed(IllegalStateException("GDTAdSdk has not been given an app id."))
            }
        }
    }

    interface OnStartListener {
        fun onStartSuccess()

        fun onStartFailed(exception: Exception)
    }
}
