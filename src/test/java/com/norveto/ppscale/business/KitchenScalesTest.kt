/*
 * Runs the Korre, Lorre and Morre kitchen-scale jobs against a BluetoothClient that plays the
 * scale. Each test connects a delegate with an fff1–fff3 profile and calls a job. It then feeds
 * reply frames: command replies on F1, food, user and history transfers on F2, and live data on
 * F3. The frames written and the events recorded by the one listener object are then compared with
 * what is expected. The delegates and helpers come from static accessors, so every connect binds
 * the client and a new device again. sent() and take() both drain, so each assertion covers only
 * what happened since the previous one.
 */
package com.norveto.ppscale.business

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.os.Looper
import com.dornenex.bluetooth.library.BluetoothClient
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.bluetooth.library.model.BleGattProfile
import com.dornenex.bluetooth.library.model.BleGattService
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.PPScaleDefine.PPDeviceProtocolType
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserGender
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.norveto.ppscale.business.ble.listener.*
import com.norveto.ppscale.business.korre.KorreDelegate
import com.norveto.ppscale.business.korre.ProtocalKorreDeviceHelper
import com.norveto.ppscale.business.lorre.LorreDelegate
import com.norveto.ppscale.business.lorre.ProtocalLorreDeviceHelper
import com.norveto.ppscale.business.morre.MorreDeviceManager
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPCoffeeScaleDataModel
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel
import com.norveto.ppscale.vo.PPScaleSendState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

