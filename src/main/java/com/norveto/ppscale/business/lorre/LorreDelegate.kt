/*
 * Drives a food scale over BLE by turning app requests into hex command frames and routing device
 * notifications back to ProtocalLorreDeviceHelper. Commands go out on the F2 characteristic,
 * except unit sync and zeroing, which use F1. Longer payloads (food info, nutrients, user IDs) use
 * three steps: a header with the byte length, then MTU-sized chunks, then an end frame sent only
 * after the chunks report success. The payload is stored with setUserDataHex between those steps,
 * so each Start call must run before its matching sync call. The targetF1/F2/F3 methods subscribe
 * to the three characteristics and run optional authentication before the MTU request.
 */
package com.norveto.ppscale.business.lorre

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel
import com.norveto.ppscale.vo.PPScaleSendState
import java.util.UUID

/**
 * lorre秤业务管理类
 *
 */
class LorreDelegate : DeviceConnection() {

    // 饮食秤通用数据
    var foodScaleGeneral: LFFoodScaleGeneral? = null

    /**
     * User models kept between calls; userFoodListUserModel is set by syncMemberFoodHistoryStart
     * and read later by syncMemberFoodHistoryToSendUserInfo.
     */
    var foodUserModel: PPKorreUserModel? = null
    var userFoodListUserModel: PPKorreUserModel? = null

    companion object {
        /**
         * Lazily built on first access, so every caller of instanceLorre shares one delegate and
         * its stored state.
         */
        private val sharedInstance: LorreDelegate by lazy { LorreDelegate() }

        val instanceLorre: LorreDelegate
            get() = sharedInstance
    }

    init {
        Logger.e("liyp_ LorreDelegate")
        // Runs during construction so the protocol helper is set before any command or
        // notification is handled.
        initDeviceHelper()
    }

    override fun initDeviceHelper() {
        Logger.e("liyp_ initDeviceHelper")
        setProtocalTorreDeviceHelper(ProtocalLorreDeviceHelper.getInstance())
    }

    /**
     * 保存当前的食物
     */
    fun currentFoodSave() {
        Logger.d("Lorre currentFoodSave 保存当前食物")
        // The null argument means no result callback for this frame.
        sendDataToF2("0F0104", null)
    }

    /**
     * 删除所有食物信息
     */
    fun deleteAllFood() {
        Logger.d("Lorre deleteAllFood 删除全部食物信息")
        sendDataToF2("0D0303FF00")
    }

    /**
     * 删除食物信息
     */
    fun deleteFood(foodId: Int) {
        Logger.d("Lorre deleteFood 删除食物信息 $foodId")
        // The food ID is converted with decimal2Hex and placed between the fixed prefix and the
        // trailing "00". deleteAllFood uses the same prefix with FF in that position.
        sendDataToF2("0D0303" + ByteUtil.decimal2Hex(foodId) + "00")
    }

    /**
     * 结束食物管理
     */
    fun endFoodManager(back: PPBleSendResultCallBack?) {
        Logger.d("Lorre endFoodManager 结束食物管理")
        sendDataToF2("0D020601", back)
    }

    fun getFoodListEnd() {
        Logger.d("Lorre getFoodListEnd")
        sendDataToF2("0D020501", null)
    }

    fun getFoodListStart() {
        Logger.d("Lorre getFoodListStart")
        // Tag 12 and an emptied string buffer must come before the request, so the list reply is
        // not appended to leftover data from an earlier exchange.
        setSendTag(12)
        getProtocalTorreDeviceHelper()?.let { it.clearStringBuffer() }
        sendDataToF2("0D020500", null)
    }

    fun setFoodInfoEnd() {
        // End frame for the food-info transfer, sent by syncFoodInfo once all chunks succeed.
        sendDataToF2("0D0102", null)
    }

    fun setFoodNutrientEnd() {
        // End frame for the nutrient transfer, sent by syncFoodNutrient once all chunks succeed.
        sendDataToF2("0F0102", null)
    }

    /**
     * 开始食物管理
     */
    fun startFoodManager(back: PPBleSendResultCallBack?) {
        Logger.d("Lorre startFoodManager 开始食物管理")
        sendDataToF2("0D020600", back)
    }

