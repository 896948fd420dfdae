/*
 * Parses notification packets from a Lorre food scale, received as hex strings, into weight
 * readings, zeroing results, RGB replies, food lists, user lists and food history records.
 * analyticalDataLorre stores the device model and routes each packet by characteristic UUID to
 * protocoDataF1, protocoDataF2 or protocoDataF3Lorre; unhandled commands fall back to
 * ProtocolParser. Multi-packet transfers collect in the inherited stringBuffer, and a later end
 * reply triggers parsing of the whole buffer. Follow-up requests go out through the shared
 * LorreDelegate, and results reach the listener fields, which callers must set first because each
 * callback is skipped while its field is null.
 */
package com.norveto.ppscale.business.lorre

import android.text.TextUtils
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.PPScaleDefine
import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPFoodScaleState
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.ble.listener.FoodScaleDataChangeListener
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.business.ble.listener.PPFoodInfoInterface
import com.norveto.ppscale.business.ble.listener.PPFoodUserInfoInterface
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel
import java.util.UUID

/**
 * The internal constructor keeps code outside the module from building its own instance, so such
 * callers go through getInstance and share the buffers inherited from ProtocolParser.
 */
class ProtocalLorreDeviceHelper internal constructor() : ProtocolParser() {
    /**
     * Receives live weight frames and zeroing results; while null, those packets are still parsed
     * but reported nowhere.
     */
    var dataChangeListener: FoodScaleDataChangeListener? = null
    /**
     * Receives each parsed history record, plus the end and failure signals of every history sync.
     */
    var foodHistoryDataInterface: PPFoodHistoryDataInterface? = null
    var foodInfoInterface: PPFoodInfoInterface? = null
    /**
     * Receives the user list decoded by receiverUserInfoList, or the failure of that request.
     */
    var foodUserInfoInterface: PPFoodUserInfoInterface? = null
    var TAG = "Lorre "
    var foodHistoryList: ArrayList<PPKorreFoodInfo> = ArrayList()
    /**
     * Supplies the shared LorreDelegate instance that the delegate calls below use to read the
     * send tag and current food user and to request the next step of each sync.
     */
    override fun getDelegate(): LorreDelegate? =
        LorreDelegate.instanceLorre

    fun registDataChangeListener(dataChangeListener: FoodScaleDataChangeListener?) {
        this.dataChangeListener = dataChangeListener
    }

    fun setFoodUserInfoInterface(foodInfoInterface: PPFoodInfoInterface?) {
        this.foodInfoInterface = foodInfoInterface
    }

    fun startMeasure(back: PPBleSendResultCallBack?) {
        Logger.e("$TAG startMeasure 启动测量")
    }

    /**
     * Empties only this local list; the inherited stringBuffer and historyList keep their
     * contents.
     */
    fun clearFoodHistoryList() {
        foodHistoryList.clear()
        Logger.d("$TAG clearFoodHistoryList local cache")
    }

    fun analyticalDataLorre(
        reciveData: String,
        deviceModel: PPDeviceModel,
        characterUUID: UUID,
        data: LFFoodScaleGeneral?
    ) {
        // Stored before dispatch because the weight, food list and history parsers read
        // deviceModel for its accuracy type and protocol type.
        this.deviceModel = deviceModel

        // UUID.toString yields lowercase hex, so this case-sensitive lowercase match works; any
        // characteristic matching neither ID goes to protocoDataF3Lorre.
        if (characterUUID.toString().contains("0000fff1", false)) {
            Logger.d("protocoDataF1--------- " + " reciveData---------  " + reciveData)
            protocoDataF1(reciveData)
        } else if (characterUUID.toString().contains("0000fff2", false)) {
            protocoDataF2(reciveData)
        } else {
            protocoDataF3Lorre(reciveData, data)
        }
    }

