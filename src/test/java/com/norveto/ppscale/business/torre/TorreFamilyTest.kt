/*
 * Exercises the Borre, Dorre, Forre and Morre device managers on Robolectric by wiring each
 * manager's delegate to a BluetoothClient whose GATT profile and read values are set before
 * connecting. Tests push scale frames into that client with notifyFromScale and idle the main
 * looper so posted work runs. They then compare the hex frames the code wrote with the strings the
 * listeners appended to events and states. The managers are reached through their shared instance
 * objects, so every test calls connect first. Connect swaps in a new client and device and rebinds
 * the listeners.
 */
package com.norveto.ppscale.business.torre

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.os.Looper
import com.dornenex.bluetooth.library.BluetoothClient
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.bluetooth.library.model.BleGattProfile
import com.dornenex.bluetooth.library.model.BleGattService
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.PPScaleDefine.PPDeviceProtocolType
import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.vo.DeviceConfigVo
import com.dornenex.ppbase.vo.PPUserModel
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener
import com.norveto.ppscale.business.ble.listener.PPHistoryDataInterface
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.ble.listener.PPUserInfoInterface
import com.norveto.ppscale.business.borre.BorreDeviceManager
import com.norveto.ppscale.business.dorre.DorreDeviceManager
import com.norveto.ppscale.business.forre.ForreDeviceManager
import com.norveto.ppscale.business.morre.MorreDeviceManager
import com.norveto.ppscale.business.state.PPBleWorkState
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.vo.PPScaleSendState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TorreFamilyTest {
    /**
     * Its six bytes, with the colons removed, appear in the auth answer frames, for example C208
     * AABBCCDDEE01 A1B2.
     */
    private val mac = "AA:BB:CC:DD:EE:01"
    /**
     * Expands a 16-bit short id into the Bluetooth base UUID, so "fff1" becomes
     * 0000fff1-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")
    /**
     * In these tests f1 carries the RGB and edit-state replies, f2 the auth, user, history and DFU
     * exchanges, and f3 the live weighing frames sent as indications.
     */
    private val f1 = uuid("fff1")
    private val f2 = uuid("fff2")
    private val f3 = uuid("fff3")
    /**
     * Replaced on every connect call, so frames written in an earlier case never reach a later
     * sent() call.
     */
    private lateinit var client: BluetoothClient
    private lateinit var device: PPDeviceModel
    /**
     * Listener callbacks append here in arrival order; tests compare the whole list or a filtered
     * part of it.
     */
    private val events = ArrayList<String>()
    /**
     * Filled only by the BLE state interface bound in connect, with work states and MTU changes.
     */
    private val states = ArrayList<String>()

    /**
     * Builds a new client with one fff0 service, stores the version text read from f1 and
     * registers the advanced config under setting id 7. It then binds the client, the device, a
     * null user and the state listener, and only after that connects.
     */
    private fun connect(m: TorreDeviceManager, type: PPDeviceProtocolType? = null, needAuth: Boolean = false, config: DeviceConfigVo.AdvancedConfig? = null) {
        client = BluetoothClient()
        client.profiles[mac] = BleGattProfile(listOf(BleGattService(uuid("fff0"), listOf(
            BleGattCharacter(f1, PROPERTY_NOTIFY), BleGattCharacter(f2, PROPERTY_NOTIFY), BleGattCharacter(f3, PROPERTY_INDICATE)))))
        // Read during connect; connectSubscribesReadsVersionAndAsksMtu expects it back as
        // calculateVersion.
        client.readValues[f1] = "V1.02".toByteArray()
        // The device built next uses deviceSettingId 7, so the config stored here is the one whose
        // supportNickname or supportHistory the manager sees.
        PPScaleHelper.configDevices[7] = DeviceConfigVo().apply { advancedConfig = config }
        device = PPDeviceModel(mac, "scale").apply { deviceProtocolType = type; this.needAuth = needAuth; deviceSettingId = 7 }
        m.delegate.run {
            bindBleClient(client); bindDevice(device); setUserModel(null)
            setBleStateInterface(object : PPBleStateInterface {
                override fun monitorBluetoothWorkState(state: PPBleWorkState?, deviceModel: PPDeviceModel?) { states += "$state" }
                override fun monitorMtuChange(deviceModel: PPDeviceModel?) { states += "mtu ${deviceModel?.mtu}" }
            })
            connect()
        }
    }

    /**
     * Injects a notification from the scale on the given characteristic, with the frame written as
     * hex.
     */
    private fun scale(ch: UUID, hex: String) = client.notifyFromScale(mac, ch, ByteUtil.stringToBytes(hex))
    /**
     * Returns the hex of every write since the last call and empties the log, so each assertion
     * sees only the frames its own step caused.
     */
    private fun sent() = client.writtenHex().also { client.written.clear() }
    /**
     * Runs tasks queued on the main looper; steps whose reply is handled later need this before
     * the next frame or assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Little-endian hex of v padded to the given byte count: le(6500, 2) is 6419, because 6500 is
     * 0x1964.
     */
    private fun le(v: Long, bytes: Int) = ByteUtil.hexToLittleEndianMode(ByteUtil.longToHexAndSpecLen(v, bytes * 2))
    /**
     * ASCII hex of s zero-padded to bytes*2 digits, so hex("u1", 64) is 128 digits long.
     */
    private fun hex(s: String, bytes: Int) = ByteUtil.autoPadZero(ByteUtil.stringToHexString(s), bytes * 2)

    private val userListener = object : PPUserInfoInterface {
        override fun syncUserInfoSuccess() { events += "userOk" }
        override fun syncUserInfoFail() { events += "userFail" }
        override fun getUserListByUserModelSuccess(userList: List<PPUserModel>?) {
            userList?.forEach { events += "member ${it.memberID} ${it.age} ${it.userHeight} ${it.weightKg}" }
        }
    }
    private val modeListener = object : PPTorreDeviceModeChangeInterface {
        override fun setRGBCallBack(state: Int) { events += "setRGB $state" }
        override fun getRGBModeCallBack(mode: Int, brightness: Int, firstColor: String, secondColor: String, thirdColor: String) {
            events += "rgb $mode $brightness $firstColor $secondColor $thirdColor"
        }
        override fun userInfoEditStateCallBack(code: Int, state: Int) { events += "edit $code $state" }
    }
    private val dataListener = object : PPDataChangeListener {
        override fun monitorLockData(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) {
            events += "lock ${bodyBaseModel?.ppWeightKg} ${bodyBaseModel?.impedance} ${deviceModel?.deviceMac}"
        }
        override fun monitorDataFail(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) { events += "fail ${bodyBaseModel?.weight}" }
    }

    private fun user() = PPUserModel().apply {
        // In the pushes, weights go out ×100: targetWeight 65.0 is sent as 6500 and ideaWeight
        // 66.0 as 6600.
        userID = "u1"; memberID = "m1"; userName = "Tom"; age = 30; userHeight = 175; weightKg = 70.5; targetWeight = 65.0; ideaWeight = 66.0
        // The second timestamp is negative; pushNDayWeights expects the frame to carry the sync
        // time in its place.
        userWeightArray = doubleArrayOf(71.0, 70.5); userWeightTimeArray = longArrayOf(1_700_000_000_000, -1000)
    }

    /** Frames after the start one, up to the end frame, as one payload. */
    private fun payload(frames: List<String>) = frames.drop(1).dropLast(1).joinToString("")

    @Test
    fun connectSubscribesReadsVersionAndAsksMtu() {
        // Without auth, connect goes straight to the MTU change (241 here) and then to the
        // writable state.
        connect(BorreDeviceManager.instance)
        assertEquals("V1.02", device.calculateVersion)
        assertEquals(listOf("mtu 241", "PPBleWorkStateWritable"), states)
    }

    @Test
    fun authHandshakeRunsBeforeMtuAndRefusalReachesAuthFailed() {
        connect(BorreDeviceManager.instance, needAuth = true)
        // The handshake starts with C000 from the app, before any MTU change.
        assertEquals(listOf("C000"), sent())
        // The challenge reply is C1, code 00, then A1B2. The answer is C2, then length 08 (six MAC
        // bytes plus two challenge bytes), then the MAC and the echoed challenge.
        scale(f2, "C100A1B2")
        assertEquals(listOf("C208AABBCCDDEE01A1B2"), sent())
        // C300 ends the handshake, and only then do the MTU and writable states arrive.
        scale(f2, "C300")
        assertEquals(listOf("mtu 241", "PPBleWorkStateWritable"), states)
        states.clear()
        connect(BorreDeviceManager.instance, needAuth = true)
        // A C1 frame with code 01 is a refusal and reports PPBleWorkStateAuthFailed.
        scale(f2, "C101")
        assertEquals(listOf("PPBleWorkStateAuthFailed"), states)
    }

    @Test
    fun dorreAndForreFinishAuth() {
        for (m in listOf(DorreDeviceManager.instance, ForreDeviceManager.instance)) {
            states.clear()
            connect(m, needAuth = true)
            // Here the challenge is a single byte, so the length byte of the answer is 07: six MAC
            // bytes plus 01.
            scale(f2, "C10001")
            scale(f2, "C300")
            assertEquals(listOf("C000", "C207AABBCCDDEE0101"), sent())
            assertEquals(listOf("mtu 241", "PPBleWorkStateWritable"), states)
        }
    }

    @Test
    fun syncUserInfoSendsTheAnnouncedLengthAndEndsInACallback() {
        // With nickname support, Borre_B announces 0x93 (147) against 0x87 (135) for the other
        // Borre cases, and Dorre announces 0x98 (152) against 0x8C (140).
        val nick = DeviceConfigVo.AdvancedConfig().apply { supportNickname = 2 }
        val cases = listOf(
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A, null) to "0503018700",
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C, null) to "0503018700",
            Triple(BorreDeviceManager.instance, null, null) to "0503018700",
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B, nick) to "0503019300",
            Triple(DorreDeviceManager.instance, null, null) to "0503018C00",
            Triple(DorreDeviceManager.instance, null, nick) to "0503019800",
            Triple(ForreDeviceManager.instance, null, null) to "0503018C00")
        // In each case the app writes a start frame whose fourth byte is the payload length, and
        // the scale acks with 05020100 and 05020200. The app ends with 050102, and the frames
        // between start and end must add up to that length: 87 means 135 bytes.
        for ((c, start) in cases) {
            connect(c.first, c.second, config = c.third)
            c.first.syncUserInfo(user(), userListener)
            // Each ack is handled on the main looper, so idle runs before the next ack.
            scale(f2, "05020100"); idle()
            scale(f2, "05020200"); idle()
            val frames = sent()
            assertEquals(start, frames.first())
            assertEquals("050102", frames.last())
            assertEquals(ByteUtil.hexToTen(start.substring(6, 8)), payload(frames).length / 2)
        }
        // Every case must finish with exactly one userOk and no userFail.
        assertEquals(List(cases.size) { "userOk" }, events.filter { it.startsWith("user") })
        connect(DorreDeviceManager.instance)
        events.clear()
        DorreDeviceManager.instance.syncUserInfo(user(), userListener)
        // A last byte of 01 in the first ack makes the sync report userFail.
        scale(f2, "05020101")
        assertEquals(listOf("userFail"), events)
    }

    @Test
    fun pushNDayWeights() {
        // With supportHistory 2 and 10 days, the Dorre push announces 0xC0 (192) bytes instead of
        // 0xC1 (193).
        val history = DeviceConfigVo.AdvancedConfig().apply { supportHistory = 2; historicalDays = 10 }
        val cases = listOf(
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A, null) to "0A0301EB00",
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B, null) to "0A0301F700",
            Triple(BorreDeviceManager.instance, PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C, null) to "0A0301B300",
            Triple(BorreDeviceManager.instance, null, null) to "0A0301C100",
            Triple(DorreDeviceManager.instance, null, history) to "0A0301C000",
            Triple(DorreDeviceManager.instance, null, null) to "0A0301C100")
        BorreDeviceManager.instance.setCommandTemp(5)
        // Captured in seconds before the loop; it is the lower bound for the time written in place
        // of the negative timestamp.
        val syncedAt = System.currentTimeMillis() / 1000
        for ((c, start) in cases) {
            connect(c.first, c.second, config = c.third)
            c.first.syncUserSevenWeighInfo(user(), userListener)
            scale(f2, "0A020100"); idle()
            scale(f2, "0A020200"); idle()
            val frames = sent()
            assertEquals(start, frames.first())
            assertEquals("0A0102", frames.last())
            val data = payload(frames)
            // Here the length takes two little-endian bytes: EB00 is 0x00EB, so Borre_A sends 235
            // payload bytes.
            assertEquals(ByteUtil.hexToTen(ByteUtil.hexToLittleEndianMode(start.substring(6, 10))), data.length / 2)
            // The payload opens with userID and memberID at 64 bytes each, then the target 6500
            // and the ideal 6600 as two little-endian bytes each. That makes 132 bytes, or 264 hex
            // digits.
            assertEquals(hex("u1", 64) + hex("m1", 64) + le(6500, 2) + le(6600, 2), data.substring(0, 264))
            // Only Borre_C then carries 05 and 7100, the first history weight of 71.0 kg ×100.
            if (c.second == PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C) assertEquals("05" + le(7100, 2), data.substring(264, 270))
            // Takes the four bytes after the first time (1_700_000_000 seconds) and reads them
            // little-endian as seconds; that slot belongs to the -1000 entry.
            val unsetTime = ByteUtil.hexToTenL(ByteUtil.hexToLittleEndianMode(data.substringAfter(le(1_700_000_000, 4)).take(8)))
            assertTrue(unsetTime in syncedAt..System.currentTimeMillis() / 1000)
        }
        assertEquals(List(cases.size) { "userOk" }, events.filter { it.startsWith("user") })
    }

    @Test
    fun readUserList() {
        connect(BorreDeviceManager.instance)
        BorreDeviceManager.instance.getUserList(userListener)
        // The member record is memberID in 64 bytes, 1E (age 30), 01, height 175 little-endian,
        // 00, then 7050 for 70.5 kg.
        val member = hex("m1", 64) + "1E01" + le(175, 2) + "00" + le(7050, 2)
        // The record is split at 100 hex digits across a 0001 packet and a 0002 packet, so the
        // member can only be rebuilt from both.
        scale(f2, "0001" + hex("u1", 64) + "01" + member.substring(0, 100))
        scale(f2, "0002" + member.substring(100))
        scale(f2, "05020501")
        assertEquals(listOf("05020500", "05020501"), sent())
        assertEquals(listOf("member m1 30 175 70.5"), events)
    }

    @Test
    fun userHistorySkipsARepeatedRecentRecordAndAnUnsetClock() {
        connect(BorreDeviceManager.instance)
        val m = BorreDeviceManager.instance
        m.registDataChangeListener(dataListener)
        // A live locked frame on f3: flag 01, 6000 (60.00 kg), 00, then the four-byte impedances
        // 500 and 450. It produces the first lock event.
        scale(f3, "120D01" + le(6000, 2) + "00" + le(500, 4) + le(450, 4)); idle()
        m.syncUserHistory(user(), object : PPHistoryDataInterface {
            override fun monitorHistoryData(bodyBaseModel: PPBodyBaseModel?, dateTime: String?) {
                events += "history ${bodyBaseModel?.ppWeightKg} ${bodyBaseModel?.userModel?.memberID} $dateTime"
            }
            override fun monitorHistoryEnd(deviceModel: PPDeviceModel?) { events += "end" }
            override fun monitorHistoryFail() { events += "historyFail" }
        })
        scale(f2, "06020100"); idle()
        scale(f2, "06020200")
        val now = System.currentTimeMillis() / 1000
        // A 20-byte record: time in seconds (4), weight (2), two impedances (4 each), then six
        // zero bytes.
        fun record(sec: Long, weight: Long) = le(sec, 4) + le(weight, 2) + le(500, 4) + le(450, 4) + "00" + "0000000000"
        // Three records: one stamped now with the same 60.00 kg as the live lock, one at
        // 1_700_000_000 and one at second 1000. Only the middle one is reported.
        val data = hex("m1", 64) + record(now, 6000) + record(1_700_000_000, 6000) + record(1000, 6100)
        scale(f2, "0001" + data.substring(0, 200))
        scale(f2, "0001" + data.substring(0, 200))  // repeated packet
        scale(f2, "0002" + data.substring(200))
        scale(f2, "06020400"); idle()
        val frames = sent()
        // The start frame announces 0x80 = 128 bytes, which matches the userID plus memberID
        // payload; 060102, 060103 and 060104 are written after it.
        assertEquals(listOf("0603018000", hex("u1", 64) + hex("m1", 64), "060102", "060103", "060104"), frames)
        val time = com.norveto.ppscale.util.DateUtil.formatDatetime(java.util.Date(1_700_000_000_000))
        assertEquals(listOf("lock 60.0 500 $mac", "history 60.0 m1 $time", "end"), events)
    }

    @Test
    fun liveMeasurementLocksOrFails() {
        connect(DorreDeviceManager.instance)
        DorreDeviceManager.instance.registDataChangeListener(dataListener)
        scale(f3, "120D00" + le(6000, 2) + "00" + le(0, 8))  // still measuring
        // A locked frame with 7017 (70.17 kg) and impedance 512 reports lock; the next locked
        // frame, with weight 0, reports fail instead.
        scale(f3, "120D01" + le(7017, 2) + "01" + le(512, 4) + le(480, 4))
        scale(f3, "120D01" + le(0, 2) + "00" + le(0, 8))
        idle()
        assertEquals(listOf("lock 70.17 512 $mac", "fail 0"), events)
    }

    @Test
    fun borreRgbModeGetAndSet() {
        connect(BorreDeviceManager.instance)
        val m = BorreDeviceManager.instance
        m.getRGBMode(modeListener)
        // The reply is 45, length 0B, mode 01, brightness 02, then three RGB triples.
        scale(f1, "450B0102FF000000FF000000FF")
        // The leading # is dropped and the eight-digit colour is sent as its last six digits,
        // 00FF00; the two ints become the bytes 01 00 after 390B.
        m.setRGB("#FF0000", "FF00FF00", "0000FF", 1, 0, modeListener)
        scale(f1, "390100")
        // A colour given as x is sent as FFFFFF.
        m.setRGB("#FF0000", "00FF00", "x", 0, 1, modeListener)
        // The last byte of the set reply is passed to setRGBCallBack.
        scale(f1, "390101")
        assertEquals(listOf("450100", "390B0100FF000000FF000000FF", "390B0001FF000000FF00FFFFFF"), sent())
        assertEquals(listOf("rgb 1 2 FF0000 00FF00 0000FF", "setRGB 0", "setRGB 1"), events)
    }

    @Test
    fun dorreUserInfoEditState() {
        connect(DorreDeviceManager.instance)
        val m = DorreDeviceManager.instance
        // The query sends 46020200; the last two bytes of the reply become code 2 and state 1.
        m.getUserInfoEditState(modeListener); scale(f1, "46020201")
        // true is written as 01 and false as 00 after 4602; the replies give code 1 and their
        // state byte.
        m.setUserInfoEditState(true, modeListener); scale(f1, "46020100")
        m.setUserInfoEditState(false, modeListener); scale(f1, "46020101")
        assertEquals(listOf("46020200", "46020101", "46020100"), sent())
        assertEquals(listOf("edit 2 1", "edit 1 0", "edit 1 1"), events)
    }

    @Test
    fun startMeasureOnBorreAndForre() {
        // No connect happens in this test; both managers report PP_SEND_SUCCESS through the
        // lambda.
        for (m in listOf(BorreDeviceManager.instance, ForreDeviceManager.instance)) m.startMeasure { events += "$it" }
        assertEquals(listOf("PP_SEND_SUCCESS", "PP_SEND_SUCCESS"), events)
    }

    @Test
    fun dfuSendsTheFileInAckedPackets() {
        // The file has 300 bytes, so with 237 data bytes per packet it goes out in two packets.
        val file = File.createTempFile("dfu", ".bin").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        val dfu = object : OnDFUStateListener {
            override fun onDfuSuccess() { events += "dfuOk" }
            override fun onDfuFail(errorType: String?) { events += "dfuFail $errorType" }
        }
        for (m in listOf(BorreDeviceManager.instance, ForreDeviceManager.instance, MorreDeviceManager.instance)) {
            connect(m)
            // Forre uses startSmartDFU, which also puts the version text in the start frame; the
            // others use startDFU.
            if (m is ForreDeviceManager) m.startSmartDFU(file.path, "2.1", dfu) else m.startDFU(file.path, dfu)
            // Each 0B00 ack with a packet number releases the next frame, and the third ack
            // completes the transfer with dfuOk.
            scale(f2, "0B000000")
            scale(f2, "0B000100")
            scale(f2, "0B000200")
            val frames = sent()
            // The start frame is 0C00, then the file size 300 as four little-endian bytes, then
            // for Forre the ASCII of 2.1.
            assertEquals("0C00" + le(300, 4) + if (m is ForreDeviceManager) "322E31" else "", frames[0])
            // A data frame is 0C01, the packet index as two little-endian bytes, and up to 237
            // file bytes; 237 plus the four header bytes equals the 241 MTU.
            assertEquals("0C01" + "0000" + ByteUtil.byteToString(file.readBytes().copyOfRange(0, 237)), frames[1])
            assertEquals("0C01" + "0100" + ByteUtil.byteToString(file.readBytes().copyOfRange(237, 300)), frames[2])
        }
        connect(BorreDeviceManager.instance)
        BorreDeviceManager.instance.startDFU(file.path, dfu)
        // A 0B01 reply fails the DFU, and the raw frame is passed as the error type.
        scale(f2, "0B010000")
        assertEquals(listOf("dfuOk", "dfuOk", "dfuOk", "dfuFail 0B010000"), events.filter { it.startsWith("dfu") })
    }

    @Test
    fun aListSendReportsOnceAfterItsLastPacketAndAFailedWriteFails() {
        connect(DorreDeviceManager.instance)
        val d = DorreDeviceManager.instance.delegate
        // 500 bytes split for the device MTU go out as three writes, and the callback must fire
        // only once, after the last one.
        d.sendDataToF2List(ByteUtil.subAccordToMTU("01".repeat(500), device.mtu)) { events += "$it" }
        idle()
        assertEquals(3, sent().size)
        // With write code 133 the first write fails, no further frame of the list is written, and
        // PP_SEND_FAIL is reported.
        client.writeCode = 133
        d.sendDataToF2List(ByteUtil.subAccordToMTU("01".repeat(500), device.mtu)) { events += "$it" }
        idle()
        assertEquals(1, sent().size)
        assertEquals(listOf("${PPScaleSendState.PP_SEND_SUCCESS}", "${PPScaleSendState.PP_SEND_FAIL}"), events)
    }
}
