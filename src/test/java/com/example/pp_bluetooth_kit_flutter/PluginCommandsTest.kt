/*
 * Sends each method-channel command through a FlutterHost and checks two things: the exact hex
 * frames written after the call, and the value handed to Result. The run helper connects a scale
 * of the given family, invokes the method and feeds the scale's reply frames inside the call. It
 * then compares only the writes made since its own start. V4 replies arrive on ffe1 and every
 * other family replies on fff1. One host serves a whole test, so write counts must be taken per
 * call.
 */
package com.example.pp_bluetooth_kit_flutter

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.bluetooth.library.model.BleGattProfile
import com.dornenex.bluetooth.library.model.BleGattService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each command through the plugin: the frame the scale gets, its reply, and the map reaching Result.success. */
@RunWith(RobolectricTestRunner::class)
class PluginCommandsTest {
    private val host = FlutterHost()
    /**
     * The plain failure map; unsupported commands and refused replies both end in it.
     */
    private val no = mapOf("success" to false)
    private val yes = mapOf("success" to true)

    /** Connects a [family] scale and calls [method]: the scale gets [sent] and answers [reply] (frames split by spaces). */
    private fun run(family: String, method: String, sent: String, reply: String, vararg args: Pair<String, Any>): Any? {
        // Only V4 has its own address, so each non-V4 family reuses TORRE_MAC and replaces the
        // profile stored there.
        val mac = if (family == "V4") V4_MAC else TORRE_MAC
        assertEquals(yes, host.connect(family, mac))
        // Counting writes before the call keeps the connect's writes, and those of earlier calls,
        // out of the comparison.
        val before = host.scale.written.size
        val result = host.call(method, *args) {
            // Replies are split on spaces and delivered one notification at a time, so a test can
            // send an unrelated frame (FD3801) before the real answer.
            reply.split(" ").filter { it.isNotEmpty() }.forEach { host.scaleSays(mac, if (family == "V4") "ffe1" else "fff1", it) }
        }
        // An expected empty string means the command wrote nothing; fetchDeviceInfo, for one, only
        // reads the 2a24–2a28 characteristics.
        assertEquals(sent, host.scale.writtenHex().drop(before).joinToString(" "))
        return result
    }

    @Test
    fun connectDeviceOfUnknownFamilyOrToAbsentScaleFails() {
        // Korre is refused by connectDevice even though FlutterHost has set up a profile for it.
        assertEquals(no, host.connect("Korre", TORRE_MAC))
        // For a known family, an address with no profile fails.
        assertEquals(no, host.call("connectDevice", "family" to "V4", "mac" to "00:00:00:00:00:01"))
        assertEquals(no, host.call("connectDevice", "family" to "Dorre", "mac" to "00:00:00:00:00:01"))
        // Once a profile with service ffe0 exists at V4_MAC, the same call succeeds, even though
        // these characteristics carry only the write property.
        host.scale.profiles[V4_MAC] = BleGattProfile(listOf(BleGattService(uuid("ffe0"), listOf("ffe1", "ffe3").map { BleGattCharacter(uuid(it), PROPERTY_WRITE) })))
        assertEquals(yes, host.call("connectDevice", "family" to "V4", "mac" to V4_MAC))
    }

    @Test
    fun fetchDeviceInfo() {
        // These are the strings FlutterHost stores under 2a24–2a28, so V4 and Dorre report
        // identical maps.
        val info = mapOf("modelNumber" to "PP-S1", "serialNumber" to "SN42", "firmwareRevision" to "F1.2",
            "hardwareRevision" to "H2", "softwareRevision" to "S3.4")
        assertEquals(info, run("V4", "fetchDeviceInfo", "", ""))
        assertEquals(info, run("Dorre", "fetchDeviceInfo", "", ""))
    }

