/*
 * Decodes Borre scale replies given as hex strings, two characters per byte: the buffered member
 * list, history records, and RGB display-mode replies on the F1 channel. reciveUserInfoListEnd
 * parses the member list, marks it confirmed on the delegate, then hands the models to
 * userInfoInterface. onUserHistorySync splits a history payload into fixed-size frames and passes
 * each frame to historyItem with the decoded member ID. RGB results go to modeChangeInterface, and
 * any other F1 command falls through to ProtocolParser.
 */
package com.norveto.ppscale.business.borre

import android.text.TextUtils
import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.util.ByteUtil

/**
 * Borre 协议 Helper
 *
 * 解析用户列表、历史数据与 RGB 模式回包
 */
class ProtocalBorreDeviceHelper : ProtocolParser() {
    /**
     * Prefix put before this class's log messages.
     */
    var TAG = "Borre "

    companion object {
        /**
         * Created on first access and then reused. It is the instance that BorreDeviceManager
         * returns from getDeviceHelper.
         */
        private val sharedInstance: ProtocalBorreDeviceHelper by lazy { ProtocalBorreDeviceHelper() }

        fun getInstance(): ProtocalBorreDeviceHelper = sharedInstance
    }

    /**
     * 处理 Borre 特定格式的 MemberId 和 UserId
     */
    fun borreDealWithMemberIdAndUserId(reciveStr: String, settingModelArray: MutableList<PPUserModel>) {
        // 用户Id(128) + 成员数(2) + 每个成员信息(142)
        if (reciveStr.length > 130) {
            // The block's leading ID is decoded as text and set as the user ID of every member
            // parsed from this block.
            val memberIdHex = reciveStr.substring(0, 128)
            val memberId = ByteUtil.hexStringToString(memberIdHex)

            val userCountHex = reciveStr.substring(128, 130)
            val userCount = ByteUtil.hexToTen(userCountHex)

            val subReciveStr = reciveStr.substring(130)

            for (i in 0 until userCount) {
                val builder = PPUserModel.Builder()
                builder.setUserID(memberId)

                // A truncated member ends the whole parse. Members already added stay in the list,
                // and no later block is read.
                if (subReciveStr.length < (i + 1) * 142) {
                    return
                }

                val memberInfoHex = subReciveStr.substring(i * 142, (i + 1) * 142)
                Logger.d("borreDealWithMemberIdAndUserId memberInfoHex:${memberInfoHex}")

                // memberId (64 bytes = 128 hex chars)
                val memberIdInfo = memberInfoHex.substring(0, 128)
                builder.setMemberId(ByteUtil.hexStringToString(memberIdInfo))

                // age
                val ageHex = memberInfoHex.substring(128, 130)
                builder.setAge(ByteUtil.hexToTen(ageHex).toInt())

                // sex
                val sexHex = memberInfoHex.substring(130, 132)
                val sexEnum = UserUtil.getEnumSexType(ByteUtil.hexToTen(sexHex).toInt())
                builder.setSex(sexEnum)

                // height
                val heightHex1 = memberInfoHex.substring(134, 136)
                val heightHex2 = memberInfoHex.substring(132, 134)
                // Height is stored low byte first, so the two bytes are swapped before conversion:
                // bytes AA 00 become 00AA, which is 170.
                builder.setHeight(ByteUtil.hexToTen("$heightHex1$heightHex2"))

                // athleteMode
                val athleteModeHex = memberInfoHex.substring(136, 138)
                // Only a byte value of 1 turns athlete mode on; any other value leaves it off.
                builder.setAthleteMode(ByteUtil.hexToTen(athleteModeHex) == 1)

                // weight
                val weightHex1 = memberInfoHex.substring(140, 142)
                val weightHex2 = memberInfoHex.substring(138, 140)
                val weightHex = "$weightHex1$weightHex2"
                // Weight is also low byte first and in hundredths of a kilogram: bytes D0 07 give
                // 07D0 = 2000, so 20.0 kg.
                val weight = ByteUtil.hexToTen(weightHex) / 100.0
                builder.setWeightKg(weight)

                settingModelArray.add(builder.build())
            }

            // Whatever follows the members is parsed as another block of the same shape, so one
            // buffer can carry several user IDs. The recursion stops once 130 characters or fewer
            // remain.
            val remainingStr = subReciveStr.substring(userCount * 142)
            borreDealWithMemberIdAndUserId(remainingStr, settingModelArray)
            println(settingModelArray)
        }
    }

