/*
 * Builds Flutter banner platform views: creation arguments are decoded with the standard message
 * codec, and any map keys are turned into strings before they are passed to GdtBannerAdView.
 */
package com.ixsafen.otternotefive.ads.gdt

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class GdtBannerAdViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map give an empty parameter map. Keys that become the same
        // string collapse, and the last one wins.
        val params = (args as? Map<*, *>)?.mapKeys { it.key?.toString().orEmpty() } ?: emptyMap()
        return GdtBannerAdView(context, params)
    }
}
