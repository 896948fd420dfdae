/*
 * Decodes hex-string BLE notifications from a kitchen scale into weights, tare results,
 * coffee-brewing snapshots, food-info and user-list replies, and per-member food history, and
 * hands each result to whichever listener or interface is registered. analyticalDataMorre routes
 * each frame by characteristic UUID to the F1, F2 or F3 parser. Multi-frame transfers work in two
 * steps: F2 frames tagged "00" append their payload to the parser's shared stringBuffer, and a
 * later end or acknowledgement frame parses the whole buffer at once. Some acknowledgements also
 * trigger the next request through the delegate. Buffered payload, the history list, the cached
 * brew ratio and coffee weight, and deviceModel all carry over between frames, so frames must be
 * fed in arrival order to the single shared instance.
 */
package com.norveto.ppscale.business.morre

import android.text.TextUtils

import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.PPScaleDefine
import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPFoodScaleState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor
import com.norveto.ppscale.business.ble.listener.CoffeeScaleDataChangeListener
import com.norveto.ppscale.business.ble.listener.FoodScaleDataChangeListener
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.business.ble.listener.PPFoodInfoInterface
import com.norveto.ppscale.business.ble.listener.PPFoodUserInfoInterface
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.norveto.ppscale.vo.PPCoffeeScaleDataModel
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel

import java.util.UUID