    @Test
    fun fetchBindingState() {
        // The reply's last byte, 01, reads as bound; Forre and V4 fail without writing anything.
        assertEquals(mapOf("binding" to true), run("Torre", "fetchBindingState", "60020200", "60020201"))
        assertEquals(no, run("Forre", "fetchBindingState", "", ""))
        assertEquals(no, run("V4", "fetchBindingState", "", ""))
    }

    @Test
    fun fetchHeartRateSwitch() {
        // The same FDA0 reply reads as heart rate closed here but as impedance open in
        // fetchImpedanceSwitch.
        assertEquals(mapOf("open" to false), run("V4", "fetchHeartRateSwitch", "FDA000000000000000005D", "FDA0000100000000000000"))
        // On the Torre family, a last byte of 00 reads as open; 01 reads as closed (see Dorre's
        // impedance reply).
        assertEquals(mapOf("open" to true), run("Forre", "fetchHeartRateSwitch", "61020200", "61020200"))
    }

    @Test
    fun heartRateSwitchControl() {
        assertEquals(yes, run("V4", "heartRateSwitchControl", "FD440000000000000000B9", "FD4400", "open" to true))
        // The command's last byte is 01 for open = false; a reply ending in 01 gives failure.
        assertEquals(no, run("Borre", "heartRateSwitchControl", "61020101", "61020101", "open" to false))
    }

    @Test
    fun fetchImpedanceSwitch() {
        assertEquals(mapOf("open" to true), run("V4", "fetchImpedanceSwitch", "FDA000000000000000005D", "FDA0000100000000000000"))
        assertEquals(mapOf("open" to true), run("V4", "fetchImpedanceSwitch", "FDA000000000000000005D", "FD3801 FDA0000100000000000000"))
        assertEquals(mapOf("open" to false), run("Dorre", "fetchImpedanceSwitch", "62020200", "62020201"))
    }

    @Test
    fun impedanceSwitchControl() {
        assertEquals(yes, run("V4", "impedanceSwitchControl", "FD380000000000000000C5", "FD3800", "open" to false))
        // For open = true, Forre writes 00 as the last byte, and the echoed 00 means success.
        assertEquals(yes, run("Forre", "impedanceSwitchControl", "62020100", "62020100", "open" to true))
    }

    @Test
    fun getScreenBrightness() {
        // The reply's last byte, 0x32, is brightness 50.
        assertEquals(mapOf("success" to true, "light" to 50), run("Borre", "getScreenBrightness", "63020200", "63020232"))
    }

    @Test
    fun setScreenBrightness() {
        // Brightness 80 goes out as 0x50; a reply ending in 00 succeeds and one ending in 01
        // fails.
        assertEquals(yes, run("Dorre", "setScreenBrightness", "63020150", "63020100", "light" to 80))
        assertEquals(no, run("Forre", "setScreenBrightness", "63020150", "63020101", "light" to 80))
    }

    @Test
    fun fetchDeviceLanguage() {
        // The reply's last byte, 03, becomes languageType 3; setDeviceLanguage writes its value
        // the same way (2 → 02).
        assertEquals(mapOf("success" to true, "languageType" to 3), run("Torre", "fetchDeviceLanguage", "64020200", "64020203"))
    }

    @Test
    fun setDeviceLanguage() {
        assertEquals(yes, run("Forre", "setDeviceLanguage", "64020102", "64020100", "languageType" to 2))
    }

    @Test
    fun scanWifiNetworks() {
        val list = "000102" + "Home".hex() + " 000202" + "Office".hex()
        // Each frame carries one name after a three-byte header, and the two frames give a list of
        // two names.
        assertEquals(mapOf("success" to true, "wifiList" to listOf("Home", "Office")), run("V4", "scanWifiNetworks", "FB00", list))
        // A frame of this form yields failure instead of a list; Dorre fails without any write.
        assertEquals(no, run("V4", "scanWifiNetworks", "FB00", "00000001"))
        assertEquals(no, run("Dorre", "scanWifiNetworks", "", ""))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method reaches notImplemented, which FlutterHost.call turns into this string.
        assertEquals("not implemented", host.call("factoryReset"))
    }
}
