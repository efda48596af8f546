// Stand-in for fluwx's WeChat entry activity (a sign-in and share service, not rebuilt): WeChat is
// absent, so the callback intent that starts it is taken and the activity finishes.
package com.jarvan.fluwx.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class FluwxWXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        finish()
    }
}
