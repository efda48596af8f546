/*
 * Holds a weak reference to the current activity, so the store never keeps it alive. current()
 * hides a finishing or destroyed activity, and clear() drops the reference only if it matches.
 */
package com.ixsafen.otternotefive.ads

import android.app.Activity
import java.lang.ref.WeakReference

internal class CurrentActivityStore {

    private var activityRef: WeakReference<Activity>? = null

    fun set(activity: Activity?) {
        activityRef = if (activity != null) WeakReference(activity) else null
    }

    fun clear(activity: Activity) {
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }

    fun current(): Activity? {
        val current = activityRef?.get()
        return current?.takeIf { !it.isFinishing && !it.isDestroyed }
    }

    internal fun isCurrentForTesting(activity: Activity): Boolean = activityRef?.get() === activity
}