class ProtocalMorreDeviceHelper : ProtocolParser() {
    var TAG = "Morre "
    companion object {
        /**
         * Built on first use by the factory function; Kotlin's default lazy mode synchronizes that
         * first creation, so every getInstance call returns the same parser and its cross-frame
         * state.
         */
        private val sharedInstance: ProtocalMorreDeviceHelper by lazy(ProtocalMorreDeviceHelperFactory)

        fun getInstance(): ProtocalMorreDeviceHelper = sharedInstance
    }
    var foodInfoInterface: PPFoodInfoInterface? = null
    /**
     * Every follow-up command in this class (continuing a history sync, reading the send tag) goes
     * through this delegate, and each use is null-safe, so a missing delegate skips that step
     * silently.
     */
    override fun getDelegate(): MorreDelegate? {
        return MorreDelegate.instanceMorre
    }
    var coffeeScaleDataChangeListener: CoffeeScaleDataChangeListener? = null
    /**
     * Called from protocoDataF1 on tag "57" with true only when the device's result byte is 0; it
     * stays null unless a caller sets it, and then the reply is ignored.
     */
    var changeMode2Result: ((Boolean) -> Unit)? = null
    var dataChangeListener: FoodScaleDataChangeListener? = null
    var foodUserInfoInterface: PPFoodUserInfoInterface? = null
    var foodHistoryDataInterface: PPFoodHistoryDataInterface? = null
    /**
     * Last brew ratio read from bytes 9–10 of a coffee frame; it is reused for SHOW_RATIO frames,
     * where those same bytes carry the coffee-to-water ratio instead.
     */
    var brewRatio = 0.0
    /**
     * Coffee-powder weight captured from a FINISHED-stage frame and shown again in later
     * SHOW_RATIO frames, which do not carry it; it is 0.0 until a FINISHED frame arrives.
     */
    var coffeeWeight = 0.0
    var foodHistoryList = ArrayList<PPKorreFoodInfo>()
    fun startMeasure(back: PPBleSendResultCallBack?) {
        Logger.i("$TAG startMeasure 启动测量")
    }
    fun registDataChangeListener(dataChangeListener: FoodScaleDataChangeListener?) {
        this.dataChangeListener = dataChangeListener
    }
    fun registerCoffeeScaleDataChangeListener(coffeeScaleDataChangeListener: CoffeeScaleDataChangeListener?) {
        this.coffeeScaleDataChangeListener = coffeeScaleDataChangeListener
    }
    /**
     * The model is stored before dispatch because the weight and history parsers read deviceModel
     * for accuracy and calculation type. Matching is by substring of the UUID text, so anything
     * not containing fff1 or fff2 falls through to the F3 parser.
     */
    fun analyticalDataMorre(reciveData: String, deviceModel: PPDeviceModel, characterUUID: UUID, generalFood: LFFoodScaleGeneral?) {
        this.deviceModel = deviceModel
        val uuiString = characterUUID.toString()
        if (uuiString.contains("0000fff1")) {
            Logger.d("protocoDataF1---------  reciveData---------  $reciveData")
            this.protocoDataF1(reciveData)
        } else if (uuiString.contains("0000fff2")) {
            this.protocoDataF2(reciveData)
        } else {
            // Any other characteristic, including unexpected ones, is treated as an F3
            // notification; protocoDataF3Morre ignores tags it does not know.
            this.protocoDataF3Morre(reciveData, generalFood)
        }
    }
    /**
     * Parses one 70-byte (140 hex chars) food-history record at fixed offsets: time 0–8, unit
     * 8–10, meal/food number 10–12, 20-byte food id 12–52, weight 52–60, then ten 4-byte nutrient
     * values from 60 to 140. A shorter string makes substring throw. memberId is accepted but the
     * record is not tagged with it here.
     */
    fun onFoodHistorySync(itemHex: String, memberId: String? = "") {
        val foodInfo = PPKorreFoodInfo()
        // 时间戳 4字节
        val timeHex = itemHex.substring(0, 8)
        Logger.d("syncUserFoodHistory item timeHex = $timeHex")
        // A timestamp below the monitor's threshold means the scale clock was never set; the whole
        // record is dropped, with no callback and no failure report.
        val timeStamp = BleTimings.getTimeL(timeHex)
        // 时间戳小于异常阈值时视为设备时间错误
        if (timeStamp < ScaleDataMonitor.ABNORMAL_HISTORY_INTERVAL_TIME_TORRE) {
            Logger.e("历史数据时间错误，请先给设备配置时间")
            return
        }
        // 单位 1字节
        val unitHex = itemHex.substring(8, 10)
        val unit = UnitUtil.unitKorre2PPUnit(ByteUtil.hexToByte(unitHex)[0])
        val time = BleTimings.getTime(timeHex)
        // 餐次 1字节
        val foodNoStr = itemHex.substring(10, 12)
        foodInfo.foodNo = ByteUtil.hexToTen(foodNoStr)
        // 食物ID 20字节
        val foodRemoteIdHex = itemHex.substring(12, 52)
        val foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdHex)
        Logger.d("syncUserFoodHistory item foodRemoteIdHex = $foodRemoteIdHex")
        foodInfo.foodRemoteId = foodRemoteId
        // 重量 4字节
        val weightHex = itemHex.substring(52, 60)
        // Weight is the raw integer from MorreHelper scaled by device accuracy: a raw 1234 gives
        // 123.4 on a 0.01 g-accuracy model and 1234.0 on others. The same value is stored in both
        // foodWeight and lfWeightKg.
        val weightKgInt = MorreHelper.getWeightKgInt(weightHex)
        val weight: Double
        if (deviceModel?.deviceAccuracyType == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G){
            weight = weightKgInt * 1.0 / 10.0
        }else{
            weight = weightKgInt * 1.0
        }
        foodInfo.foodWeight = weight
        // 热量 4字节
        val caloriesHex = itemHex.substring(60, 68)
        // Every nutrient uses one fixed scale of tenths, whatever the device accuracy; for
        // example, a raw value of 255 is stored as 25.5.
        val calories: Double = MorreHelper.getWeightKgInt(caloriesHex) * 1.0 / 10
        // 蛋白质 4字节
        val proteinHex = itemHex.substring(68, 76)
        val protein: Double = MorreHelper.getWeightKgInt(proteinHex) * 1.0 / 10
        // 脂肪 4字节
        val fatHex = itemHex.substring(76, 84)
        val fat: Double = MorreHelper.getWeightKgInt(fatHex) * 1.0 / 10
        // 饱和脂肪酸 4字节
        val saturatedFatHex = itemHex.substring(84, 92)
        val saturatedFat: Double = MorreHelper.getWeightKgInt(saturatedFatHex) * 1.0 / 10
        // 反式脂肪酸 4字节
        val transFatHex = itemHex.substring(92, 100)
        val transFat: Double = MorreHelper.getWeightKgInt(transFatHex) * 1.0 / 10
        // 碳水化合物 4字节
        val carbohydratesHex = itemHex.substring(100, 108)
        val carbohydrates: Double = MorreHelper.getWeightKgInt(carbohydratesHex) * 1.0 / 10
        // 纤维 4字节
        val fiberHex = itemHex.substring(108, 116)
        val fiber: Double = MorreHelper.getWeightKgInt(fiberHex) * 1.0 / 10
        // 糖 4字节
        val sugarHex = itemHex.substring(116, 124)
        val sugar: Double = MorreHelper.getWeightKgInt(sugarHex) * 1.0 / 10
        // 胆固醇 4字节
        val cholesterolHex = itemHex.substring(124, 132)
        val cholesterol: Double = MorreHelper.getWeightKgInt(cholesterolHex) * 1.0 / 10
        // 钠 4字节
        val sodiumHex = itemHex.substring(132, 140)
        val natrium: Double = MorreHelper.getWeightKgInt(sodiumHex) * 1.0 / 10
        foodInfo.calories = calories
        foodInfo.protein = protein
        foodInfo.totalFat = fat
        foodInfo.saturatedFat = saturatedFat
        foodInfo.transFat = transFat
        foodInfo.totalCarbohydrates = carbohydrates
        foodInfo.dietaryFiber = fiber
        foodInfo.sugars = sugar
        foodInfo.cholesterol = cholesterol
        foodInfo.sodium = natrium
        val foodScaleGeneralHistory = LFFoodScaleGeneral()
        foodScaleGeneralHistory.foodInfo = foodInfo
        foodScaleGeneralHistory.unit = unit
        foodScaleGeneralHistory.lfWeightKg = weight
        foodScaleGeneralHistory.timeStamp = timeStamp
        // One callback per record; the interface gets both the parsed record and the formatted
        // time from BleTimings.getTime.
        foodHistoryDataInterface?.monitorHistoryData(foodScaleGeneralHistory, time)
    }
    /**
     * 同步历史数据完成 - 监听数据解析数组完成状态数据
     */
    fun onReceiverMemberFoodHistoryEnd() {
        // Reads the accumulated stringBuffer without clearing it; any trailing fragment shorter
        // than 140 chars is ignored by the integer division below.
        val tooData = stringBuffer
        if (tooData != null) {
            val totalHex = tooData.toString()
            // For example, 420 buffered chars give 3 records, and 430 chars also give 3, because
            // the extra 10 chars are dropped.
            val num = totalHex.length / 140
            Logger.d("syncMemberFoodHistory 收到历史数据为：$num 条")
            for (i in 0 until num) {
                val item = totalHex.substring(i * 140, (i + 1) * 140)
                this.onFoodHistorySync(item)
            }
        }
        // The end callback is sent even when the buffer was null or held no complete record, so
        // listeners always see the sync finish.
        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
    }
    fun clearFoodHistoryList(){
        foodHistoryList.clear()
        Logger.d("$TAG clearFoodHistoryList local cache")
    }

    // 解析用户ID与成员ID列表，剩余数据递归处理
    fun MorreDealWithMemberIdAndUserId(reciveStr: String, settingModelArray: MutableList<PPKorreUserModel>) {
        // The frame layout is a 64-byte user id (128 hex chars), a 1-byte member count (2 chars),
        // then count × 64-byte member ids. The string must be longer than the 130-char header to
        // be parsed; a shorter remainder ends the recursion. Every member id found is paired with
        // the user id of its block.
        if (reciveStr.length > 130) {
            val userIdHexStr = reciveStr.substring(0, 2 * 64) // 创建一个新的字符串，提取reciveStr从索引0到2 * 64的子字符串
            val userId = ByteUtil.hexStringToString(userIdHexStr) // 将hex字符串转换为字符串

            // The count is read as hex, so "02" means two members; a count larger than the member
            // data present makes substring throw inside the loop.
            val userCountHexStr = reciveStr.substring(2 * 64, 2 * 64 + 1 * 2)
            val userCount = ByteUtil.hexToTen(userCountHexStr) // 将hex字符串转换为十进制数字

            val dataHexStr = reciveStr.substring(2 * 64 + 1 * 2)

            // A block must carry at least one full member id after its header; otherwise the block
            // and anything after it are skipped without an error.
            if (dataHexStr.length >= 2 * 64) {
                for (i in 0 until userCount) {
                    val settingModel = PPKorreUserModel()
                    settingModel.userID = userId

                    val startIndex = 2 * 64 * i
                    val endIndex = 2 * 64 * (i + 1)
                    val memberIdHexStr = dataHexStr.substring(startIndex, endIndex)
                    val memberId = ByteUtil.hexStringToString(memberIdHexStr) // 将hex字符串转换为字符串

                    settingModel.memberID = memberId

                    Logger.d("$TAG MorreDealWithMemberIdAndUserId  userId = $userId memberId = $memberId")

                    settingModelArray.add(settingModel)
                }

                // This skips the header plus count member ids. With count 2 it skips 130 + 256 =
                // 386 chars, and the next user block is parsed from that point.
                val remainingDataHexStr = reciveStr.substring(2 * 64 * userCount + (2 + 2 * 64))
                MorreDealWithMemberIdAndUserId(remainingDataHexStr, settingModelArray) // 递归调用处理剩余数据

                println(settingModelArray) // 输出结果
            }
        }
    }
    // Function to set up food user information interface
    fun setFoodUserInfoInterface(foodInfoInterface: PPFoodInfoInterface?) {
        this.foodInfoInterface = foodInfoInterface
    }
    // Function to process food history data
    fun processFoodHistoryData(receiverData: String) {
        // Byte 2 of an F2 "0E" frame selects the history sub-step, and byte 3 (chars 6–8) holds
        // that step's result code; the frame must be at least 4 bytes long for most branches.
        val indexString = receiverData.substring(2 * 2, 2 * 3)

        when (indexString) {
            "01" -> {
                val result = receiverData.substring(2 * 3, 2 * 4)
                if (result == "00") {
                    Logger.d("syncMemberFoodHistory 确认同步历史数据成功")
                } else {
                    Logger.e("syncMemberFoodHistory 确认同步历史数据失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "02" -> {
                val result = receiverData.substring(2 * 3, 2 * 4)
                if (result == "00") {
                    Logger.d("syncMemberFoodHistory 历史数据用户信息确认发送成功")
                    // A successful acknowledgement of the member-history request moves the sync
                    // forward by asking the delegate for the history itself.
                    getDelegate()?.syncMemberFoodHistory()
                } else {
                    Logger.e("syncMemberFoodHistory 历史数据用户信息确认发送失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "04" -> {
                // The delegate is told about the end first; the buffered records are then parsed
                // and reported, followed by monitorHistoryEnd.
                getDelegate()?.syncMemberFoodHistoryEnd()
                onReceiverMemberFoodHistoryEnd()
            }
            "07" -> {
                val result = receiverData.substring(2 * 3, 2 * 4)
                // A "00" result needs no action; only "01" reports failure, and any other code is
                // ignored.
                if (result == "00") {
                } else if (result == "01") {
                    Logger.e("syncUserFoodHistory 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "08" -> {
                val result = receiverData.substring(2 * 3, 2 * 4)
                if (result == "00") {
                    Logger.d("syncUserFoodHistory 用户历史数据用户ID数据下发 接收完成")
                    getDelegate()?.syncUserFoodHistory()
                } else if (result == "01") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                } else if (result == "02") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 用户未找到")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "0A" -> {
                val result = receiverData.substring(2 * 3, 2 * 4)
                // Clearing the buffer right after the snapshot means each user's history chunk
                // starts fresh for the next round of "00" data frames.
                val currentReciverData = stringBuffer.toString()
                clearStringBuffer()
                /**
                 * 判断当前接收数据是否为空，如果为空就是没有数据
                 */
                if (currentReciverData.isEmpty()) {
                    getDelegate()?.syncUserFoodHistoryEnd(true)
                    Logger.e("syncUserHistory 历史数据为空")
                    foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                } else {
                    // Non-empty chunks are collected across rounds. A "00" result only logs and
                    // waits for the next user's data; any other result finishes the sync and
                    // parses every collected chunk in order.
                    historyList.add(currentReciverData)
                    if (result == "00") {
                        Logger.d("syncUserFoodHistory 当前用户历史数据发送完成")
                    } else {
                        getDelegate()?.syncUserFoodHistoryEnd(true)
                        Logger.d("syncUserFoodHistory 历史数据全部接收完成")
                        if (historyList.isNotEmpty()) {
                            historyList.forEach { itemHistory ->
                                if (itemHistory != null) {
                                    this.onUserFoodHistorySync(itemHistory)
                                }
                            }
                        } else {
                            Logger.d("syncUserHistory 当前历史数据为空")
                        }
                        // Clearing the list here means a later sync does not re-report this
                        // round's records.
                        historyList.clear()
                        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                    }
                }
            }
        }
    }

    // Function to process coffee scale data
    private fun parseCoffeeScaleData(hexData: String): PPCoffeeScaleDataModel? {
        // 检查数据包最小长度：19字节 * 2 = 38字符
        if (hexData.length < 38) {
            // Frames shorter than 19 bytes (38 hex chars) yield no model, and protocoDataF3Morre
            // then sends no coffee callback.
            return null
        }

        // 将16进制字符串转换为字节数组
        val bytes = ByteUtil.hexToByte(hexData)
        
        // 检查字节数组长度
        if (bytes.size < 19) {  // BLE头部2字节 + 数据17字节
            return null
        }

        // Field layout: byte 2 holds mode flags, byte 3 holds stage and sign flags, byte 4 the
        // unit, bytes 5–6 the flow rate, 7–8 the timer, 9–10 a ratio, 11–12 and 13–14 weights,
        // 15–16 the removed weight and 17–18 the cup weight. All two-byte values are
        // little-endian.
        val coffeeScale = PPCoffeeScaleDataModel()

        // 转换各个状态字节为二进制字符串
        val coffeeMode = String.format("%02x", bytes[2])
        // Byte 3 is split by character position in its binary string: chars 4–7 give the four-bit
        // stage code, char 3 the sign applied to the bytes 13–14 weight, and char 2 the sign of
        // the removed weight. The non-null assertion throws if the helper returns null.
        val timerBinary = DateUtil.getBinaryStrByHexStr(String.format("%02x", bytes[3]))!!
        val sign891011 = timerBinary.substring(4, 8)
        val timerCal = timerBinary.substring(3, 4)
        val removedSign = timerBinary.substring(2, 3)
        val coffeeModeBinary = DateUtil.getBinaryStrByHexStr(coffeeMode)!!
        // Byte 2 is split the same way: chars 6–7 give the brew mode, 4–5 the timer state, 2–3 the
        // weighing state, char 1 the plus flag and char 0 the sub-mode. A pattern with no matching
        // branch leaves that field at the model's default.
        val modeSign = coffeeModeBinary.substring(6, 8)
        val timerSign = coffeeModeBinary.substring(4, 6)
        val weightStatusSign = coffeeModeBinary.substring(2, 4)
        val plusSign = coffeeModeBinary.substring(1, 2)
        val subModeSign = coffeeModeBinary.substring(0, 1)

        // 解析子模式
        if (subModeSign.equals("0")) {
            coffeeScale.coffeeStageSubMode = PPMorreState.PPCoffeeStageSubMode.IDLE;
        } else if (subModeSign.equals("1")) {
            coffeeScale.coffeeStageSubMode = PPMorreState.PPCoffeeStageSubMode.WAITING_FOR_PEELING;
        }

        // 解析正负
        if(plusSign == "0") {
            // A "0" flag means positive, so plus is true; the value is stored as-is and not
            // applied to any weight here.
            coffeeScale.plus = true;
        }else if(plusSign == "1"){
            coffeeScale.plus = false;
        }

        // 解析称重状态
        when(weightStatusSign) {
            "00" -> coffeeScale.weightStatus = PPMorreState.PPWeightStatus.REAL_TIME
            "01" -> coffeeScale.weightStatus = PPMorreState.PPWeightStatus.STABLE
            "10" -> coffeeScale.weightStatus = PPMorreState.PPWeightStatus.OVERLOAD
        }

        // 解析计时器状态
        when(timerSign) {
            "00" -> coffeeScale.timerStatus = PPMorreState.PPTimerStatus.IDLE
            "01" -> coffeeScale.timerStatus =  PPMorreState.PPTimerStatus.START
            "10" -> coffeeScale.timerStatus =  PPMorreState.PPTimerStatus.PAUSED
            "11" -> coffeeScale.timerStatus =  PPMorreState.PPTimerStatus.TIMEOUT
        }

        // 解析咖啡模式
        when(modeSign) {
            "00" -> coffeeScale.currentMode = PPMorreState.PPCoffeeCurrentMode.POUR_OVER_1
            "01" -> coffeeScale.currentMode = PPMorreState.PPCoffeeCurrentMode.POUR_OVER_2
            "10" -> coffeeScale.currentMode = PPMorreState.PPCoffeeCurrentMode.ESPRESSO
            }


        // Maps the four-bit stage code to a stage; for example, "0101" becomes POURING. Codes
        // 1000–1111 match no branch, so coffeeStage stays at its default and the frame is handled
        // as a non-SHOW_RATIO frame below.
        when (sign891011) {
            "0111" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.SHOW_RATIO
                Logger.d(TAG, "Coffee stage: SHOW_RATIO (sign891011: $sign891011)")
            }
            "0000" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.SET_RATIO
                Logger.d(TAG, "Coffee stage: SET_RATIO (sign891011: $sign891011)")
            }
            "0001" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.PLACE_POT
                Logger.d(TAG, "Coffee stage: PLACE_POT (sign891011: $sign891011)")
            }
            "0010" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.PLACE_FILTER
                Logger.d(TAG, "Coffee stage: PLACE_FILTER (sign891011: $sign891011)")
            }
            "0011" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.ADD_COFFEE
                Logger.d(TAG, "Coffee stage: ADD_COFFEE (sign891011: $sign891011)")
            }
            "0100" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.WAIT_WATER
                Logger.d(TAG, "Coffee stage: WAIT_WATER (sign891011: $sign891011)")
            }
            "0101" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.POURING
                Logger.d(TAG, "Coffee stage: POURING (sign891011: $sign891011)")
            }
            "0110" -> {
                coffeeScale.coffeeStage = PPMorreState.PPCoffeeStage.FINISHED
                Logger.d(TAG, "Coffee stage: FINISHED (sign891011: $sign891011)")
            }
        }

        // 单位 (1字节)
        val unit = UnitUtil.unitKorre2PPUnit(bytes[4])
        // Numeric values are little-endian tenths: for example, bytes 5–6 of 0x2C 0x01 give 300,
        // stored as a flow rate of 30.0. The timer in bytes 7–8 is kept as a whole number.
        coffeeScale.unit = unit

        // 流速 (2字节，除以10)
        coffeeScale.flowRate = ((bytes[5].toInt() and 0xFF) or ((bytes[6].toInt() and 0xFF) shl 8)) / 10.0
        
        // 计时器 (2字节)
        coffeeScale.timerDuration = (bytes[7].toInt() and 0xFF) or ((bytes[8].toInt() and 0xFF) shl 8)

        // 解析符号
        val sign = if (timerCal == "0") 1.0 else -1.0

        // 根据咖啡阶段处理权重数据
        if (coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.SHOW_RATIO) {
            // 咖啡水比: 2字节，除以10
            val ratio = ((bytes[9].toInt() and 0xFF) or ((bytes[10].toInt() and 0xFF) shl 8)) / 10.0
            // In SHOW_RATIO frames, bytes 9–16 are reinterpreted. Bytes 9–10 become the
            // coffee-to-water ratio, bytes 11–12 the total water and bytes 13–14 the liquid
            // weight, while weight stays at its default.
            coffeeScale.coffeeWaterRatio =  ratio

            // 注入水量: 2字节
            coffeeScale.totalWaterWeight =  ((bytes[11].toInt() and 0xFF) or ((bytes[12].toInt() and 0xFF) shl 8)) / 10.0

            // 咖啡液重: 2字节
            coffeeScale.coffeeLiquidWeight = ((bytes[13].toInt() and 0xFF) or ((bytes[14].toInt() and 0xFF) shl 8)) / 10.0 * sign

            // 显示咖啡粉重使用上一次的缓存值
            coffeeScale.coffeeWeight = coffeeWeight

        } else {
            // 注水重量: 2字节
            coffeeScale.weight =  ((bytes[11].toInt() and 0xFF) or ((bytes[12].toInt() and 0xFF) shl 8)) / 10.0
            
            // 咖啡粉重: 2字节
            coffeeScale.coffeeWeight =  ((bytes[13].toInt() and 0xFF) or ((bytes[14].toInt() and 0xFF) shl 8)) / 10.0 * sign
            // Only a FINISHED frame updates the cached coffee weight, so a SHOW_RATIO frame that
            // follows shows the final powder weight rather than an in-progress value.
            if (coffeeScale.coffeeStage ==  PPMorreState.PPCoffeeStage.FINISHED){
                coffeeWeight =  coffeeScale.coffeeWeight
            }
        }
        // In espresso mode the liquid weight always equals the bytes 11–12 weight with the byte 3
        // sign, replacing any SHOW_RATIO value set above.
        if ( coffeeScale.currentMode == PPMorreState.PPCoffeeCurrentMode.ESPRESSO){
            coffeeScale.coffeeLiquidWeight =  Math.abs(coffeeScale.weight) * sign
        }

        // Outside POUR_OVER_2, bytes 9–10 are the brew ratio in every stage except SHOW_RATIO, and
        // each read refreshes the cache used by the next SHOW_RATIO frame.
        if (coffeeScale.currentMode !==  PPMorreState.PPCoffeeCurrentMode.POUR_OVER_2) {
            if (coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.SHOW_RATIO) {
                coffeeScale.brewRatio =  brewRatio
            } else {
                // 冲煮比例: 2字节，除以10
                coffeeScale.brewRatio =  ((bytes[9].toInt() and 0xFF) or ((bytes[10].toInt() and 0xFF) shl 8)) / 10.0
                brewRatio =  coffeeScale.brewRatio
            }
        }

        // POUR_OVER_2 frames get the same ratio handling, with SET_RATIO spelled out explicitly;
        // the branch also copies the weight into totalWaterWeight for the later stages.
        if (coffeeScale.currentMode ===  PPMorreState.PPCoffeeCurrentMode.POUR_OVER_2) {
            if (coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.SET_RATIO) {
                // 冲煮比例: 2字节，除以10
                coffeeScale.brewRatio =  ((bytes[9].toInt() and 0xFF) or ((bytes[10].toInt() and 0xFF) shl 8)) / 10.0
                brewRatio =  coffeeScale.brewRatio

            } else if (coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.SHOW_RATIO) {
                coffeeScale.brewRatio =  brewRatio
            } else {
                // 冲煮比例: 2字节，除以10
                coffeeScale.brewRatio =  ((bytes[9].toInt() and 0xFF) or ((bytes[10].toInt() and 0xFF) shl 8)) / 10.0
                brewRatio =  coffeeScale.brewRatio
            }

            // 等待注水、注水中和完成阶段，使用原始重量作为注水重量
            if(coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.WAIT_WATER || coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.POURING || coffeeScale.coffeeStage == PPMorreState.PPCoffeeStage.FINISHED) {

                // During WAIT_WATER, POURING and FINISHED, totalWaterWeight is the plain bytes
                // 11–12 weight, because this branch only runs outside SHOW_RATIO where the
                // SHOW_RATIO water value is not set.
                coffeeScale.totalWaterWeight = coffeeScale.weight
            }
        }

        Logger.d("coffeeStage:${coffeeScale.coffeeStage} brewRatio:$brewRatio : "+ coffeeScale.brewRatio)
        // 倒出去重量: 2字节
        val originalRemovedWeight = ((bytes[15].toInt() and 0xFF) or ((bytes[16].toInt() and 0xFF) shl 8)) / 10.0
        // The magnitude comes from bytes 15–16 and the sign from char 2 of the byte 3 string; for
        // example, a raw value of 125 with the flag set gives -12.5.
        if (removedSign.equals("0")) {
            coffeeScale.removedWeight = originalRemovedWeight
        } else {
            coffeeScale.removedWeight = originalRemovedWeight * -1.0
        }
        // cupWeight
        coffeeScale.cupWeight = (((bytes[18].toInt() and 0xFF) shl 8) or (bytes[17].toInt() and 0xFF)) / 10.0

        Logger.d("flowRate:${coffeeScale.flowRate} timerDuration:${coffeeScale.timerDuration} coffeeWaterRatio:${coffeeScale.coffeeWaterRatio} " +
                "totalWaterWeight:${coffeeScale.totalWaterWeight} coffeeLiquidWeight:${coffeeScale.coffeeLiquidWeight} brewRatio:${coffeeScale.brewRatio} weight:${coffeeScale.weight} coffeeWeight:${coffeeScale.coffeeWeight} removedWeight:${coffeeScale.removedWeight} cupWeight:${coffeeScale.cupWeight}")
        // The returned model also carries cupWeight from bytes 17–18, read little-endian in the
        // same way as the other two-byte fields.
        return coffeeScale
    }
    
    /**
     * 处理F3通知数据（重量、去皮结果、咖啡秤数据）
     */
    fun protocoDataF3Morre(reciveData: String?, generalFood: LFFoodScaleGeneral?) {
        // A null frame does nothing. Byte 0 is the notification tag: "12" is a weight report, "13"
        // a tare reply and "14" a coffee snapshot; other tags are ignored.
        reciveData?.let {
            val deviceNotifyTag = it.substring(2 * 0, 2 * 1)
            when (deviceNotifyTag) {
                "12" -> {
                    this.onWeightDataProtocal(it, generalFood)
                }
                "13" -> {
                    // The tare outcome is reported only when byte 2 is "01"; byte 3 "02" reports
                    // success, "03" reports failure, and any other pair produces no callback.
                    val zeroResult = it.substring(2 * 2, 2 * 3)
                    val weightResult = it.substring(2 * 3, 2 * 4)
                    if (zeroResult == "01"){
                        if (weightResult == "02"){
                            /**
                             * 去皮结果回调-成功
                             */
                            dataChangeListener?.zeroClearing(true,deviceModel)
                        }else if (weightResult == "03"){
                            dataChangeListener?.zeroClearing(false,deviceModel)
                        }
                    }
                }
                "14" -> {
                    // Parsing runs even with no coffee listener registered, so the brewRatio and
                    // coffeeWeight caches stay current either way.
                    val coffeeScaleData =  parseCoffeeScaleData(it)
                    if (null != coffeeScaleData) {
                        coffeeScaleDataChangeListener?.onCoffeeScaleDataReceived(coffeeScaleData, deviceModel)
                    }
                }      //咖啡秤专用0x14命令数据解析
                else -> {}
            }
        }

    }
    fun receiverUserInfoList() {
        // Parses the user list from the buffered "00" frames; the buffer is not cleared here, so
        // its owner must reset it before the next transfer.
        val userInfoListHex = stringBuffer.toString()
        val settingModelArray = ArrayList<PPKorreUserModel>()
        MorreDealWithMemberIdAndUserId(userInfoListHex, settingModelArray)
        // The success callback fires even when parsing found no users, and then passes an empty
        // list.
        foodUserInfoInterface?.getFoodUserListSuccess(settingModelArray)
    }
    override fun protocoDataF1(reciveData: String) {
        // Byte 0 selects the reply. The three tags handled here return early, and every other tag
        // goes to the base parser.
        val notifyTag = reciveData.substring(2 * 0, 2 * 1)
        when (notifyTag) {
            "57" -> {
                // The result byte is read as a number, and the callback gets true only for 0; any
                // nonzero code counts as failure.
                val resultChangeMode2 = ByteUtil.hexToTen(reciveData.substring(2 * 2, 2 * 3))
                Logger.i("再来一杯/切换手冲2模式结果：resultChangeMode2 = $resultChangeMode2")
                changeMode2Result?.invoke(resultChangeMode2 == 0)
                return
            }
            "45" -> {
                val rgbMode = ByteUtil.hexToTen(reciveData.substring(2 * 2, 2 * 3))
                val rgbState = ByteUtil.hexToTen(reciveData.substring(2 * 3, 2 * 4))
                // The three colors are 3-byte hex strings at bytes 4–6, 7–9 and 10–12, passed on
                // undecoded; the frame needs at least 13 bytes.
                val firstColorHex = reciveData.substring(2 * 4, 2 * 7)
                val secondColorHex = reciveData.substring(2 * 7, 2 * 10)
                val thirdColorHex = reciveData.substring(2 * 10, 2 * 13)
                if (modeChangeInterface != null) {
                    modeChangeInterface?.getRGBModeCallBack(rgbMode, rgbState, firstColorHex, secondColorHex, thirdColorHex)
                }
                return
            }
            "39" -> {
                // Result "01" maps to 1 (failure), while "00" and any other code map to 0, so the
                // callback receives only 0 or 1.
                val result = reciveData.substring(2 * 2, 2 * 3)
                var rgbResult = 0
                if (result == "00") {
                    Logger.d("$TAG rgbBack 设置RGB显示模式：设置成功")
                } else if (result == "01") {
                    Logger.d("$TAG rgbBack 设置RGB显示模式：设置失败")
                    rgbResult = 1
                } else {
                    Logger.d("$TAG rgbBack 设置RGB显示模式：获取成功")
                }
                if (modeChangeInterface != null) {
                    modeChangeInterface?.setRGBCallBack(rgbResult)
                }
                return
            }
        }
        super.protocoDataF1(reciveData)
    }
    override fun protocoDataF2(reciveData: String) {

        // Byte 0 is the F2 command index. "00" frames carry bulk payload, and the others are
        // command replies whose sub-command sits in byte 2 and result in byte 3.
        val indexString = reciveData.substring(2 * 0, 2 * 1)

        // Frequent "00" data frames are left out of this info log, and some are logged at verbose
        // level further down.
        if (indexString != "00")
        {
            Logger.i("protocoDataF2--------- reciveData---------  $reciveData")
        }

        when (indexString) {
            "0D" -> {
                val result = reciveData.substring(2 * 2, 2 * 3)

                when (result) {
                    "01" -> {
                        // A successful start acknowledgement asks the delegate to send the food
                        // info itself; the outcome later arrives as sub-command "02".
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                            Logger.d("syncFoodInfo 开始食物信息确认成功")
                            getDelegate()?.syncFoodInfo()
                        } else {
                            Logger.d("syncFoodInfo 开始食物信息确认失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                    "02" -> {
                        // Only result "00" counts as success; "03" also goes to syncFoodInfoFail,
                        // and codes not listed produce no callback.
                        val indexString = reciveData.substring(2 * 3, 2 * 4)
                        when (indexString) {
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
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                            Logger.d("deleteFoodInfo 删除食物成功")
                            foodInfoInterface?.deleteFoodInfoSuccess()
                        } else {
                            Logger.d("deleteFoodInfo 删除食物失败")
                            foodInfoInterface?.deleteFoodInfoFail()
                        }
                    }
                    "05" -> {
                        // For the food-list reply, result "01" marks the end of the transfer; the
                        // buffered payload is parsed only then, and any other result just logs.
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "01"
                        if (isSuccess) {
                            Logger.d("getFoodList 结束")
                            getDelegate()?.getFoodListEnd()
                            val tooData = stringBuffer
                            if (tooData != null && tooData.isNotEmpty()) {
                                val totalHex = tooData.toString()
                                // The buffered list begins with a 1-byte count followed by 21-byte
                                // entries (42 hex chars): a 1-byte food number and a 20-byte
                                // remote id. For example, a count of 3 needs 126 chars after the
                                // count byte.
                                val foodNo = ByteUtil.hexToTen(totalHex.substring(2 * 0, 2 * 1))
                                Logger.d("getFoodList number: $foodNo")
                                val valueHex = totalHex.substring(2 * 1)

                                var list = ArrayList<PPKorreFoodInfo>()
                                for (i in 0 until foodNo) {
                                    val item = valueHex.substring(42 * i, 42 * (i + 1))

                                    val foodInfo = PPKorreFoodInfo()
                                    val foodNoHex = item.substring(0, 2 * 1)
                                    foodInfo.foodNo = ByteUtil.hexToTen(foodNoHex)
                                    // The id is everything after the food-number byte in the
                                    // 42-char slice, so each entry decodes exactly its 20 id
                                    // bytes.
                                    val foodRemoteIdStr = ByteUtil.hexStringToString(item.substring(2 * 1))
                                    foodInfo.foodRemoteId = foodRemoteIdStr
                                    list.add(foodInfo)
                                }
                                foodInfoInterface?.getFoodNumberList(list)
                            }else{
                                Logger.e("秤端没有食物数据")
                                // An empty or null buffer still reports an empty list, so callers
                                // always get an answer once the end reply arrives.
                                foodInfoInterface?.getFoodNumberList(ArrayList())
                            }
                        } else {
                            Logger.e("getFoodList 失败")
                        }
                    }
                }
            }
            "0E" -> {
                this.processFoodHistoryData(reciveData)
            }
            "0F" -> {
                // Nutrient sync mirrors the "0D" food-info flow: a start acknowledgement triggers
                // the delegate send, and sub-command "02" carries the final result.
                val nindexString = reciveData.substring(2 * 2, 2 * 3)

                when (nindexString) {
                    "01" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                            Logger.d("syncFoodNutrient 开始食物信息确认成功")
                            getDelegate()?.syncFoodNutrient()
                        } else {
                            Logger.d("syncFoodNutrient 开始食物信息确认失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                    "02" -> {
                        val indexStr = reciveData.substring(2 * 3, 2 * 4)
                        when (indexStr) {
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
            }
            "10" -> {
                // User-info replies. Several sub-commands only report failures, since their
                // success branches are empty. "05" with result "01" ends a user-list transfer and
                // parses the buffered data.
                val indexString = reciveData.substring(2 * 2, 2 * 3)

                when (indexString) {
                    "01" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                        } else {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "02" -> {
                        val result = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (result) {
                            userInfoInterface?.syncUserInfoSuccess()
                        } else {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "03" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                        } else {
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }
                    "04" -> {
                        val result = reciveData.substring(2 * 3, 2 * 4)
                        if (result == "00") {
                        }
                    }

                    "05" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "01"
                        if (isSuccess) {
                            receiverUserInfoList()
                        } else {
                            Logger.d("getFoodUserList 失败")
                            foodUserInfoInterface?.getFoodUserListFail()
                        }
                    }
                    "06" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                        } else {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }
                    }
                    "07" -> {
                        val isSuccess = reciveData.substring(2 * 3, 2 * 4) == "00"
                        if (isSuccess) {
                            userInfoInterface?.confirmCurrentUserInfoSuccess()
                        } else {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }
                    }
                }
            }
            "00" -> {
                // The send tag from the delegate decides whether a "00" frame is buffered. For
                // tags 12, 13 and 15 the payload after byte 1 is appended as-is; any other tag, or
                // no delegate, goes to the base parser.
                val deviceSendTag = getDelegate()?.getSendTag()
                if (deviceSendTag != null && deviceSendTag == 12) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    stringBuffer?.append(reciveData.substring(2 * 2))
                } else if (deviceSendTag != null && deviceSendTag == 13) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    stringBuffer?.append(reciveData.substring(2 * 2))
                } else if (deviceSendTag != null && deviceSendTag == 14) {
                    // For send tag 14, byte 1 is a frame index. A frame whose index was already
                    // seen is dropped, so repeated frames are not appended twice, and a null
                    // numberList drops every frame.
                    val valueIndex = reciveData.substring(2 * 1, 2 * 2)
                    val numbers = numberList
                    if (numbers == null || numbers.contains(valueIndex)) {
                        Logger.d("被过滤掉的历史数据原始数据： reciveData： $reciveData")
                        return
                    }
                    Logger.d("食物历史数据原始数据： reciveData： $reciveData")
                    // The index is recorded before the payload is appended, so the duplicate check
                    // depends on numberList being reset before each history transfer.
                    numberList?.add(valueIndex)
                    stringBuffer?.append(reciveData.substring(2 * 2))
                } else if (deviceSendTag != null && deviceSendTag == 15) {
                    Logger.v("protocoDataF2--------- reciveData---------  $reciveData")
                    stringBuffer?.append(reciveData.substring(2 * 2))
                } else {
                    super.protocoDataF2(reciveData)
                }
            }
            else -> {
                // Unknown command indexes are left to the base parser.
                super.protocoDataF2(reciveData)
            }
        }

    }
    /**
     * The record size depends on the device's calculation type: 48-byte records (96 hex chars) for
     * calcute8 devices and 20-byte records (40 chars) otherwise, all after a member-id header of
     * BleTimings.userIdMormalLen bytes. Each complete record goes to historyItem with the decoded
     * member id.
     */
    override fun onUserHistorySync(historyData: String) {
        if (!TextUtils.isEmpty(historyData)) {
            val calcute8 = PPScaleHelper.isCalcute8(deviceModel?.deviceCalcuteType?.type)
            if (calcute8) {
                Logger.d("$TAG syncHistory item historyData = $historyData")
                // The header length is in bytes, so it is doubled for hex; a string shorter than
                // the header makes substring throw.
                val memberIdMaxLen = BleTimings.userIdMormalLen * 2
                val dataLen = historyData.length - memberIdMaxLen
                val memberIdHex = historyData.substring(0, memberIdMaxLen)
                Logger.d("$TAG syncHistory item memberIdHex = $memberIdHex")
                val memberId = ByteUtil.hexStringToString(memberIdHex)
                Logger.d("$TAG syncHistory item memberId = $memberId")
                // 每条记录 48 字节，即 96 位
                val num = dataLen / 96
                // A trailing fragment shorter than one record is ignored; for example, 200 chars
                // after the header give 2 calcute8 records, with 8 chars dropped.
                if (num > 0) {
                    for (i in 0 until num) {
                        val item = historyData.substring(i * 96 + memberIdMaxLen, (i + 1) * 96 + memberIdMaxLen)
                        historyItem(memberId, item)
                    }
                }
            } else {
                Logger.d("$TAG syncHistory item historyData = $historyData")
                val memberIdMaxLen = BleTimings.userIdMormalLen * 2
                val dataLen = historyData.length - memberIdMaxLen
                val memberIdHex = historyData.substring(0, memberIdMaxLen)
                Logger.d("$TAG syncHistory item memberIdHex = $memberIdHex")
                val memberId = ByteUtil.hexStringToString(memberIdHex)
                Logger.d("$TAG syncHistory item memberId = $memberId")
                // 每条记录 20 字节，即 40 位
                val num = dataLen / 40
                if (num > 0) {
                    for (i in 0 until num) {
                        val item = historyData.substring(i * 40 + memberIdMaxLen, (i + 1) * 40 + memberIdMaxLen)
                        historyItem(memberId, item)
                    }
                }
            }
            return
        }
        Logger.i("$TAG syncHistory item historyData is null")
    }
    /**
     * Splits one member's buffered history chunk into 140-char food records after the member-id
     * header and parses each record through onFoodHistorySync.
     */
    fun onUserFoodHistorySync(historyData: String) {
        Logger.d("syncUserFoodHistory 历史数据")
        if (!TextUtils.isEmpty(historyData)) {
            Logger.d("syncUserFoodHistory item historyData = $historyData")
            // memberId 的十六进制长度
            val memberIdMaxLen = BleTimings.userIdMormalLen * 2
            // For example, a header plus 280 chars gives 2 records; a chunk no longer than the
            // header yields no records and no callback.
            val dataLen = historyData.length - memberIdMaxLen
            val memberIdHex = historyData.substring(0, memberIdMaxLen)
            Logger.d("syncUserFoodHistory item memberIdHex = $memberIdHex")
            var memberId = ByteUtil.hexStringToString(memberIdHex)
            Logger.d("syncUserFoodHistory item memberId = $memberId")
            /**
             * 用户历史数据结果
             * 时间戳 4字节
             * 单位 1字节
             * 餐次 1字节
             * foodID 20字节
             * 重量 4字节
             * 热量 4字节
             * 蛋白质 4字节
             * 脂肪 4字节
             * 饱和脂肪 4字节
             * 反式脂肪 4字节
             * 碳水化合物 4字节
             * 纤维 4字节
             * 糖 4字节
             * 胆固醇 4字节
             * 钠 4字节
             * 一共 70 个字节 即 140 位
             */
            val item_l = 70 * 2
            val num = dataLen / item_l
            if (num > 0) {
                for (i in 0 until num) {
                    val item = historyData.substring(i * item_l + memberIdMaxLen, (i + 1) * item_l + memberIdMaxLen)
                    this.onFoodHistorySync(item, memberId)
                }
            }
        } else {
            Logger.d("syncUserFoodHistory item historyData is null")
        }
    }

    /**
     * 接收秤端主动上报的重量数据
     */
    fun onWeightDataProtocal(reciveData: String, generalFood: LFFoodScaleGeneral?) {
        // Byte layout: byte 2 is the measure state, byte 3 the member type, bytes 4–5 the weight
        // and byte 7 the food number. The unit is taken from the whole frame by MorreHelper.
        val measureStateHex = reciveData.substring(2 * 2, 2 * 3)
        val memberTypeHex = reciveData.substring(2 * 3, 2 * 4)
        val measureStateBytes = ByteUtil.stringToBytes(measureStateHex)
        val measureState = measureStateBytes[0]
        val memberTypeBytes = ByteUtil.stringToBytes(memberTypeHex)
        val memberType = memberTypeBytes[0]

        // A fresh state object is created only when the caller passed one without a state. With a
        // null generalFood every assignment is skipped and no listener is called.
        if (generalFood?.scaleState == null){
            val foodScaleState = PPFoodScaleState()
            generalFood?.scaleState = foodScaleState
        }

        val foodScaleState = MorreHelper.updateMeasureState(measureState, memberType, generalFood?.scaleState)
        generalFood?.scaleState = foodScaleState


        // Bit 4 of the measure state sets thanZero to 0; for example, 0x13 has that bit set and
        // gives 0, while 0x03 gives 1.
        if (measureState.toInt() and 0x10 == 0x10) {     // bit4 置位时 thanZero 为 0
            generalFood?.thanZero = 0
        } else {
            generalFood?.thanZero = 1
        }

        //weightHex
        val weightHex = reciveData.substring(2 * 4, 2 * 6)
        // The weight uses the same accuracy scaling as history records: a raw 500 is stored as
        // 50.0 on a 0.01 g-accuracy model and 500.0 on others.
        val weightKgInt = MorreHelper.getWeightKgInt(weightHex)
        val weight: Double
        if (deviceModel?.deviceAccuracyType == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G){
            weight = weightKgInt * 1.0 / 10.0
        }else{
            weight = weightKgInt * 1.0
        }
        generalFood?.lfWeightKg = weight
        generalFood?.unit = MorreHelper.getPpUnitType(reciveData)

        Logger.d("$TAG onWeightDataProtocal lfWeightKg = "  + generalFood?.lfWeightKg + " unit = " + generalFood?.unit)

        // Byte 7 is parsed as hex into the food number, so "0A" is stored as 10.
        val valueIndex = reciveData.substring(2 * 7, 2 * 8)
        val foodNumber: Int = ByteUtil.hexToTen(valueIndex)
        generalFood?.foodNumber = foodNumber

        //发送监听
         if (generalFood !=  null){
             // The listener receives the caller's own object, updated in place, so later frames
             // overwrite the same instance.
             dataChangeListener?.processData(generalFood, deviceModel)
         }

    }
}
