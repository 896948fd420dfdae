/*
 * Drives one scale connection over three BLE characteristics and sends its user and food commands
 * as hex strings. targetF1, targetF2 and targetF3 each store the service and characteristic UUID
 * they are given. Each then subscribes and passes incoming bytes to ProtocalKorreDeviceHelper.
 * targetF2 also routes authentication and DFU frames, and once its subscription answers it starts
 * authentication or an MTU request. Most features run as Start, body and End steps: Start stores a
 * model in a field and sends an opening command; the body method reads that field, splits its
 * payload by the device MTU, sends it through sendDataToF2List, and calls End after a successful
 * send. These fields and sendTag live on one shared instance, so a sequence must finish before
 * another of the same kind begins.
 */
package com.norveto.ppscale.business.korre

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
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.business.borre.CalculateVersionReadResponse
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel
import com.norveto.ppscale.vo.PPScaleSendState
import java.util.UUID

class KorreDelegate : DeviceConnection() {

    /**
     * Model stored by the food-user Start methods (sync, delete, delete-all and current user) and
     * read later by their body methods. Each Start call replaces it.
     */
    var foodUserModel: PPKorreUserModel? = null

    /**
     * Model used by both food-history sequences. syncUserFoodHistoryToSendUserInfo reads only its
     * userID, while syncMemberFoodHistoryToSendUserInfo also reads its memberID.
     */
    var userFoodListUserModel: PPKorreUserModel? = null

    /**
     * Replaced with a fresh grams-based object on every targetF3 call and handed to
     * analyticalDataKorre with each notification. Whatever that parser keeps in it therefore lasts
     * only until the next subscription.
     */
    var foodScaleGeneral: LFFoodScaleGeneral? = null

    // region Delegate实现
    companion object {

        /**
         * Created on first access. Kotlin's default lazy is synchronized, so concurrent first
         * calls still build a single instance.
         */
        private val sharedInstance by lazy { KorreDelegate() }

        /**
         * Every read returns that same lazily built instance.
         */
        val instanceKorre get() = sharedInstance

        // 读取计算版本号的回调
        @JvmStatic
        fun readCalculateVersion(delegate: KorreDelegate, code: Int, value: ByteArray) {
            // Returns without changing anything when no device is set. The code argument is never
            // used.
            delegate.currentDevice ?: return
            // 将计算版本号转换为字符串
            val calculateVersion = ByteUtil.byteToString(value)
            Logger.d("Korre 计算版本号 = $calculateVersion")
            // The bytes go through two steps: first they are rendered as hex, then that hex is
            // turned into a string. The device record keeps the string.
            val calculateVersionStr = ByteUtil.hexStringToString(calculateVersion)
            Logger.d("Korre 计算版本号Str = $calculateVersionStr")
            delegate.currentDevice?.calculateVersion = calculateVersionStr
        }
    }

    /**
     * Runs on each construction, so the helper field is set before any target or request method
     * can use it.
     */
    init {
        Logger.e("liyp_ KorreDelegate")
        initDeviceHelper()
    }

    override fun initDeviceHelper() {
        Logger.e("liyp_ initDeviceHelper")
        // The list and history request methods use this field to clear the helper's string buffer.
        protocalTorreDeviceHelper = ProtocalKorreDeviceHelper.getInstance()
    }

    /**
     * Subscribes to the first characteristic, then reads the calculation version from it. The read
     * is issued right after notify, without waiting for onResponse. Both guards return before the
     * shared UUID fields change, so a rejected call leaves the earlier values in place.
     */
    override fun targetF1(serviceUUID: UUID?, characterUUID: UUID?, property: Int) {
        if (currentDevice == null) {
            Logger.e("Borre targetF1 currentDevice is null")
            return
        }

        if (mBleClient == null) {
            Logger.e("Korre targetF1 mBleClient is null")
            return
        }
        // The callback reads these fields, not the parameters, when a notification arrives. A
        // later call therefore changes the UUID that an existing subscription parses with.
        // serverUUID is shared by all three target methods, and the last call wins.
        this.serverUUID = serviceUUID
        this.characterUUID1 = characterUUID
        mBleClient?.notify(
            currentDevice?.deviceMac,
            serverUUID,
            characterUUID1,
            object : BleNotifyResponse {
                override fun onNotify(
                    service: UUID,
                    character: UUID,
                    value: ByteArray,
                ) {
                    val strData = ByteUtil.byteToString(value)
                    Logger.d("Korre targetF1 onNotify1  mac = ${currentDevice?.deviceMac} value = $strData")
                    // strData and characterUUID1 are forced non-null here, so a null hex
                    // conversion or a cleared field throws inside the callback.
                    ProtocalKorreDeviceHelper.getInstance()
                        .analyticalData(
                            strData!!,
                            currentDevice,
                            characterUUID1!!
                        )
                }

                override fun onResponse(code: Int) {
                    Logger.d("Korre targetF1 onResponse  code = $code")
                }
            })

        // 读取计算版本号
        mBleClient?.read(
            currentDevice?.deviceMac,
            serverUUID,
            characterUUID1,
            CalculateVersionReadResponse(this, 3)
        )
    }