    override fun onUserHistorySync(historyData: String) {
        if (!TextUtils.isEmpty(historyData)) {
            // The connected device's calculation type sets the frame size: 96 hex characters (48
            // bytes) per record for the 8-electrode type, otherwise 40 (20 bytes).
            val isCalcute8 = PPScaleHelper.isCalcute8(deviceModel?.getDeviceCalcuteType()?.type)
            if (isCalcute8) {
                Logger.d("$TAG syncHistory item historyData = $historyData")
                val userIdStartIndex = 0

                val userIdNormalLen = BleTimings.userIdMormalLen * 2

                // historyData must hold at least the member ID prefix of userIdMormalLen bytes for
                // the substring below to succeed.
                val record_len = historyData.length - userIdNormalLen
                // 8 电极：成员Id + 所有成员测量数据
                val memberIdHex = historyData.substring(userIdStartIndex, userIdNormalLen)
                Logger.d("$TAG syncHistory item memberIdHex = $memberIdHex")
                val memberId = ByteUtil.hexStringToString(memberIdHex)
                Logger.d("$TAG syncHistory item memberId = $memberId")

                val dataFrameLen = 96

                // Integer division drops a trailing partial frame: 200 characters after the prefix
                // give 2 records of 96, with 8 characters unused.
                val onceRecordCount =
                    if (record_len > 0) record_len / dataFrameLen else 0

                for (index in 0 until onceRecordCount) {
                    val historySingleItem =
                        historyData.substring(
                            index * dataFrameLen + userIdNormalLen,
                            (index + 1) * dataFrameLen + userIdNormalLen
                        )
                    // 处理一条体脂秤数据， 传入 成员id 和 单条历史数据
                    historyItem(memberId, historySingleItem)
                }
            } else {
                Logger.d("$TAG syncHistory item historyData = $historyData")
                val userIdStartIndex = 0

                val userIdNormalLen = BleTimings.userIdMormalLen * 2

                val record_len = historyData.length - userIdNormalLen
                // 成员Id + 所有成员测量数据
                val memberIdHex = historyData.substring(userIdStartIndex, userIdNormalLen)
                Logger.d("$TAG syncHistory item memberIdHex = $memberIdHex")
                val memberId = ByteUtil.hexStringToString(memberIdHex)
                Logger.d("$TAG syncHistory item memberId = $memberId")

                val dataFrameLen = 40

                // The same split with 40-character frames: 200 characters give 5 records, and 90
                // give 2 with 10 ignored.
                val onceRecordCount =
                    if (record_len > 0) record_len / dataFrameLen else 0

                for (index in 0 until onceRecordCount) {
                    val historySingleItem =
                        historyData.substring(
                            index * dataFrameLen + userIdNormalLen,
                            (index + 1) * dataFrameLen + userIdNormalLen
                        )
                    // 处理一条体脂秤数据， 传入 成员id 和 单条历史数据
                    historyItem(memberId, historySingleItem)
                }
            }
        } else {
            // An empty payload is only logged, and historyItem is not called.
            Logger.d("$TAG syncHistory item historyData is null")
        }
    }

    override fun protocoDataF1(reciveData: String) {
        // The first byte selects the command. Both RGB branches skip the second byte at characters
        // 2 to 4.
        val currenState = reciveData.substring(0, 2)
        // 判断类型 返回命令
        when (currenState) {
            "39" -> {
                val resultHex = reciveData.substring(4, 6)
                val rgbState: Int
                // Result byte 00 maps to 0 and 01 maps to 1. Any other value is logged as a
                // successful read and also reported as 0.
                if (resultHex == "00") {
                    rgbState = 0
                    Logger.rgbMessage(TAG, " rgbBack 设置RGB显示模式：设置成功")
                } else if (resultHex == "01") {
                    rgbState = 1
                    Logger.rgbMessage(TAG, " rgbBack 设置RGB显示模式：设置失败")
                } else {
                    rgbState = 0
                    Logger.rgbMessage(TAG, " rgbBack 设置RGB显示模式：获取成功")
                }

                // Nothing is reported when no mode listener is set.
                modeChangeInterface?.setRGBCallBack(rgbState)
            }

            "45" -> {
                // Mode and brightness are single bytes. Each colour is three bytes, passed on
                // unconverted as a six-character hex string.
                val mode = ByteUtil.hexToTen(reciveData.substring(4, 6))
                val brightness = ByteUtil.hexToTen(reciveData.substring(6, 8))
                val firstColor = reciveData.substring(8, 14)
                val secondColor = reciveData.substring(14, 20)
                val thirdColor = reciveData.substring(20, 26)
                modeChangeInterface?.getRGBModeCallBack(
                    mode, brightness, firstColor, secondColor, thirdColor
                )
            }

            else -> {
                // Commands other than 39 and 45 get the base ProtocolParser handling.
                super.protocoDataF1(reciveData)
            }
        }
    }

    /**
     * 同步用户信息结束
     */
    override fun reciveUserInfoListEnd() {
        // stringBuffer holds the member-list data gathered before this end signal. Each call
        // parses it into a new list.
        val reciveUserInfoStr = stringBuffer.toString()
        val settingModelArray = ArrayList<PPUserModel>()
        borreDealWithMemberIdAndUserId(reciveUserInfoStr, settingModelArray)

        // The delegate is told the list is complete before the user-info listener gets the parsed
        // members. A null delegate or listener skips its step.
        delegate?.userListConfirmEnd()
        userInfoInterface?.getUserListByUserModelSuccess(settingModelArray)
    }

    /**
     * 启动测量
     */
    fun startMeasure(backBlock: PPBleSendResultCallBack?) {
        // Only logs and never calls backBlock. BorreDeviceManager.startMeasure reports success on
        // its own without calling this method.
        Logger.d("$TAG startMeasure 启动测量")
    }

    /**
     * Reads BorreDelegate.instanceBorre, the same object BorreDeviceManager installs, and returns
     * null instead of throwing if it is not a BorreDelegate.
     */
    override fun getDelegate(): BorreDelegate? =
        BorreDelegate.instanceBorre as? BorreDelegate

}
