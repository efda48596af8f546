// Stand-in for the Flutter engine: it holds the in-process messenger through which Dart and the
// platform channels talk, and the registry of platform view factories.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PlatformViewsController {
        val registry = PlatformViewRegistry()
    }
}