    /**
     * Subscribes to the second characteristic, which carries both the command replies and the
     * authentication and DFU frames. Its onResponse starts the next connection step.
     */
    override fun targetF2(serviceUUID: UUID?, characterUUID: UUID?, property: Int) {
        if (currentDevice == null) {
            Logger.e("Korre targetF2 currentDevice is null")
            return
        }

        if (mBleClient == null) {
            Logger.e("Korre targetF2 mBleClient is null")
            return
        }
        this.serverUUID = serviceUUID
        this.characterUUID2 = characterUUID
        mBleClient?.notify(
            currentDevice?.deviceMac,
            serverUUID,
            characterUUID2,
            object : BleNotifyResponse {
                override fun onNotify(
                    service: UUID,
                    character: UUID,
                    value: ByteArray,
                ) {
                    // Stamped for every notification before dispatch, auth and DFU frames
                    // included.
                    BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()
                    // Masking with 0xFF turns the signed byte into the range 0..255. A first byte
                    // of 0xC1 therefore compares as 193 rather than -63.
                    val byte0 = value[0].toInt() and 0xFF
                    // Frames starting with 193, 195 or 197 go only to AuthFrameHandler, and frames
                    // starting with 11 go only to the DFU parser. Neither kind reaches
                    // analyticalData. value must hold at least one byte, since value[0] is read
                    // without a size check.
                    if (byte0 == 193 || byte0 == 195 || byte0 == 197) {
                        AuthFrameHandler.getInstance().handleFrame(value)
                        return
                    } else if (byte0 == 11) {
                        Logger.d("Korre targetF2 onNotify2  mac = ${currentDevice?.deviceMac} DFU数据传输ACK[设备 ->APP]")
                        ProtocalKorreDeviceHelper.getInstance()
                            .analyticalDFUData(value, currentDevice, characterUUID2)
                        return
                    }

                    // All other frames are parsed as hex text, together with the characteristic
                    // UUID held in the field.
                    val strData = ByteUtil.byteToString(value)
                    ProtocalKorreDeviceHelper.getInstance().analyticalData(
                        strData!!, currentDevice, characterUUID2!!
                    )
                }

                // Runs when the subscription request answers. code is only logged, so the branch
                // below runs whatever the code is.
                override fun onResponse(code: Int) {
                    Logger.d("Korre targetF2 onResponse code = $code")
                    // 设备需要鉴权，鉴权成功后，获取设备Mtu
                    if (currentDevice?.needAuth == true) {
                        // The listener, session MAC and a reset AuthState are all set before the
                        // key command goes out. The replies routed through AuthFrameHandler then
                        // meet that fresh setup.
                        AuthFrameHandler.getInstance().setAuthListener(onAuthListenerKorre)
                        Logger.d("开始鉴权")
                        AuthSessions.session.deviceMac = currentDevice?.deviceMac
                        AuthState.reset()
                        sendDataToF2List(SendCommands.commands.authKey, null)
                    } else {
                        // 设备不需要鉴权，则直接获取Mtu
                        Logger.d("Korre requestMtu 开始请求mtu")

                        // Without authentication, the MTU is requested at once with
                        // BleTimings.normalMtuLen, and the result goes to mtuResponse.
                        mBleClient?.requestMtu(
                            currentDevice?.deviceMac,
                            BleTimings.normalMtuLen,
                            mtuResponse
                        )
                    }
                }
            })
    }

