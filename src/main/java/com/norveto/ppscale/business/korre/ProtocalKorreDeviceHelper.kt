/*
 * Parses food-scale notifications into listener callbacks and into delegate calls that drive the
 * next send step. analyticalDataKorre chooses the parser by characteristic UUID: fff1 frames go to
 * protocoDataF1, fff2 frames go to protocoDataF2, and every other channel goes to
 * protocoDataF3Korre for live weight and zero-calibration results. Frames are hex strings with two
 * characters per byte, so fields are read by substring offsets; byte 0 is the command, and most
 * replies carry a sub-command at characters 4..6 and a result code at 6..8. Multi-packet transfers
 * (user lists, food lists, history) arrive as command 00 packets appended to the inherited
 * stringBuffer, and an end frame later parses whatever the buffer holds. Callers reach the class
 * through one lazily built shared instance, and each analyticalDataKorre call overwrites
 * deviceModel.
 */
package com.norveto.ppscale.business.korre

import android.text.TextUtils
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.PPScaleDefine
import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPFoodScaleState
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor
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

class ProtocalKorreDeviceHelper : ProtocolParser() {

    companion object {
        /**
         * The lazy delegate builds this on first access and synchronizes that by default, so every
         * getInstance call returns the same parser. Its listener fields and buffers are therefore
         * shared by all callers.
         */
        private val sharedInstance: ProtocalKorreDeviceHelper by lazy {
            ProtocalKorreDeviceHelper()
        }

        fun getInstance(): ProtocalKorreDeviceHelper = sharedInstance
    }

    /**
     * Hands the Korre delegate singleton to the inherited parser. The result can be null, which is
     * why every delegate call below uses a safe call.
     */
    override fun getDelegate(): KorreDelegate? =
        KorreDelegate.instanceKorre

    var TAG = "Korre "

    /**
     * Receives live weight frames through processData and zero-calibration results through
     * zeroClearing. While it is null, those frames are still parsed but nothing is reported.
     */
    var dataChangeListener: FoodScaleDataChangeListener? = null

    var foodHistoryList: java.util.ArrayList<PPKorreFoodInfo> = java.util.ArrayList()

    var foodInfoInterface: PPFoodInfoInterface? = null//食物信息

    /**
     * Receives the parsed user list, or getFoodUserListFail, when a command 10 sub-command 05 end
     * frame arrives.
     */
    var foodUserInfoInterface: PPFoodUserInfoInterface? = null

    /**
     * Receives each decoded food history record, the end-of-history signal and failures from the
     * command 0E flows.
     */
    var foodHistoryDataInterface: PPFoodHistoryDataInterface? =
        null // 历史数据回调

    /**
     * 设置食物信息监听
     */
    fun setFoodUserInfoInterface(foodInfoInterface: PPFoodInfoInterface?) {
        // Stores the listener that the 0D and 0F replies and the food list result use.
        this.foodInfoInterface = foodInfoInterface
    }

    /**
     * 注册数据监听
     */
    fun registDataChangeListener(dataChangeListener: FoodScaleDataChangeListener?) {
        this.dataChangeListener = dataChangeListener
    }

    /**
     * 开始测量，这里只打印日志
     */
    fun startMeasure(back: PPBleSendResultCallBack?) {
        Logger.d(TAG + " startMeasure 启动测量")
    }

    /**
     * 解析数据
     */
    fun analyticalDataKorre(
        reciveData: String,
        deviceModel: PPDeviceModel,
        characterUUID: UUID,
        general: LFFoodScaleGeneral?
    ) {
        // Stored before parsing because weight scaling reads its accuracy type, history record
        // size reads its calculation type, and listener callbacks receive it.
        this.deviceModel = deviceModel
        when {
            // Matches against the lowercase string form of the UUID, so any characteristic whose
            // UUID contains fff1 is handled here.
            characterUUID.toString().contains("0000fff1") -> {
                Logger.d("protocoDataF1---------  reciveData---------  " + reciveData)
                protocoDataF1(reciveData)

            }
            characterUUID.toString().contains("0000fff2") -> {
                protocoDataF2(reciveData)
            }
            else -> {
                // Any characteristic that is neither fff1 nor fff2 is treated as the measurement
                // channel.
                protocoDataF3Korre(reciveData, general)
            }
        }
    }

