/*
 * Stands in for Flutter's engine: attaches each added plugin and detaches them all when the
 * engine is destroyed.
 */
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