/** Korre, Lorre and Morre jobs: the stand-in client plays the scale on F1/F2/F3. */
@RunWith(RobolectricTestRunner::class)
class KitchenScalesTest {
    private val mac = "0A:0B:0C:0D:0E:0F"
    private fun id(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")
    private val f1 = id("fff1")
    private val f2 = id("fff2")
    private val f3 = id("fff3")
    private val client = BluetoothClient()
    /**
     * Every listener callback appends one line here; take() copies and clears it.
     */
    private val events = ArrayList<String>()
    private val korre = KorreDelegate.instanceKorre
    private val lorre = LorreDelegate.instanceLorre
    private val morre = MorreDeviceManager.instance
    private val kHelper = ProtocalKorreDeviceHelper.getInstance()
    private val lHelper = ProtocalLorreDeviceHelper.getInstance()
    /**
     * The test requires Morre to have a device helper; otherwise construction throws.
     */
    private val mHelper = morre.getDeviceHelper()!!
    /**
     * These values reappear in the user frame: age 30 → 1E00, height 170 → AA00, 60.5 kg → A217
     * (6050), target 55.0 → 7C15 (5500), and female → 00.
     */
    private val user = PPKorreUserModel().apply {
        userID = "u1"; memberID = "m1"; age = 30; sex = PPUserGender.PPUserGenderFemale
        userHeight = 170; weightKg = 60.5; targetWeight = 55.0
    }
    /**
     * The 128-byte id block the helper builds from the user and member ids; it is the body of the
     * delete, current-user and member-history frames.
     */
    private val ids = BleTimings.getUseridHex("u1", "m1")
    private val food = PPKorreFoodInfo(foodNo = 4, foodRemoteId = "egg", foodWeight = 50.0, calories = 70.0, protein = 6.0)
    /**
     * Korre record for food 4: it starts with 05, then the remote id in 20 bytes, then 1000, 14000
     * and 1200 as 4-byte little-endian values for weight 50, calories 70 and protein 6, then eight
     * zero values, for 65 bytes (0x41) in all.
     */
    private val foodRecord = "05" + pad("egg", 40) + "E8030000" + "B0360000" + "B0040000" + "00000000".repeat(8)
    /**
     * 00F15365 is 1700000000 seconds in little-endian order; 96000000 gives weight 150, and
     * 50590100 (88400) shows up as calories 8840.0.
     */
    private val historyItem = "00F15365" + "00" + "01" + pad("apple", 40) + "96000000" + "50590100" + "00000000".repeat(9)

    private val l = object : FoodScaleDataChangeListener, PPFoodInfoInterface, PPUserInfoInterface, PPFoodUserInfoInterface,
        PPFoodHistoryDataInterface, CoffeeScaleDataChangeListener, PPBleSendResultCallBack {
        override fun processData(foodScaleGeneral: LFFoodScaleGeneral?, deviceModel: PPDeviceModel?) {
            val g = foodScaleGeneral!!
            events += "weight ${g.lfWeightKg} ${g.unit} ${g.thanZero} ${g.foodNumber} ${g.scaleState?.weightType}"
        }
        override fun zeroClearing(success: Boolean, deviceModel: PPDeviceModel?) { events += "zero $success" }
        override fun syncFoodInfoSuccess() { events += "foodOk" }
        override fun syncFoodInfoFail() { events += "foodFail" }
        override fun deleteFoodInfoSuccess() { events += "foodDeleted" }
        override fun deleteFoodInfoFail() { events += "foodDeleteFail" }
        override fun getFoodNumberList(foodInfoList: List<PPKorreFoodInfo>?) {
            events += "foods " + foodInfoList!!.joinToString { "${it.foodNo}:${it.foodRemoteId}:${it.imageIndex}" }
        }
        override fun syncUserInfoSuccess() { events += "userOk" }
        override fun syncUserInfoFail() { events += "userFail" }
        override fun deleteUserInfoSuccess(userModel: PPUserModel?) { events += "deleted ${userModel?.userID}/${userModel?.memberID}" }
        override fun deleteUserInfoFail(userModel: PPUserModel?) { events += "deleteFail ${userModel?.userID}/${userModel?.memberID}" }
        override fun confirmCurrentUserInfoSuccess() { events += "currentOk" }
        override fun confirmCurrentUserInfoFail() { events += "currentFail" }
        override fun getFoodUserListSuccess(userList: List<PPKorreUserModel>?) {
            events += "users " + userList!!.joinToString { "${it.userID}/${it.memberID}" }
        }
        override fun getFoodUserListFail() { events += "usersFail" }
        override fun monitorHistoryData(foodScaleGeneral: LFFoodScaleGeneral?, time: String?) {
            val g = foodScaleGeneral!!
            events += "history ${g.foodInfo.foodRemoteId} ${g.lfWeightKg} ${g.foodInfo.calories} ${g.unit} $time"
        }
        override fun monitorHistoryEnd(deviceModel: PPDeviceModel?) { events += "historyEnd" }
        override fun monitorHistoryFail() { events += "historyFail" }
        override fun onCoffeeScaleDataReceived(data: PPCoffeeScaleDataModel?, deviceModel: PPDeviceModel?) {
            val c = data!!
            events += "coffee ${c.currentMode} ${c.coffeeStage} ${c.timerStatus} ${c.weightStatus} ${c.flowRate} ${c.timerDuration} " +
                    "${c.brewRatio} ${c.weight} ${c.coffeeWeight} ${c.removedWeight} ${c.cupWeight}"
        }
        override fun onResult(state: PPScaleSendState?) { events += "sent $state" }
    }

    /**
     * UTF-8 hex right-padded with '0' to len hex characters: 40 gives a 20-byte field and 128 a
     * 64-byte one.
     */
    private fun pad(text: String, len: Int) = ByteUtil.autoPadZero(ByteUtil.stringToHexString(text), len)

    /**
     * Runs everything posted to the main looper, so delayed writes and callbacks happen before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Binds a fresh scale with F1/F2/F3, connects and forgets what the connect wrote. */
    private fun <T : DeviceConnection> connect(d: T, type: PPDeviceProtocolType): T {
        // The characteristics carry only notify; the client takes the writes anyway.
        client.profiles[mac] = BleGattProfile(listOf(BleGattService(id("fff0"), listOf(f1, f2, f3).map { BleGattCharacter(it, PROPERTY_NOTIFY) })))
        d.bindBleClient(client)
        d.bindDevice(PPDeviceModel(mac, "kitchen").apply { deviceProtocolType = type })
        d.connect()
        // Discards the connect's own writes, so the first sent() of a test shows only the job's
        // frames.
        sent()
        return d
    }

    /**
     * The looper is drained after each frame, so the app reacts to one frame before the next
     * arrives.
     */
    private fun scale(c: UUID, vararg frames: String) = frames.forEach { client.notifyFromScale(mac, c, ByteUtil.hexToByte(it)); idle() }

    private fun sent(): List<String> {
        idle()
        // Returns every write as hex and then clears it, so consecutive sent() calls never
        // overlap.
        return client.writtenHex().also { client.written.clear() }
    }

    private fun take(): List<String> = ArrayList(events).also { events.clear() }

    @Test
    fun liveWeightAndTare() {
        kHelper.registDataChangeListener(l)
        lHelper.registDataChangeListener(l)
        mHelper.registDataChangeListener(l)
        val scales = listOf<Triple<DeviceConnection, PPDeviceProtocolType, () -> Unit>>(
            Triple(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre) { korre.toZero() },
            Triple(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre) { lorre.toZero() },
            Triple(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre) { morre.toZero() })
        // All three families get the same frames and the same expected events, so their
        // live-weight and tare parsing must agree.
        for ((d, type, toZero) in scales) {
            connect(d, type)
            // E803 is 1000 little-endian, which gives 1000 ml, thanZero 1 and food 3; the zero
            // frame gives 0 g, thanZero 0 and food 0.
            scale(f3, "12060501E8030103", "1206140000000000")
            toZero()
            assertEquals(listOf("5000"), sent())
            // Tare replies: a last byte of 02 reports zeroing succeeded and 03 reports it failed.
            scale(f3, "13020102", "13020103")
            assertEquals(listOf("weight 1000.0 PPUnitMLWater 1 3 PP_SCALE_STATE_WEIGHT_LOCK", "weight 0.0 PPUnitG 0 0 PP_SCALE_STATE_WEIGHT_LOCK",
                "zero true", "zero false"), take())
        }
    }

    @Test
    fun syncTimeAndUnit() {
        // 1700000000000 ms is written as the seconds 1700000000 (00F15365) followed by the offset
        // byte: 1 → 01 and, for Lorre, -5 → FB.
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre).syncTimeKorre(1700000000000, 1, l)
        // OZ is unit code 3 (05020103) and LB:OZ is code 2 (05020102), matching the kitchen unit
        // list.
        korre.syncUnitKorre(PPUnitType.PPUnitOZ, l)
        assertEquals(listOf("05060200F1536501", "05020103"), sent())
        connect(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre).syncTimeLorre(1700000000000, -5, l)
        lorre.syncUnitLorre(PPUnitType.PPUnitLBOZ, l)
        assertEquals(listOf("05060200F15365FB", "05020102"), sent())
        // Each of the four sends reports success through onResult once.
        assertEquals(List(4) { "sent PP_SEND_SUCCESS" }, take())

        connect(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre)
        morre.syncUnitMorre(PPUnitType.PPUnitMLWater, l)
        val time = { ok: Boolean -> events += "time $ok" }
        morre.syncTimeMorre(time)
        val frames = sent()
        assertEquals("05020101", frames[0])
        // Morre syncs the current clock, so only the 050602 prefix and the 8-byte length can be
        // fixed.
        assertTrue(frames[1].startsWith("050602") && frames[1].length == 16)
        // A reply ending in 00 reports the time sync as done, and one ending in 01 as failed.
        scale(f1, "05020200")
        morre.syncTimeMorre(time)
        scale(f1, "05020201")
        // A non-zero write code makes the write itself fail, so the callback gets false with no
        // reply from the scale.
        client.writeCode = 1
        morre.syncTimeMorre(time)
        idle()
        assertEquals(listOf("sent PP_SEND_SUCCESS", "time true", "time false", "time false"), take())
    }

