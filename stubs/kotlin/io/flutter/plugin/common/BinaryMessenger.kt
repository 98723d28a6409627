// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served). The Dart side's
// stand-in (the start and the tests) calls a channel's native handler with callNative, and gets what
// native code invokes through dartHandler; with no dartHandler such a call answers notImplemented.
package io.flutter.plugin.common

/**
 * A class here, where Flutter's is an interface carrying encoded bytes; callNative, callDart and
 * dartHandler exist only here.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    var dartHandler: MethodChannel.MethodCallHandler? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun callNative(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun callDart(call: MethodCall, result: MethodChannel.Result) {
        dartHandler?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