    override fun targetF3(serviceUUID: UUID?, characterUUID: UUID?, property: Int) {
        if (currentDevice == null) {
            Logger.e("Korre targetF3 currentDevice is null")
            return
        }

        if (mBleClient == null) {
            Logger.e("Korre targetF3 mBleClient is null")
            return
        }
        this.serverUUID = serviceUUID
        this.characterUUID3 = characterUUID
        foodScaleGeneral = LFFoodScaleGeneral()
        foodScaleGeneral?.unit = PPUnitType.PPUnitG
        // Unlike targetF1 and targetF2, this subscription goes through notifyOrIndicate and passes
        // on the characteristic's property.
        notifyOrIndicate(
            currentDevice?.deviceMac,
            serverUUID,
            characterUUID3,
            property, object : BleNotifyResponse {
                override fun onNotify(
                    service: UUID,
                    character: UUID,
                    value: ByteArray,
                ) {
                    Logger.d("Korre targetF3 onNotify  mac = ${currentDevice?.deviceMac} value = ${ByteUtil.byteToString(value)}")
                    // currentDevice and characterUUID3 are forced non-null here, while the other
                    // two callbacks pass currentDevice as it is.
                    ProtocalKorreDeviceHelper.getInstance().analyticalDataKorre(ByteUtil.byteToString(value)!!, currentDevice!!, characterUUID3!!, foodScaleGeneral)
                }

                override fun onResponse(code: Int) {
                    Logger.d("Korre targetF3 onResponse  code = $code")
                }
            })
    }
    // endregion

    // region 鉴权监听
    val onAuthListenerKorre: AuthListener = object : AuthListener {
        // Success leads to the same MTU request as the no-auth path in targetF2. Any failure goes
        // to authFailed().
        override fun onAuthResult(success: Boolean) {
            if (success) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                mBleClient?.requestMtu(
                    currentDevice?.deviceMac,
                    BleTimings.normalMtuLen,
                    mtuResponse
                )
                return
            }
            authFailed()
        }

        override fun onAuthKeyResult(success: Boolean) {}