    /**
     * Packets start with a one-byte command word as two hex characters; chars 4-6 hold a
     * sub-command and chars 6-8 a state. A non-null packet shorter than these offsets makes
     * substring throw StringIndexOutOfBoundsException.
     */
    fun protocoDataF3Lorre(reciveData: String?, data: LFFoodScaleGeneral?) {
        if (reciveData == null) return
        val cmdWord = reciveData.substring(0, 2)
        // Command "12" is a weight frame. Command "13" with sub-command "01" is a zeroing result:
        // state "02" reports true and "03" false. Every other combination is dropped without a
        // callback.
        if (cmdWord == "12") {
            onWeightDataProtocal(reciveData, data)
        } else if (cmdWord == "13") {
            val cmd = reciveData.substring(4, 6)
            val zeroState = reciveData.substring(6, 8)
            if (cmd == "01") {
                if (zeroState == "02") {
                    dataChangeListener?.zeroClearing(true, deviceModel)
                } else if (zeroState == "03") {
                    dataChangeListener?.zeroClearing(false, deviceModel)
                }
            }
        }
    }

    /**
     * Layout by hex offset: chars 4-6 measure status, 6-8 second status, 8-12 weight, 14-16 food
     * number; the unit is read from the whole packet by LorreHelper.getPpUnitType. When data is
     * null every step still parses, but nothing is stored or reported.
     */
    fun onWeightDataProtocal(reciveData: String, data: LFFoodScaleGeneral?) {
        // 状态字节
        val mesaureStatus = reciveData.substring(4, 6)
        // 第二个状态字节，与状态字节一起更新测量状态
        val ABCDStr = reciveData.substring(6, 8)
        // stringToBytes of a two-character string; index 0 takes its single byte.
        val currentMeasureStatus = ByteUtil.stringToBytes(mesaureStatus)[0]
        val currentABCDStatus = ByteUtil.stringToBytes(ABCDStr)[0]
        // Gives updateMeasureState an existing PPFoodScaleState to start from, so it never
        // receives a null state while data is present.
        if (data?.scaleState == null) {
            val foodScaleState = PPFoodScaleState()
            data?.scaleState = foodScaleState
        }
        data?.scaleState =
            LorreHelper.updateMeasureState(currentMeasureStatus, currentABCDStatus, data?.scaleState)

        // Tests bit 0x10 of the measure status byte. For status 0x15, 0x15 and 0x10 gives 0x10, so
        // thanZero becomes 0; for 0x05 the result is 0 and thanZero becomes 1.
        val abcd10 = currentMeasureStatus.toInt() and 0x10
        data?.thanZero = if (abcd10 == 0x10) 0 else 1
        val lfWeightKgStr = reciveData.substring(8, 12)
        val intWeightKg = LorreHelper.getWeightKgInt(lfWeightKgStr)
        // With 0.1 g accuracy the raw integer is in tenths: a helper result of 1234 gives 123.4,
        // otherwise 1234.0.
        val lfWeightKg = if (deviceModel?.deviceAccuracyType == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {
            intWeightKg * 1.0 / 10
        } else {
            intWeightKg.toDouble()
        }
        data?.lfWeightKg = lfWeightKg
        data?.unit = LorreHelper.getPpUnitType(reciveData)
        Logger.d("$TAG onWeightDataProtocal lfWeightKg = ${data?.lfWeightKg} unit = ${data?.unit}")

        val foodNoStr = reciveData.substring(14, 16)
        val foodNo = ByteUtil.hexToTen(foodNoStr)
        data?.foodNumber = foodNo
        // The listener is called only with a non-null data object, and receives the same instance
        // that was filled above.
        if (data != null) {
            dataChangeListener?.processData(data, deviceModel)
        }
    }

    /**
     * Handles RGB replies on this characteristic; every other command word is passed to the base
     * parser.
     */
    override fun protocoDataF1(reciveData: String) {
        val cmdWord = reciveData.substring(0, 2)
        if (cmdWord == "39") {
            // Only reply byte "01" sets 1; "00" and any other value leave 0, so the callback
            // cannot tell a successful set from a get reply.
            var rgbState = 0
            when (reciveData.substring(4, 6)) {
                "00" -> Logger.d("$TAG rgbBack 设置RGB显示模式：设置成功")
                "01" -> {
                    Logger.d("$TAG rgbBack 设置RGB显示模式：设置失败")
                    rgbState = 1
                }
                else -> Logger.d("$TAG rgbBack 设置RGB显示模式：获取成功")
            }
            modeChangeInterface?.setRGBCallBack(rgbState)
        } else if (cmdWord == "45") {
            // Mode and brightness are single bytes parsed as hex, so "FF" gives 255. The three
            // colours are three-byte hex strings passed on unparsed. A packet shorter than 26
            // characters throws in substring.
            val mode = Integer.parseInt(reciveData.substring(4, 6), 16)
            val brightness = Integer.parseInt(reciveData.substring(6, 8), 16)
            val firstColor = reciveData.substring(8, 14)
            val secondColor = reciveData.substring(14, 20)
            val thirdColor = reciveData.substring(20, 26)
            modeChangeInterface?.getRGBModeCallBack(mode, brightness, firstColor, secondColor, thirdColor)
        } else {
            super.protocoDataF1(reciveData)
        }
    }

    /**
     * Command "00" is a data packet whose handling depends on the delegate's send tag. "0D", "0E",
     * "0F" and "10" are replies carrying a sub-command in chars 4-6 and a result in chars 6-8.
     * Anything else goes to the base parser.
     */
    override fun protocoDataF2(reciveData: String) {
        val cmdWord = reciveData.substring(0, 2)
        // Only non-"00" packets log at info level; data packets log at verbose inside the tag
        // branches.
        if (!cmdWord.equals("00", false)) {
            Logger.i("protocoDataF2--------- reciveData---------  $reciveData")
        }
        when (cmdWord) {
            "00" -> {
                // The send tag selects how the packet is handled. Tags 12, 13 and 15 append
                // everything after the first two bytes to stringBuffer, so "0005AABB" appends
                // "AABB".
                val sendTag = delegate?.getSendTag()
                if (sendTag == 12) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    val dealWithString = reciveData.substring(4)
                    stringBuffer?.append(dealWithString)
                } else if (sendTag == 13) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    val dealWithString = reciveData.substring(4)
                    stringBuffer?.append(dealWithString)
                } else if (sendTag == 14) {
                    // Tag 14 treats the packet's second byte as a sequence key. A key already in
                    // numberList marks a repeat, which is dropped so a resent packet is not
                    // appended twice. While numberList is null, every packet is dropped.
                    val foodNoStr = reciveData.substring(2, 4)
                    if (numberList == null || numberList?.contains(foodNoStr) == true) {
                        Logger.d("被过滤掉的历史数据原始数据： reciveData： $reciveData")
                        return
                    }
                    Logger.d("食物历史数据原始数据： reciveData： $reciveData")
                    numberList?.add(foodNoStr)
                    val dealWithString = reciveData.substring(4)
                    stringBuffer?.append(dealWithString)
                } else if (sendTag == 15) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    val dealWithString = reciveData.substring(4)
                    stringBuffer?.append(dealWithString)
                } else {
                    super.protocoDataF2(reciveData)
                }
            }

