// Stand-in for Flutter's PlatformViewRegistry: factories kept by view type, from which the Dart
// side creates views as the engine does.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when the view type is already registered, as the engine answers. */
    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean {
        if (viewType in factories) return false
        factories[viewType] = factory
        return true
    }

    /** Creates a view of a registered type, or null for an unknown type. */
    fun createView(context: Context, viewType: String, viewId: Int, args: Any?): PlatformView? =
        factories[viewType]?.create(context, viewId, args)
}
