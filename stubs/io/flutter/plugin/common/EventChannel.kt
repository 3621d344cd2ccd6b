/*
 * Stands in for Flutter's engine: a named event channel on the messenger.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.setStreamHandler(name, handler)
    }
}