            //食物信息部分
            "0D" -> {
                // For sub-command "01", result "00" lets the delegate go on and send the food
                // info; any other result reports failure.
                val cmd = reciveData.substring(4, 6)
                when (cmd) {
                    "01" -> {
                        if (reciveData.substring(6, 8) == "00") {
                            Logger.d("syncFoodInfo 开始食物信息确认成功")
                            delegate?.syncFoodInfo()
                        } else {
                            Logger.d("syncFoodInfo 开始食物信息确认失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                    "02" -> {
                        // Only "00" reports success, and each other listed code reports failure. A
                        // code outside this list produces no callback at all.
                        val dataStr = reciveData.substring(6, 8)
                        when (dataStr) {
                            "00" -> {
                                Logger.d("syncFoodInfo 食物数据设置成功")
                                foodInfoInterface?.syncFoodInfoSuccess()
                            }
                            "01" -> {
                                Logger.d("syncFoodInfo 食物信息设置失败")
                                foodInfoInterface?.syncFoodInfoFail()
                            }
                            "02" -> {
                                Logger.d("syncFoodInfo 食物信息失败，称端用户选择中")
                                foodInfoInterface?.syncFoodInfoFail()
                            }
                            "03" -> {
                                Logger.d("syncFoodInfo 食物信息设置成功，需要同步昵称字模数据")
                                foodInfoInterface?.syncFoodInfoFail()
                            }
                            "04" -> {
                                Logger.d("syncFoodInfo 食物信息设置失败，称端已存满")
                                foodInfoInterface?.syncFoodInfoFail()
                            }
                            "FF" -> {
                                Logger.d("syncFoodInfo 数据总长度为0或接收长度与总长度不匹配")
                                foodInfoInterface?.syncFoodInfoFail()
                            }
                        }
                    }
                    "03" -> {
                        if (reciveData.substring(6, 8) == "00") {
                            Logger.d("deleteFoodInfo 删除食物成功")
                            foodInfoInterface?.deleteFoodInfoSuccess()
                        } else {
                            Logger.d("deleteFoodInfo 删除食物失败")
                            foodInfoInterface?.deleteFoodInfoFail()
                        }
                    }
                    "05" -> {
                        // Result "01" marks the end of a food list transfer: the delegate is told,
                        // then the buffered packets are parsed. Any other result is only logged.
                        if (reciveData.substring(6, 8) == "01") {
                            Logger.d("getFoodList 结束")
                            delegate?.getFoodListEnd()
                            // A null or empty buffer yields an empty list instead of a parse
                            // error.
                            if (stringBuffer == null || stringBuffer?.length == 0) {
                                Logger.e("秤端没有食物数据")
                                foodInfoInterface?.getFoodNumberList(ArrayList())
                                return
                            }
                            val foodListStr = stringBuffer.toString()
                            val dataList = arrayListOf<PPKorreFoodInfo>()
                            // The first buffered byte is the record count, so "02" gives 2
                            // records. A buffer shorter than count times the record length throws
                            // in substring.
                            val foodNumber = Integer.parseInt(foodListStr.substring(0, 2), 16)
                            Logger.d("getFoodList number: $foodNumber")
                            val foodInfoStr = foodListStr.substring(2)
                            // Lorre protocol records are 44 hex characters: food number (2),
                            // remote ID (40) and image index (last 2). For i = 1 the record spans
                            // characters 44-88.
                            if (deviceModel?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeLorre) {
                                for (i in 0 until foodNumber) {
                                    val separateStr = foodInfoStr.substring(i * 44, (i + 1) * 44)
                                    val foodKorreInfo = PPKorreFoodInfo()
                                    val foodNo = separateStr.substring(0, 2)
                                    foodKorreInfo.foodNo = ByteUtil.hexToTen(foodNo)
                                    val foodRemoteIdHex = separateStr.substring(2, 42)
                                    val foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdHex)
                                    foodKorreInfo.foodRemoteId = foodRemoteId
                                    val imageIndexStr = separateStr.substring(separateStr.length - 2, separateStr.length)
                                    val imageIndex = ByteUtil.hexToTen(imageIndexStr)
                                    foodKorreInfo.imageIndex = imageIndex
                                    dataList.add(foodKorreInfo)
                                    Logger.d("getFoodList foodNo: ${foodKorreInfo.foodNo} foodRemoteId:$foodRemoteId imageIndex:${foodKorreInfo.imageIndex}")
                                }
                            } else {
                                // Other protocol types use 42-character records: the food number,
                                // then 40 characters of remote ID, with no image index.
                                for (i in 0 until foodNumber) {
                                    val separateStr = foodInfoStr.substring(i * 42, (i + 1) * 42)
                                    val foodKorreInfo = PPKorreFoodInfo()
                                    val foodNo = separateStr.substring(0, 2)
                                    foodKorreInfo.foodNo = ByteUtil.hexToTen(foodNo)
                                    val foodRemoteIdHex = separateStr.substring(2)
                                    val foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdHex)
                                    foodKorreInfo.foodRemoteId = foodRemoteId
                                    dataList.add(foodKorreInfo)
                                    Logger.d("getFoodList foodNo: ${foodKorreInfo.foodNo} foodRemoteId:$foodRemoteId")
                                }
                            }

                            foodInfoInterface?.getFoodNumberList(dataList)
                        } else {
                            Logger.e("getFoodList 失败")
                        }
                    }
                }
            }

