/*
 * Sends an intent shaped like a WeChat callback to the package manager, checks that it resolves to
 * an exported WXEntryActivity, then creates that activity with the intent and checks it keeps the
 * extra and finishes itself.
 */
package com.ixsafen.otternotefive.wxapi

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun weChatCallbackResolvesToTheEntryWhichTakesItAndFinishes() {
        val callback = Intent()
            .setClassName("com.ixsafen.otternotefive", "com.ixsafen.otternotefive.wxapi.WXEntryActivity")
            .putExtra("_wxapi_command_type", 1)
        // Resolution goes through the app's merged manifest as Robolectric loads it. exported must
        // be true because the callback is started from outside the app.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(callback, 0)!!.activityInfo
        assertTrue(info.exported)

        // The class is loaded by the resolved name, so the test follows the manifest entry rather
        // than a direct class reference.
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<WXEntryActivity>, callback).create().get()
        assertEquals(1, activity.intent.getIntExtra("_wxapi_command_type", 0))
        // create alone is enough for the activity to finish; no later lifecycle step is driven.
        assertTrue(activity.isFinishing)
    }
}
