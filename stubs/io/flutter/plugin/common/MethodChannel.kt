// Stand-in for Flutter's MethodChannel over the in-process BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler)
    }

    /**
     * Calls the Dart listener directly, unencoded and without reply, unlike Flutter, which encodes
     * and sends asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokeOnDart(name, method, arguments)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
