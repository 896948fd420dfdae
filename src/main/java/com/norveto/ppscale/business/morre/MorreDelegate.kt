/*
 * Drives one kind of Bluetooth food scale by subscribing to three characteristics, sending hex
 * command frames and passing incoming frames to the ProtocalMorreDeviceHelper singleton for
 * parsing. targetF1, targetF2 and targetF3 each store their UUIDs in base-class fields and
 * register a notify callback. The confirmed F2 subscription then either starts authentication
 * through AuthFrameHandler or requests the MTU directly. Command methods build hex strings and
 * send them on F1 (zeroing, unit, mode) or F2 (history, food list, food and nutrient sync).
 * foodInfo is shared state: the *Start methods set it, and syncFoodInfo or syncFoodNutrient read
 * it later, so the start call must come first.
 */
package com.norveto.ppscale.business.morre

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.PPScaleDefine
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.HexConverter
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.borre.CalculateVersionReadResponse
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPScaleSendState
import java.util.UUID

/**
 * The companion's instanceMorre gives one shared, lazily created instance.
 */
class MorreDelegate() : DeviceConnection() {

    /**
     * targetF3 replaces this with a new grams-based object each time it runs, and every F3
     * notification passes that same object to analyticalDataMorre.
     */
    var foodScaleGeneral: LFFoodScaleGeneral? = null

    /**
     * Kotlin runs the init block before the onAuthListenerMorre initializer below, so
     * initDeviceHelper must not touch that listener; it only sets the helper.
     */
    init {
        Logger.e("devx_ MorreDelegate")
        initDeviceHelper()
    }

    /**
     * AuthFrameHandler receives this listener in targetF2's onResponse. After a successful
     * authentication it makes the same MTU request as the no-auth path; a failure goes to the base
     * authFailed.
     */
    val onAuthListenerMorre: AuthListener = object : AuthListener {
        override fun startAuthToken() {
            sendDataToF2List(SendCommands.commands.authToken, null)
        }

        override fun onAuthResult(success: Boolean) {
            if (success) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                mBleClient?.requestMtu(currentDevice?.getDeviceMac(), BleTimings.normalMtuLen, mtuResponse)
            } else {
                authFailed()
            }
        }