    /**
     * 测量数据
     */
    fun protocoDataF3Korre(reciveData: String?, general: LFFoodScaleGeneral?) {
            // The first byte selects the command. A null frame matches no branch and is ignored,
            // and a frame shorter than two characters makes substring throw.
            when (reciveData?.substring(0, 2)) {
                "12" -> {
                    //重量
                    onWeightDataProtocal(reciveData!!, general)
                }
                "13" -> {
                    //校零数据
                    val testStatus = reciveData!!.substring(4, 6)
                    // Characters 4..6 hold the status byte and characters 6..8 hold the result
                    // byte.
                    val errorCode = reciveData.substring(6, 8)


                    // Only status 01 produces a callback. Result 02 reports zeroing success, 03
                    // reports failure, and any other result code is dropped.
                    if (testStatus == "01") {

                        when (errorCode) {
                            "02" -> {
                                dataChangeListener?.zeroClearing(true, deviceModel)
                            }
                            "03" -> {
                                //校零失败
                                dataChangeListener?.zeroClearing(false, deviceModel)
                            }
                        }
                    }
                }
            }

    }

    /**
     * 重量数据解析
     */
    fun onWeightDataProtocal(reciveData: String, general: LFFoodScaleGeneral?) {

        // Byte 2 carries weight-type flags and byte 3 carries measure-type flags. Each is
        // converted from its two hex characters to a single byte.
        val weightTypeHex =
            reciveData.substring(4, 6)
        val measureTypeHex =
            reciveData.substring(6, 8)
        val weightTypeByte = ByteUtil.stringToBytes(weightTypeHex)[0]
        val measureTypeByte = ByteUtil.stringToBytes(measureTypeHex)[0]

        // A fresh state is created first so that updateMeasureState receives a stored state
        // whenever general exists.
        if (general?.getScaleState() == null) {
            val state = PPFoodScaleState()
            general?.setScaleState(state)
        }
        // The state the helper returns replaces the stored one on general.
        val scaleState = KorreHelper.updateMeasureState(weightTypeByte, measureTypeByte, general?.getScaleState());
        general?.setScaleState(scaleState)
        //bit4:称重状态，0表示零重量，1表示/非零重量（称重单位使用公斤单位，中文键盘选择零单位也会放开此bit）
        val isThanZeroByte = weightTypeByte.toInt() and 0x10

        if ((isThanZeroByte) == 0x10) {
            general?.setThanZero(0)
        } else {
            general?.setThanZero(1)
        }

        // Characters 8..12 (bytes 4 and 5) hold the raw weight, which KorreHelper.getWeightKgInt
        // converts.
        val weightStr = reciveData.substring(8, 12)

        val weight = KorreHelper.getWeightKgInt(weightStr)

        // For the PPDeviceAccuracyTypePoint01G accuracy type the raw value is divided by ten, so a
        // raw 1234 becomes 123.4. Any other type, or a null deviceModel, keeps it as 1234.0.
        val weightkg = if (deviceModel?.getDeviceAccuracyType() == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {
            weight *1.0 /10.0
        } else {
            weight *1.0
        }
        general?.setLfWeightKg(weightkg)
        // The unit comes from the whole frame through KorreHelper, not from a fixed field read
        // here.
        general?.setUnit(KorreHelper.getPpUnitType(reciveData))

        Logger.d(TAG + " onWeightDataProtocal lfWeightKg = " + general?.getLfWeightKg() + " unit = " + general?.getUnit())

        //食物编号，第8个字节
        val countStr = reciveData.substring(14, 16)
        // Converts from hex to decimal, so "0A" becomes 10. A frame shorter than 16 characters
        // throws here, after the weight and unit were already set on general.
        val count = ByteUtil.hexToTen(countStr);
        general?.setFoodNumber(count);
        // Only a non-null general reaches the listener, together with the device model that
        // analyticalDataKorre stored.
        if(general!=null) {
            dataChangeListener?.processData(general, deviceModel)
        }
    }


    /**
     * ---------协议解析
     */
     override fun protocoDataF1(reciveData: String) {

        //前两个字节代表命令符 3字节代表 是否接收成功 00 成功 01 失败
        when (reciveData.substring(0, 2)) {
            "39" -> {
                // Command 39 answers a set-RGB-mode request. A result byte of 00 maps to state 0,
                // 01 maps to state 1, and any other value is reported as state 0.
                val state: Int
                when (reciveData.substring(4, 6)) {
                    "00" -> {
                        Logger.d(TAG +
                            " rgbBack 设置RGB显示模式：设置成功")
                        state = 0
                    }
                    "01" -> {
                        Logger.d(TAG +
                            " rgbBack 设置RGB显示模式：设置失败")
                        state = 1
                    }
                    else -> {
                        Logger.d(TAG +
                            " rgbBack 设置RGB显示模式：获取成功")
                        state = 0
                    }
                }
                this.modeChangeInterface?.setRGBCallBack(state)

            }
            "45" -> {
                // Command 45 returns the RGB mode. Byte 2 gives the mode and byte 3 the
                // brightness, both as integers. Three colors of three bytes each follow and stay
                // as six-character hex strings, for example characters 8..14 for the first color.
                // The frame must be at least 26 characters long.
                val mode = reciveData.substring(4, 6).toInt(16)
                val brightness = reciveData.substring(6, 8).toInt(16)
                val firstColor = reciveData.substring(8, 14)
                val secondColor = reciveData.substring(14, 20)
                val thirdColor = reciveData.substring(20, 26)
                this.modeChangeInterface?.getRGBModeCallBack(
                    mode,
                    brightness,
                    firstColor,
                    secondColor,
                    thirdColor
                )
            }
            else -> {
                // F1 commands not listed here fall back to the inherited parser.
                super.protocoDataF1(reciveData)
            }
        }
    }

     override fun protocoDataF2(reciveData: String) {
        // 前两个字节表示应答的命令id 第三个字节表示子命令 第四个字节表示结果
        val cmd = reciveData.substring(0, 2)
        // Command 00 data packets are skipped at info level because a single transfer can deliver
        // many of them.
        if (cmd != "00") {
            Logger.i("protocoDataF2--------- reciveData---------  " + reciveData)
        }
        when (cmd) {

            "00" -> {
                //数据分包下发，按当前发送类型拼接
                when (delegate?.sendTag) {
                    // For command 00 the payload after the first two bytes is appended to
                    // stringBuffer. sendTag tells which request is in progress, and tags 12, 13
                    // and 15 append every packet unchanged.
                    12, 13, 15 -> {
                        Logger.v("protocoDataF2--------- reciveData---------  " + reciveData)
                        stringBuffer?.append(reciveData.substring(4))
                    }
                    14 -> {
                        //按包序号去重
                        val packetNo = reciveData.substring(2, 4)
                        val numberList = this.numberList
                        if (numberList == null || numberList.contains(packetNo)) {
                            Logger.d("被过滤掉的历史数据原始数据： reciveData： " + reciveData)
                            return
                        }
                        Logger.d("食物历史数据原始数据： reciveData： " + reciveData)
                        this.numberList?.add(packetNo)
                        stringBuffer?.append(reciveData.substring(4))
                    }
                    else -> {
                        // For any other sendTag the inherited parser handles the data packet.
                        super.protocoDataF2(reciveData)
                    }
                }
            }

            "10" -> {
                // Command 10 manages users: characters 4..6 hold the sub-command and 6..8 the
                // result.
                when (reciveData.substring(4, 6)) {
                    "01" -> {
                        //增加用户信息确认

                        if (reciveData.substring(6, 8) == "00") {
                            // A successful confirm (sub-command 01) passes the next step to the
                            // delegate, not to a listener. The outcome of that step is handled
                            // under sub-command 02.
                            delegate?.syncFoodUserInfo()
                        } else {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "02" -> {
                        //增加用户信息

                        if (reciveData.substring(6, 8) == "00") {
                            userInfoInterface?.syncUserInfoSuccess()
                        } else {
                            userInfoInterface?.syncUserInfoFail()
                        }
                    }
                    "03" -> {
                        //删除用户信息确认

                        if (reciveData.substring(6, 8) == "00") {
                            // Deletion uses the same two steps: a successful 03 confirm calls the
                            // delegate's deleteFoodUserInfo, and 04 reports the outcome.
                            delegate?.deleteFoodUserInfo()
                        } else {
                            // Failure and success callbacks rebuild a PPUserModel from the
                            // delegate's current foodUserModel, so the listener learns which user
                            // and member the request was for. With a null delegate or model, the
                            // IDs are passed as null.
                            val model = PPUserModel.Builder()
                                .setUserID(delegate?.foodUserModel?.getUserID())
                                .setMemberId(delegate?.foodUserModel?.getMemberID())
                                .build();
                            userInfoInterface?.deleteUserInfoFail(model)
                        }
                    }
                    "04" -> {
                        //删除用户信息
                        if (reciveData.substring(6, 8) == "00") {
                            val model = PPUserModel.Builder()
                                .setUserID(delegate?.foodUserModel?.getUserID())
                                .setMemberId(delegate?.foodUserModel?.getMemberID())
                                .build();
                            userInfoInterface?.deleteUserInfoSuccess(model)
                        } else {
                            val model = PPUserModel.Builder()
                                .setUserID(delegate?.foodUserModel?.getUserID())
                                .setMemberId(delegate?.foodUserModel?.getMemberID())
                                .build();
                            userInfoInterface?.deleteUserInfoFail(model)
                        }
                    }

                    "05" -> {
                        //用户列表接收完成
                        if (reciveData.substring(6, 8) == "01") {
                            // Here the success code is 01, not 00 as in the other branches. On
                            // success the buffered packets are parsed as the user list.
                            receiverUserInfoList()
                        } else {
                            Logger.d("getFoodUserList 失败")
                            foodUserInfoInterface?.getFoodUserListFail()
                        }
                    }
                    "06" -> {
                        //设置当前用户
                        if (reciveData.substring(6, 8) == "00") {
                            // Setting the current user follows the same confirm-then-result
                            // pattern: success on 06 makes the delegate send, and 07 reports the
                            // outcome.
                            delegate?.currentFoodUserinfo()
                        } else {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }

                    }
                    "07" -> {
                        //同步当前用户信息结果
                        if (reciveData.substring(6, 8) == "00") {
                            userInfoInterface?.confirmCurrentUserInfoSuccess()
                        } else {
                            userInfoInterface?.confirmCurrentUserInfoFail()
                        }
                    }
                }
            }
            "0D" -> {
                //食物增加删除同步食物信息
                when (reciveData.substring(4, 6)) {
                    "01" -> {

                        //增加食谱数据确认
                        if (reciveData.substring(6, 8) == "00") {
                            Logger.d("syncFoodInfo 开始食物信息确认成功")
                            // Command 0D sub-command 01 success lets the delegate send the food
                            // data, and sub-command 02 then reports the result.
                            delegate?.syncFoodInfo()
                        } else {
                            Logger.d("syncFoodInfo 开始食物信息确认失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }


                    }

                    "02" -> {
                        //增加食谱数据
                        val errorCode = reciveData.substring(6, 8)
                        // Only result 00 calls syncFoodInfoSuccess. Each listed non-zero code
                        // calls syncFoodInfoFail, and an unlisted code produces no callback.
                        when (errorCode) {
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
                        // Deleting food reports success only on 00, and every other result is
                        // reported as failure.
                        if (reciveData.substring(6, 8) == "00") {
                            Logger.d("deleteFoodInfo 删除食物成功")
                            foodInfoInterface?.deleteFoodInfoSuccess()
                        } else {
                            Logger.d("deleteFoodInfo 删除食物失败")
                            foodInfoInterface?.deleteFoodInfoFail()
                        }
                    }

                    "05" -> {
                        //食物列表接收完成
                        if (reciveData.substring(6, 8) == "01") {
                            Logger.d("getFoodList 结束")
                            // The delegate is told that the list transfer ended before the buffer
                            // is parsed.
                            delegate?.getFoodListEnd()

                            val foodListString = stringBuffer?.toString()
                            if (foodListString != null && foodListString.isNotEmpty()) {
                                //解析食物列表
                                val foodInfoList: java.util.ArrayList<PPKorreFoodInfo> = java.util.ArrayList()
                                // The buffered payload starts with an item count in byte 0,
                                // followed by items of 21 bytes (42 hex characters). Each item is
                                // a one-byte food number and a 20-byte remote ID decoded from hex
                                // to text. For example, a buffer starting "02" needs 2 + 84
                                // characters, and a shorter buffer makes substring throw.
                                val number = foodListString.substring(0, 2).toInt(16)
                                Logger.d("getFoodList number: $number")
                                var foodInfoListString = foodListString.substring(2)

                                for (index in 0 until number) {
                                    val itemHex = foodInfoListString.substring(index * 42, (index + 1) * 42)
                                    val foodInfo = PPKorreFoodInfo()
                                    val foodNoString = itemHex.substring(0, 2)
                                    foodInfo.foodNo = ByteUtil.hexToTen(foodNoString)
                                    val foodRemoteIdString = itemHex.substring(2)
                                    foodInfo.foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdString)
                                    foodInfoList.add(foodInfo)
                                }
                                foodInfoInterface?.getFoodNumberList(foodInfoList)
                            } else {
                                // A success end frame with a null or empty buffer still reports an
                                // empty list, not no callback.
                                Logger.e("秤端没有食物数据")
                                val foodInfoList: java.util.ArrayList<PPKorreFoodInfo> = java.util.ArrayList()
                                foodInfoInterface?.getFoodNumberList(foodInfoList)
                            }

                        } else {
                            // On a failed end frame only a log entry is written, and
                            // foodInfoInterface gets no callback.
                            Logger.e("getFoodList 失败")
                        }
                    }
                }
            }
            "0E" -> {
                //食物历史数据
                processFoodHistoryData(reciveData)
            }
            "0F" -> {
                //食物营养信息同步
                when (reciveData.substring(4, 6)) {
                    "01" -> {
                        //食物营养信息确认
                        if (reciveData.substring(6, 8) == "00") {
                            Logger.d("syncFoodNutrient 开始食物信息确认成功")
                            // Command 0F repeats the 0D pattern for nutrient data and reports
                            // through the same syncFoodInfoSuccess and syncFoodInfoFail callbacks.
                            delegate?.syncFoodNutrient()
                        } else {
                            Logger.d("syncFoodNutrient 开始食物信息确认失败")
                            foodInfoInterface?.syncFoodInfoFail()
                        }
                    }

                    "02" -> {
                        //食物营养信息设置结果
                        val errorCode = reciveData.substring(6, 8)
                        // As in 0D sub-command 02, only 00 counts as success, and an unlisted code
                        // produces no callback.
                        when (errorCode) {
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

            else -> {
                // Commands not handled here go to the inherited parser.
                super.protocoDataF2(reciveData)
            }
        }

    }

    /**
     * Parses the buffered user list into one PPKorreUserModel per member. Each record is a 64-byte
     * user ID (128 hex characters), a one-byte member count, and that many 64-byte member IDs. The
     * method handles one record and recurses on the rest, so a count of 02 consumes 130 + 256
     * characters before the remainder is parsed. Parsing stops once 130 or fewer characters
     * remain, and a count larger than the members present makes substring throw.
     */
    fun korreDealWithMemberIdAndUserId(
        reciveStr: String,
        settingModelArray: MutableList<PPKorreUserModel>
    ) {
/**
 * 1.用户id 64个字节
 * 2.memberId个数 1个字节
 * 3.memberId 每个64个字节
 * 4.递归处理剩下用户信息
 */

        //判断数据合理性
        if (reciveStr.length > 130) {
            val userIdHex = reciveStr.substring(0, 128)
            val userId = ByteUtil.hexStringToString(userIdHex)

            val countHex = reciveStr.substring(128, 130)
            val count = countHex.toInt(16)

            // If fewer than one full member ID follows the count, this record and everything after
            // it are dropped.
            val memberIdList = reciveStr.substring(130)
            //判断是否含有用户信息的数据的合理性
            if (memberIdList.length >= 128) {
                for (i in 0 until count) {
                    val userModel = PPKorreUserModel()
                    userModel.setUserID(userId);
                    val memberIdStr =
                        memberIdList.substring(128 * i, 128 * (i + 1))
                    val memberId = ByteUtil.hexStringToString(memberIdStr)
                    userModel.setMemberID(memberId)
                    Logger.d(TAG + " korreDealWithMemberIdAndUserId  userId = " + userId + " memberId = " + memberId)
                    settingModelArray.add(userModel)
                }
                //递归处理剩下的用户信息
                val mRecorderStr = reciveStr.substring(130 + 128 * count)
                korreDealWithMemberIdAndUserId(mRecorderStr, settingModelArray)
                System.out.println(settingModelArray)
            }
        }
    }

    /**
     * 用户列表处理
     */
    fun receiverUserInfoList() {
        // Reads the packets that the 00 command appended to stringBuffer during the user list
        // transfer. The delegate hears that the list ended before the listener receives the parsed
        // users.
        val userInfoList = stringBuffer.toString()

        val array = arrayListOf<PPKorreUserModel>()
        korreDealWithMemberIdAndUserId(userInfoList,array);
        delegate?.getFoodUserListEnd()
        foodUserInfoInterface?.getFoodUserListSuccess(array)
    }



    /**
     * Splits one user's history string. A leading ID field of BleTimings.userIdMormalLen bytes
     * (twice that many hex characters) is decoded as the member ID, and fixed-size records after
     * it are passed to historyItem. Characters after the last full record are ignored.
     */
    override fun onUserHistorySync(historyData: String) {
        // 用户历史信息

        if (PPScaleHelper.isCalcute8(deviceModel?.getDeviceCalcuteType()?.getType())) {
            if (!TextUtils.isEmpty(historyData)) {
                Logger.d(TAG + " syncHistory item historyData = " + historyData)

                val userIdLen = BleTimings.userIdMormalLen * 2 / 2
                val userIdHexLen = userIdLen * 2
                // Everything after the ID field is record data. If historyData is shorter than the
                // ID field, subSequence throws.
                val needSendHexLen = historyData.length - userIdHexLen
                val memberIdHex = historyData.subSequence(0, userIdHexLen)
                Logger.d(TAG + " syncHistory item memberIdHex = " + memberIdHex)
                val memberId = ByteUtil.hexStringToString(memberIdHex.toString())
                Logger.d(TAG + " syncHistory item memberId = " + memberId)
                // On this branch records are 48 bytes, or 96 hex characters. For example, 200
                // characters after the ID give 2 records, and the last 8 are skipped.
                val familyItemLen = 48
                val familyHexLen = familyItemLen * 2
                val totalCount = needSendHexLen / familyHexLen
                if (totalCount > 0) {


                    for (item in 0 until totalCount) {
                        val itemHex = historyData.substring(userIdHexLen + item * familyHexLen, userIdHexLen + (item + 1) * familyHexLen)
                        historyItem(memberId, itemHex)
                    }

                }
            } else {
                Logger.d(TAG + " syncHistory item historyData is null")
            }
        } else {
            if (!TextUtils.isEmpty(historyData)) {
                Logger.d(TAG + " syncHistory item historyData = " + historyData)
                val userIdLen = BleTimings.userIdMormalLen * 2 / 2
                val userIdHexLen = userIdLen * 2
                val needSendHexLen = historyData.length - userIdHexLen
                val memberIdHex = historyData.subSequence(0, userIdHexLen)
                Logger.d(TAG + " syncHistory item memberIdHex = " + memberIdHex)
                val memberId = ByteUtil.hexStringToString(memberIdHex.toString())
                Logger.d(TAG + " syncHistory item memberId = " + memberId)
                // On this branch records are 20 bytes, or 40 hex characters. For example, 100
                // characters after the ID give 2 records, and the last 20 are skipped.
                val familyItemLen = 20
                val familyHexLen = familyItemLen * 2
                val totalCount = needSendHexLen / familyHexLen
                if (totalCount > 0) {


                    for (item in 0 until totalCount) {
                        val itemHex = historyData.substring(userIdHexLen + item * familyHexLen, userIdHexLen + (item + 1) * familyHexLen)
                        historyItem(memberId, itemHex)
                    }

                }
            } else {
                Logger.d(TAG + " syncHistory item historyData is null")
            }
        }

    }

    /**
     * Splits one buffered user food history chunk. The ID field of userIdMormalLen bytes is
     * decoded to a member ID, and then each 70-byte record (140 hex characters) is passed to
     * onFoodHistorySync with that ID. For example, 300 characters after the ID give 2 records, and
     * the last 20 are ignored.
     */
    fun onUserFoodHistorySync(historyData: String) {
        // 用户历史信息
        Logger.d("syncUserFoodHistory 历史数据")
        if (!TextUtils.isEmpty(historyData)) {
            Logger.d("syncUserFoodHistory item historyData = $historyData")

            val userIdHexLen = BleTimings.userIdMormalLen * 2

            val needSendHexLen = historyData.length - userIdHexLen
            val memberIdHex = historyData.subSequence(0, userIdHexLen) //memberId
            Logger.d("syncUserFoodHistory item memberIdHex = $memberIdHex")


            val memberId = ByteUtil.hexStringToString(memberIdHex.toString())
            Logger.d("syncUserFoodHistory item memberId = $memberId")
            val familyItemLen = 70

            val familyHexLen = familyItemLen * 2 // hex 是两倍长度
            val totalCount = needSendHexLen / familyHexLen
            if (totalCount > 0) {

                for (item in 0 until totalCount) {
                    val itemHex = historyData.substring(userIdHexLen + item * familyHexLen, userIdHexLen + (item + 1) * familyHexLen)
                    onFoodHistorySync(itemHex, memberId)
                }
            }
        } else {
            Logger.d("syncUserFoodHistory item historyData is null")
        }
    }

    /**
     * Decodes one 70-byte food history record and hands it to foodHistoryDataInterface. By byte:
     * 0-3 hold the time, 4 the unit, 5 the food number, 6-25 the remote ID text, 26-29 the weight,
     * and 30-69 ten 4-byte nutrient values. A shorter itemHex makes substring throw.
     */
    fun onFoodHistorySync(itemHex: String, memberId: String = "") {
        val foodInfo = PPKorreFoodInfo()
        val timeHex = itemHex.substring(0, 2 * 4)
        Logger.d("syncUserFoodHistory item timeHex = $timeHex")
        val time = BleTimings.getTimeL(timeHex)
        // A timestamp below ScaleDataMonitor.ABNORMAL_HISTORY_INTERVAL_TIME_TORRE is treated as an
        // unset scale clock, as the log says, and the record is dropped with no callback.
        if (time < ScaleDataMonitor.ABNORMAL_HISTORY_INTERVAL_TIME_TORRE) {
            Logger.e("历史数据时间错误，请先给设备配置时间")
            return
        }

        val unitHex = itemHex.substring(2 * 4, 2 * 5)
        // UnitUtil.unitKorre2PPUnit maps the unit byte to the app's unit type.
        val unit = UnitUtil.unitKorre2PPUnit(ByteUtil.hexToByte(unitHex)[0])

        // BleTimings.getTime reads the same four time bytes into a second form, which is passed to
        // monitorHistoryData beside the numeric timestamp.
        val showUnitTime = BleTimings.getTime(timeHex)//时间(分辨单位)
        val foodNumberHex = itemHex.substring(2 * 5, 2 * 6)
        foodInfo.foodNo = ByteUtil.hexToTen(foodNumberHex)

        //食物标识 40
        val foodRemoteIdHex = itemHex.substring(2 * 6, 2 * 26)
        val foodRemoteId = ByteUtil.hexStringToString(foodRemoteIdHex)
        Logger.d("syncUserFoodHistory item foodRemoteIdHex = $foodRemoteIdHex")
        foodInfo.foodRemoteId = foodRemoteId


        //重量，精度为0.1g时除以10
        val weightHex = itemHex.substring(2 * 26, 2 * 30)
        val weightKg = KorreHelper.getWeightKgInt(weightHex)
        // Uses the same scaling as live weight: for PPDeviceAccuracyTypePoint01G a raw 250 becomes
        // 25.0, and for any other type it stays 250.0.
        val weightKgDouble = if (deviceModel?.getDeviceAccuracyType() == PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {
            weightKg *1.0 /10.0
        } else {
            weightKg *1.0
        }

        foodInfo.foodWeight = weightKgDouble

        // * 热量</p>
        //* 蛋白质</p>
        //* 脂肪</p>
        //* 饱和脂肪</p>
        //* 反式脂肪</p>
        //* 碳水化合物</p>
        //* 膳食纤维</p>
        //* 糖类</p>
        //* 胆固醇</p>
        //* 钠</p>
        val caloriesHex = itemHex.substring(2 * 30, 2 * 34)
        // Every nutrient value is divided by ten whatever the accuracy type, so a raw calories
        // value of 1234 becomes 123.4.
        val calories = KorreHelper.getWeightKgInt(caloriesHex) *1.0 /10.0
        val proteinHex = itemHex.substring(2 * 34, 2 * 38)
        val protein = KorreHelper.getWeightKgInt(proteinHex) *1.0 /10.0
        val totalFatHex = itemHex.substring(2 * 38, 2 * 42)
        val totalFat = KorreHelper.getWeightKgInt(totalFatHex) *1.0 /10.0
        val saturatedFatHex = itemHex.substring(2 * 42, 2 * 46)
        val saturatedFat = KorreHelper.getWeightKgInt(saturatedFatHex) *1.0 /10.0
        val transFatHex = itemHex.substring(2 * 46, 2 * 50)
        val transFat = KorreHelper.getWeightKgInt(transFatHex) *1.0 /10.0
        val totalCarbohydratesHex = itemHex.substring(2 * 50, 2 * 54)
        val totalCarbohydrates = KorreHelper.getWeightKgInt(totalCarbohydratesHex) *1.0 /10.0
        val dietaryFiberHex = itemHex.substring(2 * 54, 2 * 58)
        val dietaryFiber = KorreHelper.getWeightKgInt(dietaryFiberHex) *1.0 /10.0
        val sugarsHex = itemHex.substring(2 * 58, 2 * 62)
        val sugars = KorreHelper.getWeightKgInt(sugarsHex) *1.0 /10.0
        val cholesterolHex = itemHex.substring(2 * 62, 2 * 66)
        val cholesterol = KorreHelper.getWeightKgInt(cholesterolHex) *1.0 /10.0
        val sodiumHex = itemHex.substring(2 * 66, 2 * 70)
        val sodium = KorreHelper.getWeightKgInt(sodiumHex) *1.0 /10.0

        foodInfo.calories = calories
        foodInfo.protein = protein
        foodInfo.totalFat = totalFat
        foodInfo.saturatedFat = saturatedFat
        foodInfo.transFat = transFat
        foodInfo.totalCarbohydrates = totalCarbohydrates
        foodInfo.dietaryFiber = dietaryFiber
        foodInfo.sugars = sugars
        foodInfo.cholesterol = cholesterol
        foodInfo.sodium = sodium

        // Each record gets a new LFFoodScaleGeneral, so the listener receives a separate object
        // for each record. The weight is set both here and on foodInfo.
        val foodScaleGeneral = LFFoodScaleGeneral()
        foodScaleGeneral.foodInfo = foodInfo
        foodScaleGeneral.unit = unit
        foodScaleGeneral.lfWeightKg =weightKgDouble
        foodScaleGeneral.timeStamp = time

        foodHistoryDataInterface?.monitorHistoryData(foodScaleGeneral, showUnitTime)
    }


    fun clearFoodHistoryList() {
        foodHistoryList.clear()
        Logger.d(TAG + " clearFoodHistoryList local cache")
    }

    /**
     * Runs on the 0E sub-command 04 end frame. The buffered member history is cut into records of
     * 140 hex characters (70 bytes), and each is decoded with an empty member ID, so 300
     * characters give 2 records and a partial tail is skipped. monitorHistoryEnd fires even when
     * the buffer is null.
     */
    fun onReceiverMemberFoodHistoryEnd() {
        val memberHistoryString = stringBuffer?.toString()
        if (memberHistoryString != null) {
            val totalCount = memberHistoryString.length / (35 * 4)
            Logger.d("syncMemberFoodHistory 收到历史数据为：" + totalCount + " 条")

            for (index in 0 until totalCount) {
                val foodInfoHex = memberHistoryString.substring(index * (35 * 4), (index + 1) * (35 * 4))
                onFoodHistorySync(foodInfoHex)
            }
        }

        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
    }

    /**
     * Handles command 0E by the sub-command at characters 4..6, with the result at 6..8. One flow
     * covers member history: 01 confirm, 02 user info accepted, 04 end. The other covers user
     * history pushed in chunks: 07 confirm, 08 user ID accepted, 0A end of a chunk. Each listed
     * success passes the next send to the delegate, and each listed failure calls
     * monitorHistoryFail.
     */
    fun processFoodHistoryData(receiverData: String) {

        when (receiverData.substring(4, 6)) {
            "01" -> {
                //开始同步数据
                if (receiverData.substring(6, 8) == "00") {
                    Logger.d("syncMemberFoodHistory 确认同步历史数据成功")
                    delegate?.syncMemberFoodHistoryToSendUserInfo()
                } else {
                    Logger.e("syncMemberFoodHistory 确认同步历史数据失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "02" -> {
                //同步历史数据人员信息

                if (receiverData.substring(6, 8) == "00") {
                    Logger.d("syncMemberFoodHistory 历史数据用户信息确认发送成功")
                    delegate?.syncMemberFoodHistory()
                } else {
                    Logger.e("syncMemberFoodHistory 历史数据用户信息确认发送失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "04" -> {
                //历史数据接收结束
                delegate?.syncMemberFoodHistoryEnd()
                // The delegate is notified first, and then the buffer is decoded and
                // monitorHistoryEnd is sent.
                onReceiverMemberFoodHistoryEnd()
            }

            //07、08、0A 用户历史推送 分包处理
            "07" -> {
                //开始同步数据
                val resultCode = receiverData.substring(6, 8)
                // Result codes other than 00 and 01 produce no action.
                if (resultCode == "00") {
                    delegate?.syncUserFoodHistoryToSendUserInfo()
                } else if (resultCode == "01") {
                    Logger.e("syncUserFoodHistory 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }

            }
            "08" -> {

                //00 接收完成，01 接收失败，02 没有这个用户id数据
                val resultCode = receiverData.substring(6, 8)
                if (resultCode == "00") {
                    Logger.d("syncUserFoodHistory 用户历史数据用户ID数据下发 接收完成")
                    delegate?.syncUserFoodHistory()
                } else if (resultCode == "01") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 接收失败")
                    foodHistoryDataInterface?.monitorHistoryFail()
                } else if (resultCode == "02") {
                    Logger.e("syncUserFoodHistory 用户历史数据用户ID数据下发 用户未找到")
                    foodHistoryDataInterface?.monitorHistoryFail()
                }
            }
            "0A" -> {
                //判断用户历史数据是否接收结束
                val endCode = receiverData.substring(6, 8)
                // Each 0A frame closes one chunk. The buffer is read and then cleared so the next
                // chunk starts empty, and non-empty chunks are kept in historyList until the last
                // one arrives.
                val historyListStr = stringBuffer.toString()
                clearStringBuffer()
                // An empty chunk ends the transfer at once: the delegate and the listener get
                // their end calls, and the method returns.
                if (historyListStr.isEmpty()) {

                    //数据结束
                    delegate?.syncUserFoodHistoryEnd(true)
                    Logger.e("syncUserHistory 历史数据为空")
                    foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                    return
                } else {
                    historyList.add(historyListStr)
                }

                when {

                    // End code 00 means more chunks follow, so nothing is decoded yet, while any
                    // other code marks the last chunk. For example, codes 00, 00, 01 collect three
                    // chunks and decode all three on the third frame.
                    endCode == "00" -> {//分包结尾
                        Logger.d("syncUserFoodHistory 当前用户历史数据发送完成")
                    }
                    //其他都认为是最后一个包
                    else -> {
                        //数据结束
                        delegate?.syncUserFoodHistoryEnd(true)
                        Logger.d("syncUserFoodHistory 历史数据全部接收完成")
                        if (historyList.isNotEmpty()) {
                            for (item in historyList) {
                                if (item != null) {
                                    onUserFoodHistorySync(item)
                                }
                            }
                        } else {
                            Logger.d("syncUserHistory 当前历史数据为空")
                        }
                        // Emptied after decoding so that a later transfer does not decode these
                        // chunks again.
                        historyList.clear()
                        foodHistoryDataInterface?.monitorHistoryEnd(deviceModel)
                    }
                }
            }
        }
    }

}