        override fun startAuthToken() {
            // Sends the token command through the same F2 list path that targetF2 uses for the key
            // command.
            sendDataToF2List(SendCommands.commands.authToken, null)
        }
    }
    // endregion

    // region Korre的方法
    // region 同步时间
    /**
     * 同步时间
     *
     * @param time         时间戳
     * @param timeMode     时间模式
     * @param callBack
     */
    fun syncTimeKorre(time: Long, timeMode: Int, callBack: PPBleSendResultCallBack?) {
        Logger.d("Korre syncTimeKorre 同步时间")
        // Passes both arguments straight to syncTime24Hour, which encodes and sends them.
        syncTime24Hour(time, timeMode, callBack)
    }
    // endregion

    // region 同步单位
    /**
     * 同步单位
     */
    fun syncUnitKorre(unitType: PPUnitType, sendResultCallBack: PPBleSendResultCallBack) {
        Logger.d("Korre syncUnitKorre unitType:$unitType")
        // The device unit code is appended to a fixed prefix and sent on the first characteristic.
        // For example, if ppKorreUnitToInt gave 1 and decimal2Hex rendered it as "01", the frame
        // would be "05020101".
        sendDataToF1(String.format("050201%s", ByteUtil.decimal2Hex(UnitUtil.ppKorreUnitToInt(unitType))), sendResultCallBack)
    }
    // endregion

    // region 空秤校零
    fun toZero() {
        Logger.d("Korre toZero 开始归零")
        // Goes to the first characteristic with no callback, so the caller gets no send result.
        sendDataToF1("5000", null)
    }
    // endregion


    // region 同步用户信息
    /**
     * 同步用户信息
     */
    fun syncFoodUserInfoStart(userModel: PPKorreUserModel) {
        Logger.d("Korre syncFoodUserInfo 开始同步食物用户信息")
        this.foodUserModel = userModel
        // Only the opening command is sent here. The model stays in foodUserModel until
        // syncFoodUserInfo reads it.
        sendDataToF2("1003018900")
    }

    fun syncFoodUserInfo() {
        val userInfoHex = KorreHelper.getSyncFoodUserInfoHex(foodUserModel)
        // The hex payload is cut by the device MTU, falling back to 20 when currentDevice?.mtu is
        // null. The End command follows only on PP_SEND_SUCCESS; any other state stops the
        // sequence and sends nothing more.
        sendDataToF2List(ByteUtil.subAccordToMTU(userInfoHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Korre syncFoodUserInfo 用户信息发送结束")
                    syncFoodUserInfoEnd()
                }
            }
        })
    }

    fun syncFoodUserInfoEnd() {
        Logger.d("Korre syncFoodUserInfoEnd")
        sendDataToF2("100102", null)
    }
    // endregion

    // region 删除所有用户信息
    /**
     * 删除所有用户信息
     */
    fun deleteAllFoodUserInfo(userModel: PPKorreUserModel) {
        Logger.d("deleteUserInfo userModel${userModel.userID}删除所有用户开始")
        // The caller's own model object is stored and its memberID blanked, so the caller sees an
        // empty memberID after this call.
        foodUserModel = userModel
        foodUserModel?.memberID = ""
        // The doubled length is written in hex, left-padded to four digits and passed to
        // hexToLittleEndianMode. With a length of 32, the steps give 64, then "40", then "0040"
        // before that conversion.
        val userInfoHex =
            ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(BleTimings.userIdMormalLen * 2), 4))
        // This is the same opening command that deleteFoodUserInfoStart sends. The only difference
        // is the emptied memberID, which deleteFoodUserInfo later encodes.
        sendDataToF2("100303$userInfoHex")
    }
    // endregion

    // region 删除用户信息
    /**
     * 删除食物用户信息 开始
     */
    fun deleteFoodUserInfoStart(userModel: PPKorreUserModel) {
        Logger.d("Korre deleteFoodUserInfo 删除食物用户信息 userID = ${userModel.userID} memberID = ${userModel.memberID}")
        this.foodUserModel = userModel
        val userInfoHex =
            ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(BleTimings.userIdMormalLen * 2), 4))
        sendDataToF2("100303$userInfoHex")

    }

    fun deleteFoodUserInfo() {
        // Reads foodUserModel as last stored by any Start method. If none has run, null IDs are
        // passed to the helper.
        val userIdHex = KorreHelper.getDeleteSendUseridHex(foodUserModel?.userID, foodUserModel?.memberID)
        Logger.v("syncUserInfo userIdHex = $userIdHex")
        sendDataToF2List(ByteUtil.subAccordToMTU(userIdHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Korre deleteFoodUserInfo 删除用户信息发送结束")
                    deleteFoodUserInfoEnd()
                }
            }

        })
    }

    /**
     * 删除食物用户信息 结束
     */
    fun deleteFoodUserInfoEnd() {
        Logger.d("Korre deleteFoodUserInfoEnd")
        sendDataToF2("100104", null)
    }
    // endregion

    // region 获取食物用户列表
    /**
     * 获取食物用户列表 开始
     */
    fun getFoodUserListStart() {
        Logger.d("Korre getFoodUserListStart")
        // sendTag is set and the helper buffer cleared before the request leaves. The user list,
        // food list, user history and member history use the tags 15, 12, 14 and 13.
        sendTag = 15
        protocalTorreDeviceHelper?.clearStringBuffer()
        sendDataToF2("10020500", null)
    }

    /**
     * 获取食物用户列表 结束
     */
    fun getFoodUserListEnd() {
        Logger.d("Korre getFoodUserListEnd")
        // Differs from the start command only in its final byte: 01 instead of 00.
        sendDataToF2("10020501", null)
    }
    // endregion

    // region 保存当前食物
    /**
     * 保存当前食物
     */
    fun currentFoodSave(back: PPBleSendResultCallBack? = null) {
        Logger.d("Korre currentFoodSave 保存当前食物")
        // back defaults to null, so calls without it get no send result.
        sendDataToF2("0F0104", back)
    }
    // endregion

    // region 食物管理
    /**
     * 获取食物列表 开始
     */
    fun getFoodListStart() {
        Logger.d("Korre getFoodListStart")
        sendTag = 12
        protocalTorreDeviceHelper?.clearStringBuffer()
        sendDataToF2("0D020500", null)
    }

    /**
     * 获取食物列表 结束
     */
    fun getFoodListEnd() {
        Logger.d("Korre getFoodListEnd")
        sendDataToF2("0D020501", null)
    }


    /**
     * 开始食物管理
     */
    fun startFoodManager(back: PPBleSendResultCallBack?) {
        Logger.d("Korre startFoodManager 开始食物管理")
        // Start and end of food management differ only in their final byte, 00 and 01.
        sendDataToF2("0D020600", back)
    }

    /**
     * 结束食物管理
     */
    fun endFoodManager(back: PPBleSendResultCallBack?) {
        Logger.d("Korre endFoodManager 结束食物管理")
        sendDataToF2("0D020601", back)
    }

    /**
     * 同步食物信息
     */
    fun syncFoodInfoStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Korre syncUserInfo 开始同步食物信息")
        this.foodInfo = foodInfo
        // For any other protocol type, foodInfo is only stored and nothing is sent.
        if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeKorre) {
            sendDataToF2("0D03014100")
        }
    }

    fun syncFoodInfo() {
        // If foodInfo is null, the let yields null, and that null is what subAccordToMTU receives.
        val userInfoHex = foodInfo?.let { KorreHelper.getSyncFoodInfo(it) }
        sendDataToF2List(ByteUtil.subAccordToMTU(userInfoHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Korre syncFoodInfo 食物信息发送结束")
                    setFoodInfoEnd()
                }
            }
        })
    }

    /**
     * 设置食物信息结束
     */
    fun setFoodInfoEnd() {
        sendDataToF2("0D0102", null)
    }
    // endregion

    // region 食物营养
    /**
     * 同步食物营养信息
     */
    fun syncFoodNutrientStart(foodInfo: PPKorreFoodInfo) {
        Logger.d("Korre syncFoodNutrient 开始同步食物信息")
        this.foodInfo = foodInfo
        if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeKorre) {
            sendDataToF2("0F03014100")
        }
    }

    fun syncFoodNutrient() {
        // Builds the same payload as syncFoodInfo through getSyncFoodInfo; only the closing
        // command differs.
        val userInfoHex = foodInfo?.let { KorreHelper.getSyncFoodInfo(it) }
        sendDataToF2List(ByteUtil.subAccordToMTU(userInfoHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Korre syncFoodNutrient 食物信息发送结束")
                    setFoodNutrientEnd()
                }
            }
        })
    }

    /**
     * 设置食物营养信息结束
     */
    fun setFoodNutrientEnd() {
        sendDataToF2("0F0102", null)
    }
    // endregion

    // region 删除食物
    fun deleteFood(foodIdx: Int) {
        Logger.d("Korre deleteFood 删除食物信息 $foodIdx")
        // The index is written in hex between fixed bytes. deleteAllFood sends the same frame with
        // FF in that slot.
        sendDataToF2("0D0303" + ByteUtil.decimal2Hex(foodIdx) + "00")
    }

    fun deleteAllFood() {
        Logger.d("Korre deleteAllFood 删除全部食物信息")
        sendDataToF2("0D0303FF00")
    }
    // endregion

    // region 当前食物用户信息
    /**
     * 当前食物用户信息 开始
     *
     * @param userModel
     */
    fun currentFoodUserinfoStart(userModel: PPKorreUserModel) {
        Logger.d("Korre currentFoodUserinfo 下发食物当前用户信息 uid:${userModel.userID} memberId:${userModel.memberID}")
        this.foodUserModel = userModel
        sendDataToF2("1003068000", null)
    }

    fun currentFoodUserinfo() {
        // Unlike deleteFoodUserInfo, the IDs here are encoded with getUseridHex rather than
        // getDeleteSendUseridHex.
        val userIdHex = KorreHelper.getUseridHex(foodUserModel?.userID, foodUserModel?.memberID)
        sendDataToF2List(ByteUtil.subAccordToMTU(userIdHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Korre currentFoodUserinfo 在线测量下发食物秤用户信息结束")
                    currentFoodUserinfoEnd()
                }
            }
        })
    }

    /**
     * 当前食物用户信息 结束
     */
    fun currentFoodUserinfoEnd() {
        Logger.d("Korre currentFoodUserinfoEnd")
        sendDataToF2("100107")
    }
    // endregion

    // region 同步用户食物历史
    /**
     * 历史食物记录记录 开始
     *
     * @param userModel
     */
    fun syncUserFoodHistoryStart(
        userModel: PPKorreUserModel, foodHistoryDataInterface: PPFoodHistoryDataInterface?
    ) {
        Logger.d("syncUserFoodHistory 开始确认同步历史数据")
        this.userFoodListUserModel = userModel
        // The send result of the opening command goes to a closure object built around
        // foodHistoryDataInterface, which may be null.
        sendDataToF2("0E03074000", KorreDelegateSyncUserFoodHistoryStartClosure(foodHistoryDataInterface))
    }

    fun syncUserFoodHistory() {
        Logger.d("syncUserFoodHistory 获取设备食物历史数据")
        sendDataToF2("0E0109", null)
    }

    /**
     * 获取秤端用户食物历史数据结束
     *
     * @param complete
     */
    fun syncUserFoodHistoryEnd(complete: Boolean) {
        Logger.d("syncUserFoodHistory 确认食物历史数据发送结束指令")
        // complete picks the last byte: 00 when true, 01 when false.
        if (complete) {
            sendDataToF2("0E020A00", null)
        } else {
            sendDataToF2("0E020A01", null)
        }
    }

    /**
     * 用户食物历史数据用户ID数据下发
     */
    fun syncUserFoodHistoryToSendUserInfo() {
        // Sets sendTag, then clears the helper's string buffer and its food-history list before
        // anything is sent, so records from an earlier run are dropped.
        sendTag = 14
        protocalTorreDeviceHelper?.clearStringBuffer()
        ProtocalKorreDeviceHelper.getInstance().clearFoodHistoryList()
        Logger.d(String.format("syncUserFoodHistory 开始下发用户信息 uid:%s", userFoodListUserModel?.userID))
        // Only userID is used here. It is converted to hex and zero-padded to userIdMormalLen * 2
        // hex digits, which is userIdMormalLen bytes. memberID is not sent on this path.
        val userIdHex = ByteUtil.autoPadZero(
            ByteUtil.stringToHexString(userFoodListUserModel?.userID),
            BleTimings.userIdMormalLen * 2
        )
        sendDataToF2List(ByteUtil.subAccordToMTU(userIdHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("syncUserFoodHistory 用户食物历史数据用户ID数据下发完成[App->设备]")
                    syncUserFoodHistoryToUserInfoEnd()
                }
            }
        })
    }

    /**
     * 用户食物历史数据用户ID数据下发结束
     */
    fun syncUserFoodHistoryToUserInfoEnd() {
        Logger.d("syncUserFoodHistory 用户食物历史数据用户ID数据下发结束指令")
        sendDataToF2("0E0108", null)
    }
    // endregion

    // region 同步设备用户食物历史数据
    /**
     * 同步设备用户食物历史记录 开始
     *
     * @param userFoodListUserModel
     */
    fun syncMemberFoodHistoryStart(
        userFoodListUserModel: PPKorreUserModel?,
        foodHistoryDataInterface: PPFoodHistoryDataInterface
    ) {
        Logger.d("syncMemberFoodHistory 开始确认同步历史数据")
        this.userFoodListUserModel = userFoodListUserModel
        // Follows the user-history start, but with a different opening command and an interface
        // that cannot be null.
        sendDataToF2("0E03018000", KorreDelegateSyncMemberFoodHistoryStartClosure(foodHistoryDataInterface))
    }

    fun syncMemberFoodHistory() {
        Logger.d("syncMemberFoodHistory 获取设备食物历史数据")
        sendDataToF2("0E0103", null)
    }

    /**
     * 获取秤端用户食物历史数据结束
     */
    fun syncMemberFoodHistoryEnd() {
        Logger.d("syncMemberFoodHistory 确认食物历史数据发送结束指令")
        // This end command takes no completeness flag, unlike syncUserFoodHistoryEnd.
        sendDataToF2("0E0104", null)
    }

    /**
     * 用户食物历史数据用户ID数据下发
     */
    fun syncMemberFoodHistoryToSendUserInfo() {
        sendTag = 13
        protocalTorreDeviceHelper?.clearStringBuffer()
        ProtocalKorreDeviceHelper.getInstance().clearFoodHistoryList()
        Logger.d(String.format("syncMemberFoodHistory 开始下发用户信息 uid:%s", userFoodListUserModel?.userID))
        // Encodes both userID and memberID, as currentFoodUserinfo does.
        val userIdHex = KorreHelper.getUseridHex(userFoodListUserModel?.userID, userFoodListUserModel?.memberID)
        sendDataToF2List(ByteUtil.subAccordToMTU(userIdHex, currentDevice?.mtu ?: 20), object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("syncMemberFoodHistory 用户食物历史数据用户ID数据下发完成[App->设备]")
                    syncMemberFoodHistoryToUserInfoEnd()
                }
            }
        })
    }

    /**
     * 用户食物历史数据用户ID数据下发结束
     */
    fun syncMemberFoodHistoryToUserInfoEnd() {
        Logger.d("syncMemberFoodHistory 用户食物历史数据用户ID数据下发结束指令")
        // Closes the member-history ID transfer; the user-history path closes with 0E0108 instead.
        sendDataToF2("0E0102", null)
    }
    // endregion
    // endregion

}