        override fun onAuthKeyResult(success: Boolean) {

        }
    }

    /**
     * changeMode2 casts protocalTorreDeviceHelper back to ProtocalMorreDeviceHelper, and that cast
     * holds because this assignment stores exactly that type.
     */
    override fun initDeviceHelper() {
        Logger.e("devx_ initDeviceHelper")
        protocalTorreDeviceHelper = ProtocalMorreDeviceHelper.getInstance()
    }

    /**
     * 读取计算版本号的回调
     */
    internal fun onCalculateVersionRead(code: Int, value: ByteArray?) {
        // CalculateVersionReadResponse calls this with the result of the read that targetF1
        // issues; the code argument is ignored. The bytes become a hex string, ByteUtil decodes
        // that hex into text, and the text is stored only while a device is current.
        if (currentDevice != null) {
            val result = ByteUtil.byteToString(value)
            Logger.d("Morre 计算版本号 = $result")
            val strResult = ByteUtil.hexStringToString(result)
            Logger.d("Morre 计算版本号Str = $strResult")
            currentDevice?.setCalculateVersion(strResult)
        }
    }

    /**
     * Subscribes to F1 and then reads the same characteristic at once, so the version read
     * completes through onCalculateVersionRead. Notifications go to analyticalData as hex strings.
     */
    override fun targetF1(severUUID: UUID?, charUUID: UUID?, uuidType: Int) {
        if (currentDevice == null) {
            Logger.e("Morre targetF1 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Morre targetF1 mBleClient is null")
            return
        }
        // Each targetF* call overwrites the shared serverUUID, so the last one called wins.
        // characterUUID1 must be set before notify because the callback reads it when data
        // arrives.
        this.serverUUID = severUUID
        this.characterUUID1 = charUUID
        mBleClient?.notify(currentDevice?.getDeviceMac(), serverUUID, characterUUID1, object : BleNotifyResponse {
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                val result = ByteUtil.byteToString(value)
                Logger.d("Morre targetF1 onNotify1  mac = ${currentDevice?.getDeviceMac()} value = $result")
                ProtocalMorreDeviceHelper.getInstance().analyticalData(result!!, currentDevice, characterUUID1!!)
            }

            override fun onResponse(code: Int) {
                Logger.d("Morre targetF1 onResponse  code = $code")
            }

        })
        mBleClient?.read(currentDevice?.getDeviceMac(), serverUUID, characterUUID1, CalculateVersionReadResponse(this, 5))
    }

    /**
     * F2 carries authentication frames, DFU acknowledgements and ordinary data, and its
     * subscription response moves the connection on to authentication or MTU negotiation.
     */
    override fun targetF2(severUUID: UUID?, charUUID: UUID?, uuidType: Int) {
        if (currentDevice == null) {
            Logger.e("Morre targetF2 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Morre targetF2 mBleClient is null")
            return
        }
        this.serverUUID = severUUID
        this.characterUUID2 = charUUID
        mBleClient?.notify(currentDevice?.getDeviceMac(), serverUUID, characterUUID2, object : BleNotifyResponse {
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                // Stamped on every incoming F2 frame, before any branch runs.
                BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()
                // 首字节按无符号比较
                if ((value[0].toInt() and 0xFF) == 0xC1 || (value[0].toInt() and 0xFF) == 0xC3 || (value[0].toInt() and 0xFF) == 0xC5) {
                    // Authentication frames go on as raw bytes, not hex text.
                    AuthFrameHandler.getInstance().handleFrame(value)
                } else if (value[0].toInt() == 0x0B) {
                    // 0x0B is below 0x80, so the signed comparison works here without the mask
                    // used for the C1/C3/C5 bytes.
                    Logger.d("Morre targetF2 onNotify2  mac = ${currentDevice?.getDeviceMac()} DFU数据传输ACK[设备 ->APP]")
                    ProtocalMorreDeviceHelper.getInstance().analyticalDFUData(value, currentDevice, characterUUID2)
                } else {
                    // Any other first byte is treated as ordinary protocol data and parsed from
                    // its hex string.
                    val result = ByteUtil.byteToString(value)
                    ProtocalMorreDeviceHelper.getInstance().analyticalData(result!!, currentDevice, characterUUID2!!)
                }
            }

            override fun onResponse(code: Int) {
                Logger.d("Morre targetF2 onResponse code = $code")
                // Order matters: the listener is registered and AuthState reset before the key
                // command goes out, so the device's reply reaches a fresh session. Without auth,
                // the MTU is requested only after the F2 subscription is confirmed.
                if (currentDevice?.needAuth == true) {
                    // 注册鉴权器
                    AuthFrameHandler.getInstance().setAuthListener(onAuthListenerMorre)
                    Logger.d("开始鉴权")
                    AuthSessions.session.deviceMac = currentDevice?.getDeviceMac()
                    AuthState.reset()
                    sendDataToF2List(SendCommands.commands.authKey, null)
                } else {
                    Logger.d("Morre requestMtu 开始请求mtu")
                    mBleClient?.requestMtu(currentDevice?.getDeviceMac(), BleTimings.normalMtuLen, mtuResponse)
                }
            }

        })
    }

    /**
     * Unlike F1 and F2, this subscription goes through notifyOrIndicate with uuidType, and it
     * resets foodScaleGeneral before any frame can arrive.
     */
    override fun targetF3(severUUID: UUID?, charUUID: UUID?, uuidType: Int) {
        if (currentDevice == null) {
            Logger.e("Morre targetF3 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Morre targetF3 mBleClient is null")
            return
        }
        this.serverUUID = severUUID
        this.characterUUID3 = charUUID
        foodScaleGeneral = LFFoodScaleGeneral()
        foodScaleGeneral?.setUnit(PPUnitType.PPUnitG)
        notifyOrIndicate(currentDevice?.getDeviceMac(), serverUUID, characterUUID3, uuidType, object : BleNotifyResponse {
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                Logger.d("Morre targetF3 onNotify  mac = ${currentDevice?.getDeviceMac()} value = ${ByteUtil.byteToString(value)}")
                val result = ByteUtil.byteToString(value)
                ProtocalMorreDeviceHelper.getInstance().analyticalDataMorre(result!!, currentDevice!!, characterUUID3!!,foodScaleGeneral)
            }

            override fun onResponse(code: Int) {
                Logger.d("Morre targetF3 onResponse  code = $code")
            }

        })
    }


    /**
     * 同步时间（24小时制）
     * @param timeStamp Long 时间戳
     * @param timeZoneOffset Int 时区偏移量
     * @param callback PPBleSendResultCallBack 发送结果回调
     */
    fun syncTimeMorre(timeStamp: Long, timeZoneOffset: Int, callback: PPBleSendResultCallBack?) {
        Logger.d("Morre syncTimeMorre 同步时间")
        // Passes the arguments unchanged to the base class's 24-hour time sync.
        syncTime24Hour(timeStamp,timeZoneOffset,callback)
    }

    /**
     * 同步单位
     * @param sendResultCallBack PPBleSendResultCallBack
     */
    fun syncUnitMorre(unitType: PPUnitType, sendResultCallBack: PPBleSendResultCallBack) {
        Logger.d("Morre syncUnitMorre unitType:$unitType")
        // The unit code from UnitUtil becomes hex and is appended to the 050201 prefix; the frame
        // goes on F1, not F2.
        val value = String.format("050201%s", ByteUtil.decimal2Hex(UnitUtil.ppKorreUnitToInt(unitType)))
        sendDataToF1(value, sendResultCallBack)
    }

    /**
     * 开始归零
     */
    fun toZero() {
        Logger.d("Morre toZero 开始归零")
        // Zeroing is sent on F1 without a result callback.
        val data = "5000"
        sendDataToF1(data,null)
    }

    /*
    ------------------------- 历史数据 start ------------------------------
     */

    /**
     * 获取设备历史数据
     */
    fun syncMemberFoodHistory() {
        Logger.d("syncMemberFoodHistory 获取设备食物历史数据")
        // The history commands share the 0E01 prefix and differ only in their last byte: 03
        // requests, 04 confirms, 09 requests user history.
        val data =  "0E0103"
        sendDataToF2(data,null)
    }

    /**
     * 确认历史数据发送成功
     */
    fun syncMemberFoodHistoryEnd() {
        Logger.d("syncMemberFoodHistory 确认食物历史数据发送结束指令")
        val data =  "0E0104"
        sendDataToF2(data,null)
    }

    /**
     * 获取用户历史数据
     */
    fun syncUserFoodHistory() {
        Logger.d("syncUserFoodHistory 获取设备食物历史数据")
        val data =  "0E0109"
        sendDataToF2(data,null)
    }

    /**
     * 用户确认历史数据发送成功
     * @param isSuccess Boolean
     */
    fun syncUserFoodHistoryEnd(isSuccess:Boolean) {
        Logger.d("syncUserFoodHistory 确认食物历史数据发送结束指令")
        // The last byte reports the outcome to the device: 00 for success, 01 for failure.
        val data = if (isSuccess) "0E020A00" else  "0E020A01"
        sendDataToF2(data,null)
    }

    /*
    ------------------------- 历史数据 end ------------------------------
     */


    /**
     * 开始食物管理
     */
    fun startFoodManager() {
        Logger.d("Morre startFoodManager 开始食物管理")
        // The start and end frames differ only in the last byte, 00 versus 01, as with the food
        // list pair 0D020500/0D020501.
        val data = "0D020600"
        sendDataToF2(data,null)
    }

    /**
     * 结束食物管理
     */
    fun endFoodManager() {
        Logger.d("Morre endFoodManager 结束食物管理")
        val data = "0D020601"
        sendDataToF2(data,null)
    }

    /**
     * 开始获取食物列表
     */
    fun getFoodListStart() {
        Logger.d("Morre getFoodListStart")
        // sendTag and the helper's buffer are reset before the request is sent, so both are in
        // place when the list reply starts arriving.
        sendTag = 12
        protocalTorreDeviceHelper?.clearStringBuffer()
        val data =  "0D020500"
        sendDataToF2(data,null)
    }

    fun getFoodListEnd() {
        Logger.d("Morre getFoodListEnd")
        val data =  "0D020501"
        sendDataToF2(data,null)
    }

    /**
     * 开始新增食物信息
     */
    fun syncFoodInfoStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Morre syncUserInfo 开始同步食物信息")
        // foodInfo is stored even when the protocol type is not Morre, but the start frame is sent
        // only for Morre devices.
        this.foodInfo = foodInfo
        if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeMorre) {
            sendDataToF2("0D03014100")
        }
    }

    /**
     * 结束食物信息同步
     */
    fun setFoodInfoEnd() {
        val str = "0D0102"
        sendDataToF2(str,null)
    }

    /**
     * 同步食物信息
     */
    fun syncFoodInfo() {
        // A null foodInfo gives null data. The payload is split by the device MTU, or by 20 when
        // the MTU is unknown, and the 0D0102 end frame follows only after the chunks report
        // PP_SEND_SUCCESS.
        val data = foodInfo?.let { MorreHelper.getSyncFoodInfo(it) }
        val subdatas = ByteUtil.subAccordToMTU(data, currentDevice?.mtu ?: 20)
        sendDataToF2List(subdatas,object : PPBleSendResultCallBack{
            override fun onResult(code: PPScaleSendState?) {
                if (code == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Morre syncFoodInfo 食物信息发送结束")
                    setFoodInfoEnd()
                }
            }
        })
    }

    /**
     * 开始新增食物营养数据
     */
    fun syncFoodNutrientStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Morre syncFoodNutrient 开始同步食物信息")
        // Same flow as syncFoodInfoStart, but with the 0F prefix and no protocol-type check.
        this.foodInfo = foodInfo
        sendDataToF2("0F03014100")
    }

    /**
     * 结束食物营养数据同步
     */
    fun setFoodNutrientEnd() {
        val str = "0F0102"
        sendDataToF2(str,null)
    }

    /**
     * 同步食物营养数据
     */
    fun syncFoodNutrient() {
        // Built by the same MorreHelper.getSyncFoodInfo as syncFoodInfo; only the end frame
        // differs, 0F0102 sent after success.
        val data = foodInfo?.let { MorreHelper.getSyncFoodInfo(it) }
        val subdatas = ByteUtil.subAccordToMTU(data, currentDevice?.mtu ?: 20)
        sendDataToF2List(subdatas,object : PPBleSendResultCallBack{
            override fun onResult(code: PPScaleSendState?) {
                if (code == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Morre syncFoodNutrient 食物信息发送结束")
                    setFoodNutrientEnd()
                }
            }
        })
    }

    /**
     * 删除食物
     */
    fun deleteFood(index: Int) {
        Logger.d("Morre deleteFood 删除食物信息 $index")
        // The index goes into the third byte of 0D0303xx00; deleteAllFood puts FF in that slot.
        val indexHex = ByteUtil.decimal2Hex(index)
        val data = "0D0303$indexHex" + "00"
        sendDataToF2(data)
    }

    /**
     * 删除全部食物
     */
    fun deleteAllFood() {
        Logger.d("Morre deleteAllFood 删除全部食物信息")
        val data = "0D0303FF00"
        sendDataToF2(data)
    }

    /**
     * 保存当前食物
     */
    fun currentFoodSave() {
        Logger.d("Morre currentFoodSave 保存当前食物")
        val data = "0F0104"
        sendDataToF2(data,null)
    }

    /**
     * 改变模式2
     */
    fun changeMode2(brewRatio:Double,changeMode2Result: ((Boolean) -> Unit)?) {
        // The callback is stored on the helper before sending, so the device's reply can reach it.
        Logger.d("Morre changeMode2 切换到手冲模式2 brewRatio:$brewRatio")
        (protocalTorreDeviceHelper as ProtocalMorreDeviceHelper).changeMode2Result = changeMode2Result
        // The value is the ratio times ten, truncated and limited to 10 (0xA) through 990 (0x3DE).
        // For example, 15.57 gives 155, 120 gives 990 and 0.5 gives 10. It is then encoded
        // little-endian with width argument 4.
        val hexValue = HexConverter.toLittleEndianHex(
            if (brewRatio > 99) 0x3DE else if (brewRatio < 1) 0xA else (brewRatio * 10).toInt(),
            4,
            "hexToLittleEndianMode(...)"
        )
        val data = "5702$hexValue"
        sendDataToF1(data,null)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
         * shared instance.
         */
        private val sharedInstance: MorreDelegate by lazy { MorreDelegate() }

        val instanceMorre: MorreDelegate
            get() = sharedInstance
    }
}