    @Test
    fun korreFoodUsers() {
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre)
        kHelper.userInfoInterface = l
        kHelper.foodUserInfoInterface = l
        // Header 1003018900 announces 137 bytes: the 128-byte id block, four 2-byte values and the
        // sex byte. A 0100 acknowledgement releases the body and 100102, and a 0200 reply reports
        // success.
        korre.syncFoodUserInfoStart(user)
        scale(f2, "10020100")
        scale(f2, "10020200")
        assertEquals(listOf("1003018900", ids + "1E00" + "AA00" + "A217" + "7C15" + "00", "100102"), sent())
        korre.syncFoodUserInfoStart(user)
        scale(f2, "10020101")

        // A 0300 acknowledgement releases the id block and 100104; the last byte of the 04 reply
        // decides between deleted and failed.
        korre.deleteFoodUserInfoStart(user)
        scale(f2, "10020300", "10020400")
        korre.deleteFoodUserInfoStart(user)
        scale(f2, "10020301")
        // Deleting all members sends the 64-byte user id followed by 64 FF bytes, and reports the
        // user with an empty member id.
        korre.deleteAllFoodUserInfo(user)
        scale(f2, "10020300", "10020401")
        assertEquals(listOf("1003018900", "1003038000", ids, "100104", "1003038000", "1003038000", pad("u1", 128) + "F".repeat(128),
            "100104"), sent())

