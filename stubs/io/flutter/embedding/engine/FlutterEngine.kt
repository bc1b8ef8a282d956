// Stand-in for Flutter's embedding (a host, served by no registry here): the engine, with just the
// members that this project calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/** Holds the messenger to the Dart side and the plugins registered with the engine. */
class FlutterEngine {
    val dartExecutor = BinaryMessenger()
    val plugins = ArrayList<FlutterPlugin>()
    internal val pluginBinding = FlutterPlugin.FlutterPluginBinding(dartExecutor)
}
