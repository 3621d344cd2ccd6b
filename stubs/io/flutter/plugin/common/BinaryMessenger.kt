/*
 * Stands in for Flutter's engine: keeps each channel's handler by name, so the Dart side calls a
 * method and listens on a stream by channel name. Values pass as they are, with no codec.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler) {
        streamHandlers[channel] = handler
    }

    /**
     * The Dart side's call. A channel with no handler answers notImplemented, as Flutter does.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /**
     * The Dart side's listen. A channel with no handler throws, as Flutter's missing plugin does.
     */
    fun listen(channel: String, events: EventChannel.EventSink) {
        val handler = streamHandlers[channel] ?: throw IllegalStateException("No stream handler on $channel")
        handler.onListen(null, events)
    }
}
