/*
 * Links the Flutter method channel to a PPLefuBleConnectManager. Attaching to the engine creates
 * the channel and the manager. Each incoming call is matched by name and forwarded with its
 * arguments and the result object, which the manager answers through. Detaching stops the handling
 * of calls.
 */
package com.example.pp_bluetooth_kit_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The plugin the Flutter host attaches: each method call on its channel becomes the manager's command. */
class PpBluetoothKitFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    /**
     * Created anew on each attach; because it is lateinit, reading it before the first attach
     * throws.
     */
    lateinit var manager: PPLefuBleConnectManager
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        manager = PPLefuBleConnectManager()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the manager is left as it is.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing open flags read as false, and missing light or language values as 0; family and
        // mac pass through and may be null. Unknown method names answer notImplemented.
        when (call.method) {
            "connectDevice" -> manager.connect(call.argument("family"), call.argument("mac"), result)
            "fetchDeviceInfo" -> manager.fetchDeviceInfo(result)
            "fetchBindingState" -> manager.fetchBindingState(result)
            "fetchHeartRateSwitch" -> manager.fetchHeartRateSwitch(result)
            "heartRateSwitchControl" -> manager.heartRateSwitchControl(call.argument<Boolean>("open") == true, result)
            "fetchImpedanceSwitch" -> manager.fetchImpedanceSwitch(result)
            "impedanceSwitchControl" -> manager.impedanceSwitchControl(call.argument<Boolean>("open") == true, result)
            "getScreenBrightness" -> manager.getScreenBrightness(result)
            "setScreenBrightness" -> manager.setScreenBrightness(call.argument<Int>("light") ?: 0, result)
            "fetchDeviceLanguage" -> manager.fetchDeviceLanguage(result)
            "setDeviceLanguage" -> manager.setDeviceLanguage(call.argument<Int>("languageType") ?: 0, result)
            "scanWifiNetworks" -> manager.scanWifiNetworks(result)
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "pp_bluetooth_kit_flutter"
    }
}
