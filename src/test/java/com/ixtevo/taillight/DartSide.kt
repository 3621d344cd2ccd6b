/*
 * Plays the Dart UI for the tests and the example: launches the app as the launcher does, listens
 * on both event channels and calls the plugin's methods by channel name.
 */
package com.ixtevo.taillight

import android.os.Looper
import com.ixtevo.taillight.bluetooth.ClassicBluetoothPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the activity that the package manager's launch intent names, through its whole start.
 */
fun launchApp(): ActivityController<out FlutterActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<out FlutterActivity>
    return Robolectric.buildActivity(activity, intent).setup()
}

class DartSide(private val messenger: BinaryMessenger, private val log: (String) -> Unit = {}) {
    data class Failure(val code: String, val message: String?)
    data object NotImplemented
    data object EndOfStream
    private object Pending

    val dataEvents = mutableListOf<Any?>()
    val discoveryEvents = mutableListOf<Any?>()

    fun listen() {
        messenger.listen(ClassicBluetoothPlugin.EVENT_CHANNEL, sink("data", dataEvents))
        messenger.listen(ClassicBluetoothPlugin.DISCOVERY_EVENT_CHANNEL, sink("discovery", discoveryEvents))
    }

    /**
     * A call in flight: its answer is a value, a Failure or NotImplemented once it has come.
     */
    inner class Call(val method: String, val arguments: Map<String, Any?>?) {
        var answer: Any? = Pending
            private set

        init {
            messenger.invokeMethod(ClassicBluetoothPlugin.CHANNEL, method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = answered(result)
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answered(Failure(errorCode, errorMessage))
                override fun notImplemented() = answered(NotImplemented)
            })
        }

        private fun answered(value: Any?) {
            answer = value
            log("call $method${arguments?.let { " " + show(it) } ?: ""} -> ${show(value)}")
        }

        fun await(): Any? {
            awaitMain { answer !== Pending }
            return answer
        }
    }

    fun call(method: String, arguments: Map<String, Any?>? = null) = Call(method, arguments).await()

    /**
     * The plugin posts its answers and events to the main looper: idles it until done holds, for
     * 20 s at most.
     */
    fun awaitMain(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun sink(name: String, events: MutableList<Any?>) = object : EventChannel.EventSink {
        override fun success(event: Any?) = add(event)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            add(Failure(errorCode, errorMessage))
        override fun endOfStream() = add(EndOfStream)

        private fun add(event: Any?) {
            events.add(event)
            log("event $name ${show(event)}")
        }
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes \"${String(value)}\""
        is Map<*, *> -> value.mapValues { show(it.value) }.toString()
        else -> value.toString()
    }
}
