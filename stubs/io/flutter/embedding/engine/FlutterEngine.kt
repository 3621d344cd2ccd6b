/*
 * Stands in for Flutter's engine: one messenger for its channels and the plugins attached to it.
 * There is no Dart VM; the Dart side calls the messenger directly.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    fun destroy() {
        plugins.removeAll()
    }
}
