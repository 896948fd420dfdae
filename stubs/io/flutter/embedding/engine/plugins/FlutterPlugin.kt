// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin and its FlutterPluginBinding.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * This binding lacks the application context that Flutter's binding provides.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
