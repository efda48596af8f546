/*
 * Places the library's WeChat entry activity under this app's wxapi package.
 */
package com.ixsafen.otternotefive.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

/**
 * Adds no members, so all behavior is inherited.
 */
class WXEntryActivity : FluwxWXEntryActivity()
