// Stand-in for Flutter's PlatformView: an Android view that Dart's UI embeds.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View

    fun dispose()
}
