// Stand-in for the Flutter engine's method channels: the messenger that carries method calls between the
// Dart side and the handlers set on channel names, a call, and a channel with its handler and reply.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(name: String, handler: MethodChannel.MethodCallHandler?) { if (handler == null) handlers.remove(name) else handlers[name] = handler }

    // Sends a call as the Dart side does; a channel with no handler answers not implemented.
    fun send(name: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[name] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    // One argument of the call's argument map.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    // Sets the handler that answers calls on this channel's name.
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
