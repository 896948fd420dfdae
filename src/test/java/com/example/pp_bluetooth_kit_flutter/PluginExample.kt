/*
 * Drives the plugin end to end and prints results instead of asserting them. It also holds the
 * helpers that PluginCommandsTest shares. FlutterHost attaches the plugin to a BinaryMessenger and
 * fills the BLE client's read values for the device-information characteristics. Its connect
 * method gives that client a GATT profile for the chosen family before sending connectDevice. Its
 * call method invokes a method, runs the scripted reply, drains the main looper and returns
 * whatever reached the Result. The run test connects a V4 scale and then a Borre scale and issues
 * commands to each.
 */
package com.example.pp_bluetooth_kit_flutter

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.os.Looper
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.bluetooth.library.model.BleGattProfile
import com.dornenex.bluetooth.library.model.BleGattService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Plays Flutter's part: attaches the plugin, connects a V4 and a Borre stand-in scale, sends commands and prints every Result. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        val host = FlutterHost()
        host.connect("V4", V4_MAC)
        host.call("fetchDeviceInfo")
        // The reply is delivered inside the answer block, before the looper is drained, so the
        // plugin receives it while the command still waits.
        host.call("fetchHeartRateSwitch") { host.scaleSays(V4_MAC, "ffe1", "FDA0000100000000000000") }
        host.call("impedanceSwitchControl", "open" to true) { host.scaleSays(V4_MAC, "ffe1", "FD4100") }
        host.call("scanWifiNetworks") {
            host.scaleSays(V4_MAC, "ffe1", "000102" + "Home".hex())
            host.scaleSays(V4_MAC, "ffe1", "000202" + "Office".hex())
        }
        // Borre is a Torre-family scale, so it gets fff1–fff3 at TORRE_MAC and replies on fff1.
        host.connect("Borre", TORRE_MAC)
        host.call("fetchDeviceInfo")
        host.call("setScreenBrightness", "light" to 80) { host.scaleSays(TORRE_MAC, "fff1", "63020100") }
        host.call("fetchDeviceLanguage") { host.scaleSays(TORRE_MAC, "fff1", "64020203") }
        host.call("scanWifiNetworks")
        // Prints "not implemented", because the plugin has no such method.
        host.call("factoryReset")
    }
}

/**
 * Fixed addresses: V4 scales use the first, and every other family shares the second.
 */
const val V4_MAC = "CF:E6:00:00:00:04"
const val TORRE_MAC = "CF:E6:00:00:00:0B"

/**
 * Expands a 16-bit id into the Bluetooth base UUID, so "2a24" becomes
 * 00002a24-0000-1000-8000-00805f9b34fb.
 */
fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/**
 * Upper-case hex of the string's bytes, e.g. "Home" → "486F6D65"; used to build SSID frames.
 */
fun String.hex() = toByteArray().joinToString("") { "%02X".format(it) }

/** Flutter's side of the channel, and the scale behind the plugin's stand-in client. */
class FlutterHost {
    private val messenger = BinaryMessenger()
    /**
     * The plugin attaches at construction, so each FlutterHost has its own plugin and channel.
     */
    val plugin = PpBluetoothKitFlutterPlugin().also { it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger)) }
    /**
     * A getter, so every access reads the client that the plugin's manager currently holds.
     */
    val scale get() = plugin.manager.bleClient

    /**
     * Device-information values for model number, serial number, firmware, hardware and software
     * revision (2a24–2a28), which fetchDeviceInfo reads back.
     */
    init {
        mapOf("2a24" to "PP-S1", "2a25" to "SN42", "2a26" to "F1.2", "2a27" to "H2", "2a28" to "S3.4")
            .forEach { (id, value) -> scale.readValues[uuid(id)] = value.toByteArray() }
    }

    /** A scale of [family] at [mac]: V4 notifies and is written on ffe1, a Torre-family scale on fff1/fff2/fff3. */
    fun connect(family: String, mac: String): Any? {
        // These characteristics carry notify and write, so the plugin can both subscribe and send
        // on them.
        val characters = (if (family == "V4") listOf("ffe1") else listOf("fff1", "fff2", "fff3"))
            .map { BleGattCharacter(uuid(it), PROPERTY_NOTIFY or PROPERTY_WRITE) }
        val info = listOf("2a24", "2a25", "2a26", "2a27", "2a28").map { BleGattCharacter(uuid(it), PROPERTY_READ) }
        // Both families get service fff0 plus the 180a information service; setting a profile
        // again at the same address replaces the earlier one.
        scale.profiles[mac] = BleGattProfile(listOf(BleGattService(uuid("fff0"), characters), BleGattService(uuid("180a"), info)))
        return call("connectDevice", "family" to family, "mac" to mac)
    }

    /**
     * Turns the hex into bytes and delivers them as a notification from that characteristic.
     */
    fun scaleSays(mac: String, character: String, hex: String) =
        scale.notifyFromScale(mac, uuid(character), hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())

    /** Invokes [method] as Dart would, lets [answer] play the scale's reply, and returns (and prints) what reached the Result. */
    fun call(method: String, vararg args: Pair<String, Any>, answer: () -> Unit = {}): Any? {
        var got: Any? = null
        var answered = false
        // Writes before the call, so only this command's frames are printed.
        val sent = scale.written.size
        messenger.invokeMethod(PpBluetoothKitFlutterPlugin.CHANNEL, MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            // Throws if success is called twice, so a duplicate reply to a single call fails the
            // test.
            override fun success(result: Any?) { check(!answered) { "Reply already submitted" }; answered = true; got = result }
            // Records a marker string without setting answered, so the caller can tell this case
            // apart from a null success.
            override fun notImplemented() { got = "not implemented" }
        })
        // Scripted replies run first; the idle that follows then runs whatever the plugin posted
        // to the main thread in response.
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        println("$method ${args.toMap()}: app sent ${scale.writtenHex().drop(sent)} -> $got")
        return got
    }
}