            //食物历史数据
            "0E" -> {
                processFoodHistoryData(reciveData)
            }

            //餐次营养部分
            "0F" -> {
                // Follows the same reply scheme as the "0D" sync. Sub-command "01" with result
                // "00" lets the delegate send the nutrient data, and "02" results map to the same
                // foodInfoInterface callbacks.
                val statusStr = reciveData.substring(4, 6)
                if (statusStr == "01") {
                    if (reciveData.substring(6, 8) == "00") {
                        Logger.d("syncFoodNutrient 开始食物信息确认成功")
                        delegate?.syncFoodNutrient()
                    } else {
                        Logger.d("syncFoodNutrient 开始食物信息确认失败")
                        foodInfoInterface?.syncFoodInfoFail()
                    }

                } else if (statusStr == "02") {
                    val dataStr = reciveData.substring(6, 8)
                    when (dataStr) {
                        "00" -> {
                            Logger.d("syncFoodNutrient 食物数据设置成功")
                            foodInfoInterface?.syncFoodInfoSuccess()
                        }
                        "01" -> {
                            Logger.d("syncFoodNutrient 食物信息设置失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                        "02" -> {
                            Logger.d("syncFoodNutrient 食物信息失败，称端用户选择中")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                        "03" -> {
                            Logger.d("syncFoodNutrient 食物信息设置成功，需要同步昵称字模数据")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                        "04" -> {
                            Logger.d("syncFoodNutrient 食物信息设置失败，称端已存满")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                        "FF" -> {
                            Logger.d("syncFoodNutrient 数据总长度为0或接收长度与总长度不匹配")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                }
            }
            //用户信息部分
            "10" -> {
                val cmd = reciveData.substring(4, 6)
                when (cmd) {
                    "01" -> {
                        // Sub-commands "01", "03" and "06" report only failures, and their success
                        // cases give no callback here. Sub-commands "02" and "07" report both
                        // outcomes.
                        if (reciveData.substring(6, 8) != "00") {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "02" -> {
                        if (reciveData.substring(6, 8) == "00") {
                            userInfoInterface?.syncUserInfoSuccess()
                        } else {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "03" -> {
                        if (reciveData.substring(6, 8) != "00") {
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                    "04" -> {
                        // Built before the result is checked, so both delete callbacks get the IDs
                        // of the user the delegate currently holds.
                        val userId = delegate?.foodUserModel?.userID
                        val memberId_Client = delegate?.foodUserModel?.memberID
                        val ppUserModel = PPUserModel.Builder()
                            .setUserID(userId)
                            .setMemberId(memberId_Client)  //添加memberID数据
                            .build()

                        if (reciveData.substring(6, 8) == "00") {
                            userInfoInterface?.deleteUserInfoSuccess(ppUserModel)
                        } else {
                            userInfoInterface?.deleteUserInfoFail(ppUserModel)
                        }
                    }

                    // 获取所有用户的用户id和memberId
                    "05" -> {
                        // Result "01" means the transfer finished, so the user list in
                        // stringBuffer is parsed; any other result reports failure.
                        if (reciveData.substring(6, 8) == "01") {
                            receiverUserInfoList()
                        } else {
                            Logger.d("getFoodUserList 失败")
                            foodUserInfoInterface?.getFoodUserListFail()
                        }
                    }
                    "06" -> {
                        if (reciveData.substring(6, 8) != "00") {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }
                    }
                    "07" -> {
                        if (reciveData.substring(6, 8) == "00") {
                            userInfoInterface?.confirmCurrentUserInfoSuccess()
                        } else {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }
                    }
                }

            }

            else -> {
                super.protocoDataF2(reciveData)
            }
        }
    }

    /**
     * History sync steps are keyed by chars 4-6. "01" and "02" confirm the start and the user
     * info, each asking the delegate for the next step. "04" ends a member history transfer, "07"
     * and "08" handle user ID download results, and "0A" closes one user's history chunk.
     */
    fun processFoodHistoryData(receiverData: String) {
        val historyFlag = receiverData.substring(4, 6)
        when (historyFlag) {
            "01" -> {
                if (receiverData.substring(6, 8) == "00") {
                    Logger.d("syncMemberFoodHistory 确认同步历史数据成功")
                    delegate?.syncMemberFoodHistoryToSendUserInfo()
                } else {
                    Logger.e("syncMemberFoodHistory 确认同步历史数据失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "02" -> {
                if (receiverData.substring(6, 8) == "00") {
                    Logger.d("syncMemberFoodHistory 历史数据用户信息确认发送成功")
                    delegate?.syncMemberFoodHistory()
                } else {
                    Logger.e("syncMemberFoodHistory 历史数据用户信息确认发送失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "04" -> {
                // The delegate is notified first; then the buffered data is parsed and the end is
                // reported.
                delegate?.syncMemberFoodHistoryEnd()
                onReceiverMemberFoodHistoryEnd()
            }
            "07" -> {
                if (receiverData.substring(6, 8) == "01") {
                    Logger.e("syncUserFoodHistory 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "08" -> {
                // "00" lets the delegate continue, "01" and "02" report failure, and any other
                // value is ignored.
                val resultStatus = receiverData.substring(6, 8)
                if (resultStatus == "00") {
                    Logger.d("syncUserFoodHistory 用户历史数据用户ID数据下发 接收完成")
                    delegate?.syncUserFoodHistory()
                } else if (resultStatus == "01") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                } else if (resultStatus == "02") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 用户未找到")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "0A" -> {
                val currentResultStatus = receiverData.substring(6, 8)
                // The buffer is read and cleared together, so each chunk becomes one historyList
                // entry and the next packets start in an empty buffer.
                val string = stringBuffer.toString()
                clearStringBuffer()
                // An empty chunk ends the whole sync: the delegate is told and monitorHistoryEnd
                // fires without any parsing.
                if (string.isEmpty()) {
                    delegate?.syncUserFoodHistoryEnd(true)
                    Logger.e("syncUserHistory 历史数据为空")
                    foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                } else {
                    historyList.add(string)
                    // Result "00" only stores the chunk and waits for more. Any other result
                    // parses every stored chunk in order, clears historyList and reports the end.
                    if (currentResultStatus == "00") {
                        Logger.d("syncUserFoodHistory 当前用户历史数据发送完成")
                    } else {
                        delegate?.syncUserFoodHistoryEnd(true)
                        Logger.d("syncUserFoodHistory 历史数据全部接收完成")
                        if (historyList.isNotEmpty()) {
                            for (foodHisory in historyList) {
                                foodHisory?.let { onUserFoodHistorySync(it) }
                            }
                        } else {
                            Logger.d("syncUserHistory 当前历史数据为空")
                        }
                        historyList.clear()
                        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                    }
                }
            }
        }
    }

    /**
     * Parses whatever stringBuffer holds. An empty buffer gives an empty list, which is still
     * reported through getFoodUserListSuccess.
     */
    fun receiverUserInfoList() {
        val foodUserInfoList = stringBuffer.toString()
        val modelArray = ArrayList<PPKorreUserModel>()
        LorreDealWithMemberIdAndUserId(foodUserInfoList, modelArray)
        foodUserInfoInterface?.getFoodUserListSuccess(modelArray)
    }

    /**
     * 解析用户ID及其下的memberId列表，剩余数据递归处理
     */
    fun LorreDealWithMemberIdAndUserId(reciveStr: String, settingModelArray: MutableList<PPKorreUserModel>) {
        // Each group is 128 hex chars of user ID, a count byte at 128-130, then count member IDs
        // of 128 chars each. With count "02", members sit at 130-258 and 258-386, and the next
        // group starts at 386. Recursion stops when 130 or fewer chars remain, or fewer than 128
        // follow the count byte. A count larger than the members present throws in substring.
        if (reciveStr.length > 130) {
            val userIdCacheData = reciveStr.substring(0, 64 + 64)
            val currentUserID = ByteUtil.hexStringToString(userIdCacheData)
            val strNumber = reciveStr.substring(128, 130)
            val residueUserStr = reciveStr.substring(130)

            val currentNum = Integer.parseInt(strNumber, 16)
            if (residueUserStr.length >= 128) {
                for (i in 0 until currentNum) {
                    val model = PPKorreUserModel()
                    model.userID = currentUserID
                    val curMemberId = residueUserStr.substring(i * 128, (i + 1) * 128)
                    val currentMemberId = ByteUtil.hexStringToString(curMemberId)
                    model.memberID = currentMemberId
                    Logger.d("$TAG LorreDealWithMemberIdAndUserId  userId = $currentUserID memberId = $currentMemberId")
                    /** 用户对象数组添加  */settingModelArray.add(model)
                }
                val nexUserIDStr = reciveStr.substring(currentNum * 128 + 130)
                LorreDealWithMemberIdAndUserId(
                    nexUserIDStr,
                    settingModelArray
                )
                // Prints to standard output once per recursion level, after the deeper levels
                // return.
                println(settingModelArray)
            }
        }
    }

    /**
     * Splits the buffer into 140-char records. Integer division drops any trailing remainder, so
     * 290 chars give 2 records and 10 ignored. monitorHistoryEnd fires even when the buffer is
     * null.
     */
    fun onReceiverMemberFoodHistoryEnd() {
        if (stringBuffer != null) {
            val historyStr = stringBuffer.toString()
            val itemCount = historyStr.length / 140
            Logger.d("syncMemberFoodHistory 收到历史数据为：$itemCount 条")
            for (i in 0 until itemCount) {
                onFoodHistorySync(historyStr.substring(i * 140, (i + 1) * 140))
            }
        }
        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
    }

    /**
     * A chunk is a member ID prefix of userIdMormalLen*2 hex chars followed by 140-char records;
     * with prefix length L and data length L + 280, two records are parsed. Data shorter than the
     * prefix throws in substring. An empty string is only logged.
     */
    fun onUserFoodHistorySync(historyData: String) {
        Logger.d("syncUserFoodHistory 历史数据")
        if (!TextUtils.isEmpty(historyData)) {
            Logger.d("syncUserFoodHistory item historyData = $historyData")
            val memberIdLength = BleTimings.userIdMormalLen * 2
            val itemsLength = historyData.length - memberIdLength
            val memberIdHex = historyData.substring(0, memberIdLength)
            Logger.d("syncUserFoodHistory item memberIdHex = $memberIdHex")
            val memberId = ByteUtil.hexStringToString(memberIdHex)
            Logger.d("syncUserFoodHistory item memberId = $memberId")
            val itemCount = itemsLength / 140
            for (i in 0 until itemCount) {
                val item = historyData.substring(i * 140 + memberIdLength, (i + 1) * 140 + memberIdLength)
                onFoodHistorySync(item, memberId)
            }
            return
        }
        Logger.d("syncUserFoodHistory item historyData is null")
    }

    /**
     * 解析单条食物历史数据（140个十六进制字符）
     */
    fun onFoodHistorySync(itemHex: String, memberId: String = "") {
        // Record layout by hex offset: 0-8 time, 8-10 unit byte, 10-12 food number, 12-52 remote
        // ID, 52-60 weight, then ten 8-char nutrient values from 60 to 140. A shorter string
        // throws in substring.
        val foodKorreInfo = PPKorreFoodInfo()
        val timeHex = itemHex.substring(0, 8)
        Logger.d("syncUserFoodHistory item timeHex = $timeHex")
        val timeL = BleTimings.getTimeL(timeHex)
        // A record whose time is below the ScaleDataMonitor threshold is dropped with no callback,
        // so the listener never sees it.
        if (timeL < ScaleDataMonitor.ABNORMAL_HISTORY_INTERVAL_TIME_TORRE) {
            Logger.e("历史数据时间错误，请先给设备配置时间")
            return
        }
        val unitType = UnitUtil.unitKorre2PPUnit(ByteUtil.hexToByte(itemHex.substring(8, 10))[0])
        val time = BleTimings.getTime(timeHex)
        foodKorreInfo.foodNo = ByteUtil.hexToTen(itemHex.substring(10, 12))
        val foodRemoteIdHex = itemHex.substring(12, 52)
        val foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdHex)
        Logger.d("syncUserFoodHistory item foodRemoteIdHex = $foodRemoteIdHex")
        foodKorreInfo.foodRemoteId = foodRemoteId
        val intWeight = LorreHelper.getWeightKgInt(itemHex.substring(52, 60))
        // Weight uses the same 0.1 g scaling as live readings. The nutrient fields below are
        // always divided by 10, so a raw 1525 gives 152.5.
        val foodWeight = if (deviceModel?.deviceAccuracyType == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {
            intWeight * 1.0 / 10.0
        } else {
            intWeight.toDouble()
        }
        foodKorreInfo.foodWeight = foodWeight
        val calories = LorreHelper.getWeightKgInt(itemHex.substring(60, 68)) * 1.0 / 10.0
        val protein = LorreHelper.getWeightKgInt(itemHex.substring(68, 76)) * 1.0 / 10.0
        val totalFat = LorreHelper.getWeightKgInt(itemHex.substring(76, 84)) * 1.0 / 10.0
        val saturatedFat = LorreHelper.getWeightKgInt(itemHex.substring(84, 92)) * 1.0 / 10.0
        val transFat = LorreHelper.getWeightKgInt(itemHex.substring(92, 100)) * 1.0 / 10.0
        val carb = LorreHelper.getWeightKgInt(itemHex.substring(100, 108)) * 1.0 / 10.0
        val plantFiber = LorreHelper.getWeightKgInt(itemHex.substring(108, 116)) * 1.0 / 10.0
        val sugar = LorreHelper.getWeightKgInt(itemHex.substring(116, 124)) * 1.0 / 10.0
        val cholesterol = LorreHelper.getWeightKgInt(itemHex.substring(124, 132)) * 1.0 / 10.0
        val sodium = LorreHelper.getWeightKgInt(itemHex.substring(132, 140)) * 1.0 / 10.0
        foodKorreInfo.calories = calories
        foodKorreInfo.protein = protein
        foodKorreInfo.totalFat = totalFat
        foodKorreInfo.saturatedFat = saturatedFat
        foodKorreInfo.transFat = transFat
        foodKorreInfo.totalCarbohydrates = carb
        foodKorreInfo.dietaryFiber = plantFiber
        foodKorreInfo.sugars = sugar
        foodKorreInfo.cholesterol = cholesterol
        foodKorreInfo.sodium = sodium
        // The reported object carries the parsed food plus unit, weight and the timeL value,
        // alongside the time from BleTimings.getTime.
        val general = LFFoodScaleGeneral()
        general.foodInfo = foodKorreInfo
        general.unit = unitType
        general.lfWeightKg = foodWeight
        general.timeStamp = timeL
        foodHistoryDataInterface?.monitorHistoryData(general, time)
    }

    /**
     * Uses the same member ID prefix as onUserFoodHistorySync, but the record length follows the
     * calculation type: 96 chars when isCalcute8, otherwise 40. With 200 chars after the prefix
     * that gives 5 records of 40, or 2 of 96 with 8 chars ignored.
     */
    override fun onUserHistorySync(historyData: String) {
        if (!TextUtils.isEmpty(historyData)) {
            val calcute8 = PPScaleHelper.isCalcute8(deviceModel?.deviceCalcuteType?.type)
            // 单条记录长度取决于计算类型
            val itemLength = if (calcute8) 96 else 40
            Logger.d("$TAG syncHistory item historyData = $historyData")
            val memberIdLength = BleTimings.userIdMormalLen * 2
            val itemsLength = historyData.length - memberIdLength
            val memberIdHex = historyData.substring(0, memberIdLength)
            Logger.d("$TAG syncHistory item memberIdHex = $memberIdHex")
            val memberId = ByteUtil.hexStringToString(memberIdHex)
            Logger.d("$TAG syncHistory item memberId = $memberId")
            val itemCount = itemsLength / itemLength
            for (i in 0 until itemCount) {
                val item = historyData.substring(i * itemLength + memberIdLength, (i + 1) * itemLength + memberIdLength)
                historyItem(memberId, item)
            }
            return
        }
        Logger.e("$TAG syncHistory item historyData is null")
    }

    /**
     * lazy, in its default synchronized mode, builds the instance on the first getInstance call
     * and returns that same object afterwards.
     */
    companion object {
        /**
         * Lazily created shared instance
         */
        private val sharedInstance: ProtocalLorreDeviceHelper by lazy { ProtocalLorreDeviceHelper() }

        fun getInstance(): ProtocalLorreDeviceHelper = sharedInstance
    }

}
