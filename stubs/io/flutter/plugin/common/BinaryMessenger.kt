// Stand-in for Flutter's BinaryMessenger: in-process, with no encoding. Each channel's handler is
// kept under the channel's name; the Dart side sends method calls to it and hears what the app
// invokes on its channels.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener for methods the app invokes: channel, method, arguments. */
    var dartListener: ((String, String, Any?) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call from Dart; a channel with no handler answers notImplemented, as the engine does. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    internal fun invokeOnDart(channel: String, method: String, arguments: Any?) {
        dartListener?.invoke(channel, method, arguments)
    }
}
