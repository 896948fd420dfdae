/*
 * Drives the V4Delegate singleton against a BluetoothClient whose profile has an fff0 service
 * (fff1 notify, fff2 notify and write, fff3 write), device-information and battery services, and
 * an empty fe59 service. setUp connects without auth and clears the write log and events, so each
 * test starts from a writable link. Because every test shares one delegate instance, connect
 * rebinds the client, device and listeners each time. A test calls a delegate method, pushes scale
 * frames through notifyFromScale and idles the main looper. It then compares the hex that was
 * written with the listener strings collected in events.
 */
package com.norveto.ppscale.business.v4

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.os.Looper
import com.dornenex.bluetooth.library.BluetoothClient
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.bluetooth.library.model.BleGattProfile
import com.dornenex.bluetooth.library.model.BleGattService
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserGender
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiAppleStateMenu
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiInfoInterface
import com.norveto.ppscale.business.ble.listener.*
import com.norveto.ppscale.business.ota.OnOTAStateListener
import com.norveto.ppscale.business.state.PPBleWorkState
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.vo.PPScaleSendState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class V4DelegateTest {
    private val mac = "C1:C2:C3:C4:C5:C6"
    private fun id(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    private val notifyC = id("fff1")
    private val logC = id("fff2")
    private val writeC = id("fff3")
    private val client = BluetoothClient()
    private val device = PPDeviceModel(mac, "V4")
    /**
     * The same instance serves every test; setUp rebinds it before each one.
     */
    private val v4 = V4Delegate.getInstance()!!
    private val events = ArrayList<String>()

    /**
     * Shared result sink for the setting, delete and open-DFU calls.
     */
    private val sent = object : PPBleSendResultCallBack {
        override fun onResult(sendState: PPScaleSendState?) { events += "sent $sendState" }
    }
    private val modes = object : PPTorreDeviceModeChangeInterface {
        override fun controlImpendanceCallBack(code: Int, state: Int) { events += "impedance $code $state" }
        override fun readHeartRateStateCallBack(code: Int, state: Int) { events += "heart $code $state" }
    }
    private val wifi = object : PPConfigWifiInfoInterface {
        override fun monitorWiFiListSuccess(list: MutableList<Any?>?) { events += "list $list" }
        override fun monitorWiFiListFail(code: Int?) { events += "listFail $code" }
        override fun monitorConfigDomain(domain: String?) { events += "domain $domain" }
        override fun monitorConfigSsid(ssid: String?, deviceModel: PPDeviceModel?) { events += "ssid $ssid" }
        override fun monitorConfigPassword(password: String?, deviceModel: PPDeviceModel?) { events += "pwd $password" }
        override fun monitorConfigSuccess(domain: String?, deviceModel: PPDeviceModel?) { events += "ok $domain" }
        override fun monitorConfigFail(state: PPConfigWifiAppleStateMenu?) { events += "fail $state" }
        override fun monitorModifyServerIpSuccess() { events += "ip ok" }
        override fun monitorModifyServerDomainSuccess() { events += "server domain ok" }
    }
    private val ota = object : OnOTAStateListener {
        override fun onStateChange(state: OnOTAStateListener.OnOTAState?) { events += "$state" }
        override fun onError(errorCode: OnOTAStateListener.ErrorCode?) { events += "error $errorCode" }
    }

    /**
     * Rebuilds the profile, binds the client and device, sets a null data handle and the normal
     * send tag, then connects. It idles afterwards so the connect sequence has finished before the
     * test goes on.
     */
    private fun connect(needAuth: Boolean) {
        device.needAuth = needAuth
        // isHasDFUServer is expected to be true with this profile, which includes the fe59 service
        // with no characteristics.
        client.profiles[mac] = BleGattProfile(listOf(
            BleGattService(id("fff0"), listOf(BleGattCharacter(notifyC, PROPERTY_NOTIFY),
                BleGattCharacter(logC, PROPERTY_NOTIFY or PROPERTY_WRITE), BleGattCharacter(writeC, PROPERTY_WRITE))),
            BleGattService(id("180a"), listOf(BleGattCharacter(id("2a24"), PROPERTY_READ), BleGattCharacter(id("2a26"), PROPERTY_READ))),
            BleGattService(id("180f"), listOf(BleGattCharacter(id("2a19"), PROPERTY_NOTIFY or PROPERTY_READ))),
            BleGattService(id("fe59"), listOf())))
        v4.bindBleClient(client)
        v4.bindDevice(device)
        v4.setBleStateInterface(object : PPBleStateInterface {
            override fun monitorBluetoothWorkState(state: PPBleWorkState?, deviceModel: PPDeviceModel?) { events += "$state" }
            override fun monitorMtuChange(deviceModel: PPDeviceModel?) { events += "mtu" }
        })
        v4.setDataHandle(null)
        v4.setSendTag(BleTimings.SEND_TAG_NORMAL)
        v4.connect()
        idle()
    }

    @Before
    fun setUp() {
        connect(false)
        client.written.clear()
        events.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun hex(text: String) = ByteUtil.stringToHexString(text)
    /**
     * Pushes all frames first and idles once, so they are handled in list order.
     */
    private fun scale(character: UUID, vararg frames: String) {
        frames.forEach { client.notifyFromScale(mac, character, ByteUtil.stringToBytes(it)) }
        idle()
    }
    /**
     * Returns the writes since the last call and clears the log.
     */
    private fun written(): List<String> = client.writtenHex().also { client.written.clear() }

    @Test
    fun connectSubscribesAsksMtuThenAuthOnReadLogAndDisconnects() {
        connect(false)
        // Without auth, the MTU change comes before writable.
        assertEquals(listOf("mtu", "PPBleWorkStateWritable"), events)
        assertTrue(v4.isHasDFUServer())
        assertEquals(mac, client.connectedMac)

        events.clear()
        connect(true)
        // With auth the first write is C000, and the replies from the scale are read on the fff2
        // log characteristic.
        assertEquals(listOf("C000"), written())
        assertEquals(logC, v4.getCharacterReadLog())
        // Code 01 in the C1 reply reports AuthFailed.
        scale(logC, "C10112")
        assertEquals(listOf("PPBleWorkStateAuthFailed"), events)

        events.clear()
        connect(true)
        scale(logC, "C1001234")
        // Success code 00 with challenge 1234 gets C2, length 08, the six MAC bytes and the echoed
        // challenge.
        assertEquals(listOf("C000", "C208C1C2C3C4C5C61234"), written())
        scale(logC, "C300")
        // After C300 the order is writable first and then mtu, the reverse of the path without
        // auth.
        assertEquals(listOf("PPBleWorkStateWritable", "mtu"), events)

        v4.disConnect()
        assertNull(client.connectedMac)
    }

    @Test
    fun deviceInfoAndBatteryReadAndNotified() {
        client.readValues[id("2a24")] = "V4-A".toByteArray()
        client.readValues[id("2a26")] = "1.2".toByteArray()
        // Battery level 80 as a single byte.
        client.readValues[id("2a19")] = byteArrayOf(80)
        val info = object : PPDeviceInfoInterface() {
            override fun readDeviceInfoComplete(deviceModel: PPDeviceModel?) {
                events += "info ${deviceModel?.modelNumber} ${deviceModel?.firmwareVersion}"
            }
            override fun readDevicePower(power: Int, chargeState: Int) { events += "power $power $chargeState" }
        }
        v4.readDeviceInfoFromCharacter(info)
        v4.readDeviceBattery(info)
        // A notified FF yields power 255 and charge state 1, while the read 80 yielded charge
        // state 0; devicePower keeps the read value 80.
        scale(id("2a19"), "FF")
        assertEquals(listOf("info V4-A 1.2", "power 80 0", "power 255 1"), events)
        assertEquals(80, device.devicePower)
    }

    @Test
    fun historyInBothFormsThenDelete() {
        // Weight 7017 read little-endian is 0x1770 = 6000, impedance F4010000 is 500, and 80009265
        // is 0x65920080 = 1704067200 seconds, which matches the time below.
        val record = "7017" + "F4010000" + "80009265"
        val time = DateUtil.formatDatetime(Date(1704067200000L))
        v4.getHistory(object : PPHistoryDataInterface {
            override fun monitorHistoryData(bodyBaseModel: PPBodyBaseModel?, dateTime: String?) {
                events += "${bodyBaseModel?.weight} ${bodyBaseModel?.impedance} $dateTime"
            }
            override fun monitorHistoryEnd(deviceModel: PPDeviceModel?) { events += "end" }
            override fun monitorHistoryFail() {}
        })
        assertEquals(listOf("F200"), written())
        // F201AA plus a record reports only the record; F200AA plus a record reports the record
        // and then end.
        scale(notifyC, "F201AA$record", "F200AA$record")
        // F2AA00 also ends after its record, and a bare F200AA reports end alone.
        scale(notifyC, "F2AA00$record", "F200AA")
        assertEquals(listOf("6000 500 $time", "6000 500 $time", "end", "6000 500 $time", "end", "end"), events)

        events.clear()
        // Deletion writes F201 and reports success through the callback.
        v4.deleteHistory(sent)
        idle()
        assertEquals(listOf("F201"), written())
        assertEquals(listOf("sent PP_SEND_SUCCESS"), events)
    }

    @Test
    fun settingsWriteTheirFramesAndTellTheResult() {
        val user = PPUserModel.Builder().setSex(PPUserGender.PPUserGenderFemale).setAge(30).setHeight(170).build()
        v4.syncUserInfo(user, sent)
        v4.switchBaby(1, sent)
        v4.syncFat(2550, sent)
        v4.syncTime(1704067200000L, sent)
        v4.syncUnit(PPUnitType.Unit_LB, sent)
        v4.keepAlive()
        idle()
        // The FD frames are eleven bytes, and the last byte is the XOR of the ten before it:
        // FD^37^1E^AA = 7E. Age 30 is 1E, height 170 is AA, fat 2550 is F609 little-endian and
        // Unit_LB is 01. keepAlive writes 1000 and takes no callback, so six writes give five
        // results.
        assertEquals(listOf("FD37000000001EAA00007E", "FD3C0000000000000000C1", "FD40F60900000000000042",
            DateUtil.getCmdSyncTimeCMD(1704067200000L), "FD000100000000000000FC", "1000"), written())
        assertEquals(List(5) { "sent PP_SEND_SUCCESS" }, events)

        events.clear()
        // Write code 133 makes the write fail, and the callback reports PP_SEND_FAIL.
        client.writeCode = 133
        v4.syncUnit(PPUnitType.Unit_KG, sent)
        idle()
        assertEquals(listOf("sent PP_SEND_FAIL"), events)
    }

    @Test
    fun impedanceAndHeartRateStateAndSwitch() {
        v4.getImpendanceState(modes)
        // The state reply carries 00 for impedance and 01 for heart rate, both reported with code
        // 2; its checksum 5C is FD^A0^01.
        scale(notifyC, "FDA00001000000000000" + "5C")
        v4.controlImpendance(0, modes)
        // Control replies are reported with code 1 and the byte that follows the command.
        scale(notifyC, "FD4100000000000000" + "BC")
        v4.controlHeartRate(1, modes)
        scale(notifyC, "FD4301000000000000" + "BF")
        assertEquals(listOf("FDA000000000000000005D", "FD410000000000000000BC", "FD430000000000000000BE"), written())
        assertEquals(listOf("impedance 2 0", "heart 2 1", "impedance 1 0", "heart 1 1"), events)
    }

    @Test
    fun deviceLogSyncsIntoTheFile() {
        val file = File.createTempFile("v4log", ".txt")
        v4.syncLogStart(file.path, object : PPDeviceLogInterface {
            override fun syncLogStart() { events += "start" }
            override fun syncLoging(progress: Int) { events += "$progress" }
            override fun syncLogEnd(logFilePath: String?) { events += "end $logFilePath" }
        })
        assertEquals(listOf("010101"), written())
        // The reply carries the log size 0000000A, ten bytes, which the progress figures are
        // measured against.
        scale(logC, "010101" + "0000000A" + "ABCD")
        assertEquals(listOf("0109020000000AABCD"), written())
        // Five of the ten bytes give 50 and all ten give 100. The data lands in the file, and the
        // closing 010103 is written on the log characteristic.
        scale(logC, hex("hello"), hex("world"))
        assertEquals(listOf("010103"), client.writtenHex())
        assertEquals(logC, client.written[0].character)
        assertEquals("helloworld", file.readText())
        assertEquals(listOf("start", "50", "100", "end ${file.path}"), events)
    }

    @Test
    fun wifiListSucceedsOrFails() {
        v4.getWifiList(wifi)
        // The frames 00 01 02 home and 00 02 02 cafe are reported together as one list.
        scale(notifyC, "000102" + hex("home"), "000202" + hex("cafe"))
        v4.getWifiList(wifi)
        // 00000003 reports listFail with code 3.
        scale(notifyC, "00000003")
        v4.exitWifiList()
        assertEquals(listOf("FB00", "FB00", "FB01"), written())
        assertEquals(listOf("list [home, cafe]", "listFail 3"), events)
    }

    @Test
    fun wifiInfoAndConfigure() {
        v4.getWifiInfo(wifi)
        // F501 then 0C00 gives a domain length of 12, with the ASCII in the next frame. The SSID
        // frame is 0A 01 00, length 04, the name, then 00; the password frame 0B uses the same
        // layout with length 08.
        scale(notifyC, "F5010C00", hex("api.scale.cn"), "0A010004${hex("home")}00", "0B010008${hex("12345678")}00")
        assertEquals(listOf("F500"), written())
        assertEquals(listOf("domain api.scale.cn", "ssid home", "pwd 12345678"), events)

        events.clear()
        v4.getWifiInfo(wifi)
        // Longer values arrive in parts. The SSID parts 0A01 and 0A02 each carry 01 and length 0D
        // (13 characters) and are joined; the password joins 8 and 2 characters.
        scale(notifyC, "F5010900" + hex("localhost"), "0A01010D${hex("Apartment-4B-")}00", "0A02010D${hex("Guest-Network")}00",
            "0B010108${hex("abcdefgh")}00", "0B020102${hex("ij")}00")
        assertEquals(listOf("F500"), written())
        assertEquals(listOf("domain localhost", "ssid Apartment-4B-Guest-Network", "pwd abcdefghij"), events)

        events.clear()
        v4.configWifi("home", "12345678", wifi)
        // Config frames are 0A or 0B, then 00 00, the length, the ASCII and one trailing byte: 01
        // for this SSID and 0B for this password.
        assertEquals(listOf("0A000004686F6D6501", "0B00000831323334353637380B"), written())
        // The scale echoes the SSID and the password, and 06 with the domain reports success with
        // that domain.
        scale(notifyC, "0A010004${hex("home")}01", "0B010008${hex("12345678")}0B", "06" + hex("api.scale.cn"))
        // 0C with code 0D (13) reports CONFIG_STATE_REGIST_FAIL.
        scale(notifyC, "0C0D")
        v4.exitConfigWifi()
        assertEquals(listOf("0D00"), written())
        assertEquals(listOf("ssid home", "pwd 12345678", "ok api.scale.cn", "fail CONFIG_STATE_REGIST_FAIL"), events)
    }

    @Test
    fun configFailureCodesMapToStates() {
        v4.configWifi("home", "", wifi)
        // Codes 1 and 11 map to LOW_BATTERY_LEVEL, 6 and 16 to PASSWORD_ERR, and 3, 4 and 5 to
        // REGIST_FAIL, GET_CONFIG_FAIL and ROUTER_FAIL; 2 and 12 map to OTHER_FAIL.
        listOf(1, 3, 4, 5, 6, 11, 16, 2, 12).forEach { scale(notifyC, "0C%02X".format(it)) }
        assertEquals(listOf("LOW_BATTERY_LEVEL", "REGIST_FAIL", "GET_CONFIG_FAIL", "ROUTER_FAIL", "PASSWORD_ERR",
            "LOW_BATTERY_LEVEL", "PASSWORD_ERR", "OTHER_FAIL", "OTHER_FAIL").map { "fail CONFIG_STATE_$it" }, events)
    }

    @Test
    fun serverIpAndDomain() {
        // The IP goes out as F700, length 09, then its ASCII.
        v4.sendModifyServerIp("127.0.0.1", wifi)
        scale(notifyC, "F700")
        v4.sendModifyServerDomain("https://api.scale.cn", wifi)
        scale(notifyC, "F800", "0C0E")
        assertEquals(listOf("F700093132372E302E302E31", "F8E06EC1F49A2377AAEBEA1A32518F"), written())
        // distinct drops repeated events, so only the order of first occurrences is checked.
        assertEquals(listOf("ip ok", "fail CONFIG_STATE_GET_CONFIG_FAIL", "server domain ok"), events.distinct())
    }

    @Test
    fun factoryReset() {
        v4.resetDevice(object : PPDeviceSetInfoInterface {
            override fun monitorResetStateSuccess() { events += "reset" }
        })
        // The F901 reply reports reset success.
        scale(notifyC, "F901")
        assertEquals(listOf("F901"), written())
        assertEquals(listOf("reset"), events)
    }

    @Test
    fun otaLocalUserAndOpenDfu() {
        // startLocalOTA writes AT+TTA in ASCII and startUserOTA writes EF00.
        v4.startLocalOTA(ota)
        v4.startUserOTA(ota)
        idle()
        // The replies EF00 to EF03 are pushed after both starts, and the expected callbacks end
        // with OTA_ERROR_UPDATE_FAIL.
        scale(notifyC, "EF00", "EF01", "EF02", "EF03")
        // startOpenDFU writes AT+DFU=100 in ASCII and reports success through the send callback.
        v4.startOpenDFU(sent)
        idle()
        assertEquals(listOf(hex("AT+TTA"), "EF00", hex("AT+DFU=100")), written())
        assertEquals(listOf("OTA_STATE_START", "OTA_STATE_START", "OTA_STATE_START", "OTA_STATE_UPDATING", "OTA_STATE_SUCCESS",
            "error OTA_ERROR_UPDATE_FAIL", "sent PP_SEND_SUCCESS"), events)

        events.clear()
        // When the EF00 write fails, startUserOTA reports OTA_ERROR_PREPARE_START_FAIL.
        client.writeCode = 133
        v4.startUserOTA(ota)
        idle()
        assertEquals(listOf("error OTA_ERROR_PREPARE_START_FAIL"), events)
    }

    @Test
    fun liveMeasurementLocksOrFails() {
        // Live data reaches the listener set on the ScaleDataMonitor singleton, not a listener on
        // the delegate.
        ScaleDataMonitor.getInstance().dataChangeListener = object : PPDataChangeListener {
            override fun monitorLockData(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) {
                events += "lock ${bodyBaseModel?.weight} ${bodyBaseModel?.impedance} ${deviceModel?.deviceMac}"
            }
            override fun monitorDataFail(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) { events += "fail" }
        }
        // Here the weight is big-endian: CF 1770 is 6000 and 17AA is 6058, while F4010000 is read
        // little-endian as impedance 500. The CE frame gives no event, and weight 0 gives fail.
        scale(notifyC, "CF1770F4010000", "CE1770", "CF0000F4010000", "CF17AAF4010000")
        assertEquals(listOf("lock 6000 500 $mac", "fail", "lock 6058 500 $mac"), events)
    }
}
