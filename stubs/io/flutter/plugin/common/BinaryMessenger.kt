// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: keeps each channel's handler and plays the Dart side's call.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** What Dart's invokeMethod does: the call reaches the channel's handler; with none, it is not implemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Here the call reaches the handler unencoded; Flutter passes it through the channel's
        // codec.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