    /**
     * 同步食物信息
     */
    fun syncFoodInfo() {
        // Sends the payload stored by syncFoodInfoStart; if that has not run, or stored nothing,
        // only an error is logged.
        val userDataHex = getUserDataHex()
        if (userDataHex?.isNotEmpty() == true) {
            // Chunk size follows the negotiated MTU and falls back to 20 when no device is
            // current.
            val sync_UserDatas =
                ByteUtil.subAccordToMTU(getUserDataHex(), getCurrentDevice()?.mtu ?: 20)
            sendDataToF2List(sync_UserDatas, object : PPBleSendResultCallBack {
                override fun onResult(state: PPScaleSendState?) {
                    // Only a reported success triggers the end frame; any other state leaves the
                    // transfer without it.
                    if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                        Logger.d("Lorre syncFoodInfo 食物信息发送结束")
                        setFoodInfoEnd()
                    }
                }
            })
        } else {
            Logger.e("Lorre syncFoodInfo 食物信息数据为空")
        }
    }

    /**
     * 同步食物信息指令
     */
    fun syncFoodInfoStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Lorre syncUserInfo 开始同步食物信息")

        // Stores the food info, then builds its hex payload and keeps it in the shared user-data
        // field for the chunked send that follows.
        setFoodInfo(foodInfo)

        val synFoodInfo = LorreHelper.getSyncFoodInfo(foodInfo, getCurrentDevice())
        setUserDataHex(synFoodInfo)
        getUserDataHex()?.let {
            // The length field counts bytes, so the hex length is halved; for example a
            // 40-character payload gives 20. That value is hex-encoded, left-padded to four digits
            // and reordered by hexToLittleEndianMode.
            val hexLength = ByteUtil.hexToLittleEndianMode(
                ByteUtil.autoLeftPadZero(
                    ByteUtil.decimal2Hex(it.length / 2), 4
                )
            )
            sendDataToF2("0D0301$hexLength")
        }
    }

    /**
     * 同步食物营养元素
     */
    fun syncFoodNutrient() {
        // Same chunk, send and end-frame sequence as syncFoodInfo, but the end frame is
        // setFoodNutrientEnd.
        val userDataHex = getUserDataHex()
        if (userDataHex?.isNotEmpty() == true) {
            val sync_UserDatas =
                ByteUtil.subAccordToMTU(getUserDataHex(), getCurrentDevice()?.mtu ?: 20)
            sendDataToF2List(sync_UserDatas, object : PPBleSendResultCallBack {
                override fun onResult(state: PPScaleSendState?) {
                    if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                        Logger.d("Lorre syncFoodNutrient 食物信息发送结束")
                        setFoodNutrientEnd()
                    }
                }
            })
        } else {
            Logger.e("Lorre syncFoodNutrient 食物营养元素为空")
        }
    }

    /**
     * 同步食物信息指令
     */
    fun syncFoodNutrientStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Lorre syncFoodNutrient 开始同步食物信息")
        setFoodInfo(foodInfo)

        // Builds the payload with the same getSyncFoodInfo call as syncFoodInfoStart; only the 0F
        // header prefix differs from the 0D one.
        val synFoodInfo = LorreHelper.getSyncFoodInfo(foodInfo, getCurrentDevice())
        setUserDataHex(synFoodInfo)
        getUserDataHex()?.let {
            val hexLength = ByteUtil.hexToLittleEndianMode(
                ByteUtil.autoLeftPadZero(
                    ByteUtil.decimal2Hex(it.length / 2), 4
                )
            )
            sendDataToF2("0F0301$hexLength")
        }
    }

    fun syncMemberFoodHistory() {
        Logger.d("syncMemberFoodHistory 获取设备食物历史数据")
        // Request and confirm frames for member food history; the history data arrives through the
        // F2 notifications.
        sendDataToF2("0E0103", null)
    }

    fun syncMemberFoodHistoryEnd() {
        Logger.d("syncMemberFoodHistory 确认食物历史数据发送结束指令")
        sendDataToF2("0E0104", null)
    }

    fun syncMemberFoodHistoryStart(
        userFoodListUserModel: PPKorreUserModel?,
        foodHistoryDataInterface: PPFoodHistoryDataInterface
    ) {
        Logger.d("syncMemberFoodHistory 开始确认同步历史数据")
        // Saved so the later user-ID step can read userID and memberID without being passed them
        // again.
        this.userFoodListUserModel = userFoodListUserModel
        sendDataToF2(
            "0E03018000",
            LorreDelegateSyncMemberFoodHistoryStartClosure(foodHistoryDataInterface)
        )
    }

    fun syncMemberFoodHistoryToSendUserInfo() {
        // Tag 13 and the cleared buffer and history list make the incoming history start empty,
        // instead of merging with an earlier sync.
        setSendTag(13) // 用户食物历史数据
        getProtocalTorreDeviceHelper()?.clearStringBuffer()
        ProtocalLorreDeviceHelper.getInstance().clearFoodHistoryList()

        Logger.d(String.format("syncMemberFoodHistory 开始下发用户信息 uid:%s", this.userFoodListUserModel?.userID))
        // If no user model was stored, null userID and memberID are passed to getUseridHex.
        val userDataHex =
            LorreHelper.getUseridHex(this.userFoodListUserModel?.userID, this.userFoodListUserModel?.memberID)
        val sync_UserDatas =
            ByteUtil.subAccordToMTU(userDataHex, getCurrentDevice()?.mtu ?: 20)
        sendDataToF2List(sync_UserDatas, object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState?) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("syncMemberFoodHistory 用户食物历史数据用户ID数据下发完成[App->设备]")
                    // The end frame goes out only after every ID chunk reports success.
                    syncMemberFoodHistoryToUserInfoEnd()
                }
            }
        })
    }

    fun syncMemberFoodHistoryToUserInfoEnd() {
        Logger.d("syncMemberFoodHistory 用户食物历史数据用户ID数据下发结束指令")
        sendDataToF2("0E0102", null)
    }

    /**
     * 同步时间
     * @param time 时间戳
     * @param timeZoneDstOffset 时区差距偏移
     * @param back 回调
     */
    fun syncTimeLorre(time: Long, timeZoneDstOffset: Int, back: PPBleSendResultCallBack?) {
        Logger.d("Lorre syncTimeLorre 同步时间")
        // Delegates to the inherited 24-hour time sync with the given timestamp and offset.
        syncTime24Hour(time, timeZoneDstOffset, back)
    }

    /**
     * 同步单位
     */
    fun syncUnitLorre(unitType: PPUnitType, sendResultCallBack: PPBleSendResultCallBack) {
        Logger.d(String.format("Lorre syncUnitLorre unitType:%s", unitType))
        // The unit is mapped by ppKorreUnitToInt, hex-encoded and appended to the fixed prefix,
        // then sent on F1, not F2.
        sendDataToF1(
            String.format(
                "050201%s", ByteUtil.decimal2Hex(
                    UnitUtil.ppKorreUnitToInt(
                        unitType
                    )
                )
            ), sendResultCallBack
        )
    }

    fun syncUserFoodHistory() {
        Logger.d("syncUserFoodHistory 获取设备食物历史数据")
        sendDataToF2("0E0109", null)
    }

    fun syncUserFoodHistoryEnd(hasHistory: Boolean) {
        Logger.d("syncUserFoodHistory 确认食物历史数据发送结束指令")
        // The final byte reports whether history was found: 00 when hasHistory is true, 01 when it
        // is false.
        if (hasHistory) {
            sendDataToF2("0E020A00", null)
        } else {
            sendDataToF2("0E020A01", null)
        }
    }

    /**
     * lorre鉴权结果监听
     */
    val onAuthListenerLorre: AuthListener = object : AuthListener {
        // The MTU request happens here only after authentication succeeds; without auth, targetF2
        // requests it directly.
        override fun onAuthResult(result: Boolean) {
            if (result) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                mBleClient?.requestMtu(
                    getCurrentDevice()?.deviceMac, BleTimings.normalMtuLen, mtuResponse
                )
            } else {
                authFailed()
            }
        }

        override fun onAuthKeyResult(result: Boolean) {
        }

        override fun startAuthToken() {
            // Sent when the auth handler asks for the token stage, after the key frames sent in
            // targetF2.
            sendDataToF2List(SendCommands.commands.authToken, null)
        }
    }

    /**
     * Subscribes to the first characteristic and reads it once. Notifications go to analyticalData
     * as hex strings.
     */
    override fun targetF1(serviceUUID: UUID?, characters: UUID?, property: Int) {
        if (getCurrentDevice() == null) {
            Logger.e("Borre targetF1 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Lorre targetF1 mBleClient is null")
            return
        }
        // The server UUID is shared by all three target methods, so whichever one ran last sets
        // the value getServerUUID returns.
        setServerUUID(serviceUUID)
        setCharacterUUID1(characters)

        mBleClient?.let {
            it.notify(
                getCurrentDevice()?.deviceMac, getServerUUID(), getCharacterUUID1(),
                object : BleNotifyResponse {

                    override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                        val data = ByteUtil.byteToString(value)
                        Logger.d("Lorre targetF1 onNotify1  mac = ${getCurrentDevice()?.deviceMac} value = $data")
                        ProtocalLorreDeviceHelper.getInstance()
                            .analyticalData(data, getCurrentDevice(), getCharacterUUID1()!!)
                    }

                    override fun onResponse(code: Int) {
                        Logger.d("Lorre targetF1 onResponse  code = $code")
                    }
                })
        }

        mBleClient?.let {
            // The read reply is hex text decoded into a string and stored as the device's
            // calculateVersion; it is skipped if the device has been cleared by then.
            it.read(getCurrentDevice()?.deviceMac, getServerUUID(), getCharacterUUID1()) { _, data ->
                getCurrentDevice()?.let {
                    val resultString = ByteUtil.byteToString(data)
                    Logger.d("Lorre 计算版本号 = $resultString")
                    val hexString = ByteUtil.hexStringToString(resultString)
                    Logger.d("Lorre 计算版本号Str = $hexString")

                    it.calculateVersion = hexString
                }
            }
        }
    }

    override fun targetF2(serviceUUID: UUID?, characters: UUID?, property: Int) {
        if (getCurrentDevice() == null) {
            Logger.e("Lorre targetF2 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Lorre targetF2 mBleClient is null")
            return
        }
        setServerUUID(serviceUUID)
        setCharacterUUID2(characters)

        mBleClient?.let {
            it.notify(
                getCurrentDevice()?.deviceMac, getServerUUID(), getCharacterUUID2(),
                object : BleNotifyResponse {

                    override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                        // Every incoming frame refreshes the shared last-activity time.
                        BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()

                        // 帧头按无符号字节比较
                        val headerCode = value[0].toInt() and 0xFF
                        // Kotlin bytes are signed, so without the 0xFF mask a header of 0xC1 would
                        // read as -63 and never match. Frames with headers C1, C3 or C5 go to the
                        // auth handler, 0x0B goes to the DFU parser, and anything else goes to the
                        // general parser.
                        if (headerCode == 0xC1 || headerCode == 0xC3 || headerCode == 0xC5) {
                            AuthFrameHandler.getInstance().handleFrame(value)
                        } else if (headerCode == 0x0B) {
                            Logger.d(
                                "Lorre targetF2 onNotify2  mac = ${getCurrentDevice()?.deviceMac} DFU数据传输ACK[设备 ->APP]"
                            )
                            ProtocalLorreDeviceHelper.getInstance().analyticalDFUData(
                                value, getCurrentDevice(), getCharacterUUID2()
                            )
                        } else {
                            val data = ByteUtil.byteToString(value)
                            ProtocalLorreDeviceHelper.getInstance()
                                .analyticalData(data, getCurrentDevice(), getCharacterUUID2()!!)
                        }
                    }

                    // Runs once the F2 subscription responds. Devices that need auth start the key
                    // exchange and return early, leaving the MTU request to onAuthListenerLorre.
                    override fun onResponse(code: Int) {
                        Logger.d("Lorre targetF2 onResponse code = $code")
                        //连接是否需要鉴权
                        if (getCurrentDevice() != null && getCurrentDevice()!!.needAuth) {
                            // The listener, session MAC and reset state must all be set before
                            // authKey is sent, so the reply frames are matched to this device and
                            // to a fresh state.
                            AuthFrameHandler.getInstance().setAuthListener(onAuthListenerLorre)
                            Logger.d("开始鉴权")

                            AuthSessions.session.apply {
                                deviceMac = getCurrentDevice()?.deviceMac
                            }
                            AuthState.reset()
                            sendDataToF2List(SendCommands.commands.authKey, null)
                            return
                        }
                        Logger.d("Lorre requestMtu 开始请求mtu")
                        mBleClient?.requestMtu(
                            getCurrentDevice()?.deviceMac, BleTimings.normalMtuLen, mtuResponse
                        )


                    }
                })
        }
    }

    override fun targetF3(serviceUUID: UUID?, characters: UUID?, property: Int) {
        if (getCurrentDevice() == null) {
            Logger.e("Lorre targetF3 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Lorre targetF3 mBleClient is null")
            return
        }
        setServerUUID(serviceUUID)
        setCharacterUUID3(characters)

        // Each subscription creates a new general-data object starting in grams, which
        // analyticalDataLorre receives with every notification.
        foodScaleGeneral = LFFoodScaleGeneral()
        foodScaleGeneral?.let { it.unit = PPUnitType.PPUnitG }

        // Uses the characteristic's property to choose between notify and indicate.
        notifyOrIndicate(getCurrentDevice()?.deviceMac,getServerUUID(),getCharacterUUID3(),property,object :
            BleNotifyResponse {
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                Logger.d(
                    "Lorre targetF3 onNotify  mac = ${getCurrentDevice()?.deviceMac} value = ${
                        ByteUtil.byteToString(
                            value
                        )
                    }"
                )

                val data = ByteUtil.byteToString(value)
                ProtocalLorreDeviceHelper.getInstance().analyticalDataLorre(
                    data, getCurrentDevice()!!, getCharacterUUID3()!!, foodScaleGeneral
                )
            }

            override fun onResponse(code: Int) {
                Logger.d("Lorre targetF3 onResponse  code = $code")
            }

        })
    }

    fun toZero() {
        Logger.d("Lorre toZero 开始归零")
        // Zeroing is a fixed two-byte command sent on F1 with no result callback.
        sendDataToF1("5000", null)
    }
}