        korre.getFoodUserListStart()
        // The list frame holds the user id, a member count of 02 and two 64-byte member ids,
        // giving one model per member; a closing 01 delivers it.
        scale(f2, "0001" + pad("u1", 128) + "02" + pad("m1", 128) + pad("m2", 128), "10020501")
        korre.getFoodUserListStart()
        // Ending with 00 and no list frame reports usersFail.
        scale(f2, "10020500")
        assertEquals(listOf("10020500", "10020501", "10020500"), sent())

        // memberID is set to m1 again, so the current-user id block matches ids.
        user.memberID = "m1"
        // Header 1003068000, then the id block and 100107 after 0600; a 0700 reply confirms and a
        // 0601 reply fails.
        korre.currentFoodUserinfoStart(user)
        scale(f2, "10020600", "10020700")
        korre.currentFoodUserinfoStart(user)
        scale(f2, "10020601")
        assertEquals(listOf("1003068000", ids, "100107", "1003068000"), sent())
        assertEquals(listOf("userOk", "userFail", "deleted u1/m1", "deleteFail u1/m1", "deleteFail u1/", "users u1/m1, u1/m2", "usersFail", "currentOk", "currentFail"), take())
    }

    @Test
    fun foodManagerAndFoodList() {
        // One list entry: the food number, a 20-byte remote id, then an image index byte, which
        // Lorre carries and Korre omits.
        val list = { no: String, name: String, image: String -> no + pad(name, 40) + image }
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre)
        kHelper.foodInfoInterface = l
        korre.startFoodManager(l)
        korre.getFoodListStart()
        // Korre entries have no image byte and report image index 255.
        scale(f2, "000102" + list("01", "apple", "") + list("02", "pear", ""), "0D020501")
        korre.endFoodManager(l)
        assertEquals(listOf("0D020600", "0D020500", "0D020501", "0D020601"), sent())

        connect(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre)
        lHelper.foodInfoInterface = l
        // With a null callback, Lorre writes the same frames but adds no sent event.
        lorre.startFoodManager(null)
        lorre.getFoodListStart()
        scale(f2, "000101" + list("03", "rice", "07"), "0D020501")
        lorre.endFoodManager(null)
        assertEquals(listOf("0D020600", "0D020500", "0D020501", "0D020601"), sent())

        connect(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre)
        morre.startFoodManager()
        morre.getFoodList(l)
        // An end frame with no entries still calls back, with an empty list.
        scale(f2, "0D020501")
        morre.getFoodList(l)
        scale(f2, "000101" + list("05", "milk", ""), "0D020501")
        morre.endFoodManager()
        assertEquals(listOf("0D020600", "0D020500", "0D020501", "0D020500", "0D020501", "0D020601"), sent())
        assertEquals(listOf("sent PP_SEND_SUCCESS", "foods 1:apple:255, 2:pear:255", "sent PP_SEND_SUCCESS", "foods 3:rice:7",
            "foods ", "foods 5:milk:255"), take())
        val device = PPDeviceModel(mac, "kitchen")
        // Each helper's parse of a 0D020101 frame reports the food sync as failed.
        kHelper.analyticalDataKorre("0D020101", device, f2, null)
        lHelper.analyticalDataLorre("0D020101", device, f2, null)
        mHelper.analyticalDataMorre("0D020101", device, f2, null)
        assertEquals(List(3) { "foodFail" }, take())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addFoodAndNutrients() {
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre)
        kHelper.foodInfoInterface = l
        // Header 0D03014100 announces the 65-byte record; after 0100 the record and 0D0102 follow.
        // A 0200 reply ending in 00 is foodOk, and the nutrient reply ending in 04 is foodFail.
        korre.syncFoodInfoStart(food)
        scale(f2, "0D020100", "0D020200")
        korre.syncFoodNutrientStart(food)
        scale(f2, "0F020100", "0F020204")
        assertEquals(listOf("0D03014100", foodRecord, "0D0102", "0F03014100", foodRecord, "0F0102"), sent())

        connect(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre)
        morre.syncFoodInfo(food, l)
        scale(f2, "0D020100", "0D020200")
        morre.syncFoodNutrient(food, l)
        // A 0101 reply refuses the header, so no record is sent and the sync fails.
        scale(f2, "0F020101")
        assertEquals(listOf("0D03014100", foodRecord, "0D0102", "0F03014100"), sent())

        connect(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre)
        lHelper.foodInfoInterface = l
        // Lorre announces 638 bytes (7E02). The record may span several writes, so the frames
        // between the header and 0D0102 are joined.
        lorre.syncFoodInfoStart(food.copy(foodName = "Egg"))
        scale(f2, "0D020100", "0D020200")
        val frames = sent()
        val record = frames.subList(1, frames.size - 1).joinToString("")
        assertEquals(listOf("0D03017E02", "0D0102"), listOf(frames.first(), frames.last()))
        assertEquals(638 * 2, record.length)
        // The record is the Korre record plus 18 zero values (29 values in all), then image index
        // FF, then the name image.
        assertTrue(record.startsWith(foodRecord + "00000000".repeat(18) + "FF"))
        assertTrue(record.substring(138 * 2).any { it != '0' })
        assertEquals(listOf("foodOk", "foodFail", "foodOk", "foodFail", "foodOk"), take())
    }

    @Test
    fun deleteAndSaveFood() {
        connect(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre)
        // Food 3 is deleted with 0D03030300, and all foods with FF in place of the number; a 0300
        // reply ending in 00 or 01 gives deleted or failed.
        morre.deleteFood(3, l)
        scale(f2, "0D020300")
        morre.deleteAllFood(l)
        scale(f2, "0D020301")
        morre.currentFoodSave()
        val frames = listOf("0D03030300", "0D0303FF00", "0F0104")
        assertEquals(frames, sent())
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre)
        korre.deleteFood(3)
        korre.deleteAllFood()
        korre.currentFoodSave(l)
        // Korre and Lorre write the same three frames with no replies, and only Korre's
        // currentFoodSave reports a send.
        assertEquals(frames, sent())
        connect(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre)
        lorre.deleteFood(3)
        lorre.deleteAllFood()
        lorre.currentFoodSave()
        assertEquals(frames, sent())
        assertEquals(listOf("foodDeleted", "foodDeleteFail", "sent PP_SEND_SUCCESS"), take())
    }

    @Test
    fun foodHistory() {
        // The expected time text is whatever BleTimings.getTime makes of the record's first four
        // bytes.
        val record = "history apple 150.0 8840.0 PPUnitG ${BleTimings.getTime("00F15365")}"
        connect(korre, PPDeviceProtocolType.PPDeviceProtocolTypeKorre)
        korre.syncMemberFoodHistoryStart(user, l)
        // After 0100 the app sends the id block and 0D-style end 0E0102, and after 0200 it sends
        // 0E0103. The data frame gives one history event, and the scale's 0E0104 ends the sync.
        scale(f2, "0E020100", "0E020200", "0001$historyItem", "0E0104")
        assertEquals(listOf("0E03018000", ids, "0E0102", "0E0103", "0E0104"), sent())
        korre.syncMemberFoodHistoryStart(user, l)
        // A 0101 reply fails the sync, after the header (the first frame at the next check) was
        // already written.
        scale(f2, "0E020101")

        korre.syncUserFoodHistoryStart(user, l)
        // Each entry is prefixed with a 64-byte member id. The same entry sent twice produces one
        // history event, and a closing 0A01 ends the sync.
        scale(f2, "0E020700", "0E020800", "0001" + pad("m1", 128) + historyItem, "0001" + pad("m1", 128) + historyItem, "0E020A01")
        assertEquals(listOf("0E03018000", "0E03074000", pad("u1", 128), "0E0108", "0E0109", "0E020A00"), sent())
        korre.syncUserFoodHistoryStart(user, l)
        // A 0802 reply fails the user history sync.
        scale(f2, "0E020700", "0E020802")
        assertEquals(listOf(record, "historyEnd", "historyFail", record, "historyEnd", "historyFail"), take())

        connect(lorre, PPDeviceProtocolType.PPDeviceProtocolTypeLorre)
        lorre.syncMemberFoodHistoryStart(user, l)
        // Lorre runs the member history exchange with the same frames and events as Korre.
        scale(f2, "0E020100", "0E020200", "0001$historyItem", "0E0104")
        assertEquals(listOf("0E03018000", ids, "0E0102", "0E0103", "0E0104"), sent())
        assertEquals(listOf(record, "historyEnd"), take())
    }

    @Test
    fun morreCoffeeModeAndPourOver2() {
        connect(morre.morreDelegate, PPDeviceProtocolType.PPDeviceProtocolTypeMorre)
        mHelper.registerCoffeeScaleDataChangeListener(l)
        // Little-endian values after the three mode bytes: 25 → flow 2.5, 30 → timer 30, 150 →
        // ratio 15.0, 2000 → 200.0 g, 133 → 13.3 g, 0 removed, 1500 → cup 150.0.
        scale(f3, "1411" + "14" + "05" + "00" + "1900" + "1E00" + "9600" + "D007" + "8500" + "0000" + "DC05")
        val result = { ok: Boolean -> events += "mode2 $ok" }
        // The ratio is written times ten, little-endian: 15.0 → 9600. 120.0 is written as DE03
        // (990), so it is sent as 99.0.
        morre.changeMode2(15.0, result)
        // The last byte of the 57 reply gives the result: 00 is true and 01 is false.
        scale(f1, "570100")
        morre.changeMode2(120.0, result)
        scale(f1, "570101")
        assertEquals(listOf("57029600", "5702DE03"), sent())
        assertEquals(listOf("coffee POUR_OVER_1 POURING START STABLE 2.5 30 15.0 200.0 13.3 0.0 150.0", "mode2 true", "mode2 false"), take())
    }
}
