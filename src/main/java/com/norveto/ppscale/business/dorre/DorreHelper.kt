/*
 * Converts between scale data and the hex strings used to talk to it. Decoders read time, weight,
 * heart rate, impedance and unit from fixed character offsets in a received hex string, and
 * reverse the byte pairs of multi-byte fields first. Encoders build the user-info and
 * weight-history payloads as one concatenated hex string. Each payload starts with an ID prefix
 * made of a user part followed by a member part. Weights go out as hundredths of a kilogram in 2
 * bytes, and timestamps as epoch seconds in 4 bytes, both with their byte pairs reversed.
 */
package com.norveto.ppscale.business.dorre

import android.text.TextUtils

import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.util.UnitUtil

import java.math.BigDecimal
import java.util.Arrays
import java.util.Date
import java.util.regex.Pattern

/**
 * A singleton, so its var fields are shared by the whole process and any caller can reassign them.
 * Changing userIdMormalLen changes the ID field width in every payload built afterwards.
 */
object DorreHelper {
    var lastSendDataTimes: Long = 0          //上次发送指令时间
    var lastSendOrReceiveDataTime: Long = 0  //上次收发数据时间
    var normalMtuLen: Int = 244              //mtu长度
    /**
     * Counted in bytes. getUseridHex and getDeleteSendUseridHex double it to get a target of 128
     * hex characters for both the user part and the member part.
     */
    var userIdMormalLen: Int = 64            //用户id默认字节长度
    var memberIdMormalLen: Int = 64

    var SEND_TAG_NORMAL: Int = -1        //默认
    var SEND_TAG_LOG: Int = 1             //log
    var SEND_TAG_HISTORY: Int = 2         //秤历史记录
    var SEND_TAG_WIFI_LIST: Int = 4       //wifi列表
    var SEND_TAG_INDEX_ACQUISITION: Int = 6    //同步编号
    var SEND_TAG_USER_LIST: Int = 7          //读取秤所有用户信息
    var SEND_TAG_MATHCH_USER: Int = 8        //匹配用户
    var SEND_TAG_CONFIG_WIFI_INFO: Int = 9   //配置wifi/服务器信息
    var SEND_TAG_ALL_HISTORY: Int = 10       //同步所有历史数据
    var SEND_TAG_USER_HISTORY: Int = 11 //根据用户同步历史数据

    var CONFIG_WIFI_TAG_SSID: Int = 1
    var CONFIG_WIFI_TAG_PASSWORD: Int = 2
    var CONFIG_WIFI_TAG_DOMAIN: Int = 3

    /**
     * The regex matches a dot, any single digit, then three 9s and optional further digits. For
     * example ".5999" and ".09991" match, but ".999" does not.
     */
    var pattern: String = "\\.\\d{1}9{3}\\d*"

    /**
     * 时间（小端秒值）转为格式化时间
     */
    fun getTime(hex: String): String {
        // Takes the first 8 hex characters as four byte pairs and joins them in reverse order, so
        // "AABBCCDD" becomes "DDCCBBAA" before it is parsed. The parsed seconds are multiplied by
        // 1000 because Date expects milliseconds.
        val sixL = hex.substring(0, 2)
        val sevenL = hex.substring(2, 4)
        val oneL = hex.substring(4, 6)
        val twoL = hex.substring(6, 8)
        var theLong = ByteUtil.hexToTenL(twoL + oneL + sevenL + sixL)
        val date = Date(theLong * 1000)
        return DateUtil.formatDatetime(date)
    }
    /**
     * Reads the same four reversed bytes as getTime but returns epoch milliseconds instead of a
     * formatted string.
     */
    fun getTimeL(hex: String): Long {
        val sixL = hex.substring(0, 2)
        val sevenL = hex.substring(2, 4)
        val oneL = hex.substring(4, 6)
        val twoL = hex.substring(6, 8)
        val theLong = ByteUtil.hexToTenL(twoL + oneL + sevenL + sixL)
        return theLong*1000
    }

    /**
     * 体重（小端，单位 0.01kg）
     */
    fun getWeightKg(reciveData: String): Double {
        // Swaps the first two byte pairs, so "3412" is parsed as "1234". The division by 100 in
        // the return line turns hundredths into kilograms.
        var oneL = reciveData.substring(2, 4)
        var twoL = reciveData.substring(0, 2)

        return ByteUtil.hexToTen(oneL + twoL) / 100.0
    }
    /**
     * Reads the same swapped 2-byte value as getWeightKg but returns the raw hundredths without
     * dividing.
     */
    fun getWeightKgInt(reciveData: String): Int {
        var oneL = reciveData.substring(2, 4)
        var twoL = reciveData.substring(0, 2)

        return ByteUtil.hexToTen(oneL + twoL)
    }

    /**
     * 心率，00 或 FF 视为无效
     */
    fun getHeartRate(heartRateHex: String): Int {
        // The comparison is case-sensitive, so a lowercase "ff" is not caught here and is parsed
        // as a number.
        return if (heartRateHex == "00" || heartRateHex == "FF") {
            0
        } else {
            ByteUtil.hexToTen(heartRateHex)
        }
    }

    /**
     * 获取阻抗值
     */
    fun getImpedance(reciveData: String): Int {
        // Reverses all four byte pairs, so the input "AABBCCDD" is parsed as "DDCCBBAA".
        val sevenL = reciveData.substring(6, 8)
        val sixL = reciveData.substring(4, 6)
        val oneL = reciveData.substring(2, 4)
        val twoL = reciveData.substring(0, 2)
        return ByteUtil.hexToTen(sevenL + sixL + oneL + twoL)
    }


    /**
     * 转换成单位
     */
    fun getPpUnitType(reciveData: String): PPUnitType {
        // The unit code is the single byte at characters 12 to 13, which is the seventh byte of
        // the received hex.
        val hexString = reciveData.substring(12, 14)
        return UnitUtil.unitTorre2PPUnit(ByteUtil.hexToTen(hexString))
    }

    /**
     * 组装同步用户信息数据指令
     */
    fun getSyncUserInfoHex(userModel: PPUserModel): String {
        Logger.d("syncUserInfo 组装用户信息")
        Logger.d("syncUserInfo user  = $userModel")
        // The payload is the ID prefix, then PIndex, age, sex, 2-byte height, a 1-byte athlete
        // flag, 2-byte weight and a 4-byte update time. PIndex, age and sex are not padded here,
        // so their width depends on what decimal2Hex returns.
        val userIdHex = getUseridHex(userModel.userID, userModel.memberID)
        Logger.v("syncUserInfo userIdHex = $userIdHex")
        val localIdHex = ByteUtil.decimal2Hex(userModel.PIndex)
        Logger.v("syncUserInfo localIdHex = $localIdHex")
        val ageHex = ByteUtil.decimal2Hex(userModel.age)
        Logger.v("syncUserInfo ageHex = $ageHex")
        val sexType = UserUtil.getEnumSex(userModel.sex)
        val sexHex = ByteUtil.decimal2Hex(sexType)
        Logger.v("syncUserInfo sexHex = $sexHex")
        val heightLen4 = ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(userModel.userHeight), 4)
        // The height is left-padded to 4 hex characters (2 bytes) before its byte pairs are
        // reversed.
        val heightHex = ByteUtil.hexToLittleEndianMode(heightLen4)
        Logger.v("syncUserInfo heightHex = $heightHex")
        //运动员模式
        val isAthleteMode = userModel.isAthleteMode
        val athleteModeHex = if (isAthleteMode) "01" else "00"
        Logger.v("syncUserInfo athleteModeHex = $athleteModeHex")
        //发送修改用户信息的时间
        val userInfoUpdateTimeHex = ByteUtil.hexToLittleEndianMode(
            ByteUtil.autoLeftPadZero(
                ByteUtil.decimal2Hex(System.currentTimeMillis() / 1000),
                8
            )
        )
        Logger.v("syncUserInfo userInfoUpdateTimeHex = $userInfoUpdateTimeHex")
        //四舍五入到两位小数
        val weight = userModel.weightKg + 0.005
        val weightHex = ByteUtil.hexToLittleEndianMode(
            ByteUtil.autoLeftPadZero(
                ByteUtil.decimal2Hex(
                    (weight * 100).toInt()
                ), 4
            )
        )
        Logger.v("syncUserInfo weightHex = $weightHex")
        val userDataHex = StringBuilder()
        userDataHex.append(userIdHex)


            .append(localIdHex)
            .append(ageHex)
            .append(sexHex)
            .append(heightHex)
            .append(athleteModeHex)
            .append(weightHex)
            .append(userInfoUpdateTimeHex)
        // The logged length divides the character count by 2, so it is reported in bytes.
        Logger.d("syncUserInfo 组装用户信息完成 len = ${userDataHex.length / 2}   userDataHex = $userDataHex")
        return userDataHex.toString()
    }

    /**
     * 组装同步用户信息（含昵称）数据指令
     */
    fun getSyncUserInfoHexAndNickName(userModel: PPUserModel): String {
        Logger.d("syncUserInfo 组装用户信息")
        Logger.d("syncUserInfo user  = $userModel")
        val userIdHex = getUseridHex(userModel.userID, userModel.memberID)
        Logger.v("syncUserInfo userIdHex = $userIdHex")
        val localIdHex = ByteUtil.decimal2Hex(userModel.PIndex)
        Logger.v("syncUserInfo localIdHex = $localIdHex")
        val ageHex = ByteUtil.decimal2Hex(userModel.age)
        Logger.v("syncUserInfo ageHex = $ageHex")
        val sexType = UserUtil.getEnumSex(userModel.sex)
        val sexHex = ByteUtil.decimal2Hex(sexType)
        Logger.v("syncUserInfo sexHex = $sexHex")
        val heightByte =
            ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(userModel.userHeight), 4)
        val heightHex = ByteUtil.hexToLittleEndianMode(heightByte)
        Logger.v("syncUserInfo heightHex = $heightHex")
        //运动员模式
        val isAthleteMode = userModel.isAthleteMode
        val athleteModeHex = if (isAthleteMode) "01" else "00"
        Logger.v("syncUserInfo athleteModeHex = $athleteModeHex")

        //四舍五入到两位小数
        val weight = userModel.weightKg + 0.005
        val weightHex = ByteUtil.hexToLittleEndianMode(
            ByteUtil.autoLeftPadZero(
                ByteUtil.decimal2Hex(
                    (weight * 100).toInt()
                ), 4
            )
        )
        Logger.v("syncUserInfo weightHex = $weightHex")
        //发送修改用户信息的时间
        val userInfoUpdateTimeHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(
                System.currentTimeMillis() / 1000), 8))
        Logger.v("syncUserInfo userInfoUpdateTimeHex = $userInfoUpdateTimeHex")
        //设置用户昵称
        val userNameHex = getUserNameHex(userModel.userName)
        Logger.v("syncFoodInfo userNameHex = $userNameHex")
        val userDataHex = StringBuilder()
        userDataHex.append(userIdHex)


            .append(localIdHex)
            .append(ageHex)
            .append(sexHex)
            .append(heightHex)
            .append(athleteModeHex)
            .append(weightHex)
            .append(userInfoUpdateTimeHex)
            .append(userNameHex)
        Logger.d("syncUserInfo 组装用户信息完成 len = ${userDataHex.length / 2}   userDataHex = $userDataHex userNameHex = $userNameHex")
        return userDataHex.toString()
    }

    /**
     * 组装同步用户目标体重、理想体重及最近体重数据指令
     */
    fun getSyncUserWeightInfoHex(user: PPUserModel?, dayType: Int): String {
        // A null user yields an empty string rather than a payload.
        if (user == null) {
            return ""
        }

        // The ID prefix here comes from BleTimings.getUseridHex, not from this object's
        // getUseridHex, so its default values and field widths follow that class.
        val userIdHex: String = BleTimings.getUseridHex(user.userID, user.memberID)
        Logger.d("syncUserInfo 组装${dayType}天/条体重用户信息")
        Logger.d("syncUserInfo user  = $user")
        //目标重量

        var targetWeight = user.targetWeight
        val targetWeightHex: String = getTargetWeightHex(targetWeight)
        Logger.v("syncUserInfo targetWeightHex = $targetWeightHex")
        //理想体重
        val ideaWeightHex: String = getTargetWeightHex(user.ideaWeight)
        Logger.v("syncUserInfo ideaWeightHex = $ideaWeightHex")
        //设置用户最近的天数据
        val sevenDayDataWrap: StringBuilder = StringBuilder()
        //设置用户最近的天数据数据时间
        val sevenDayDataTimeHex: StringBuilder = StringBuilder()
        //只保留最近 dayType 条数据
        var userWeightArr: DoubleArray? = user.userWeightArray
        var userWeightTimesArr: LongArray? = user.userWeightTimeArray
        // Keeps only the newest dayType entries, which are at the end of the array. With dayType 7
        // and 10 weights, indices 3 to 9 are kept. The weight array and the time array are trimmed
        // separately.
        if (userWeightArr != null&&userWeightArr.size > dayType) run {
            userWeightArr = Arrays.copyOfRange(
                userWeightArr!!,
                userWeightArr!!.size - dayType,
                userWeightArr!!.size
            )
        }
        if (userWeightTimesArr != null&&userWeightTimesArr.size > dayType) run {
            userWeightTimesArr = Arrays.copyOfRange(
                userWeightTimesArr!!,
                userWeightTimesArr!!.size - dayType,
                userWeightTimesArr!!.size
            )
        }
        //用户参数有效天数据
        val sevenDayDataNum = Math.min(
            (if (userWeightArr == null) 0 else userWeightArr!!.size).toDouble(),
            dayType.toDouble()
        ).toInt()
        // The count is the smaller of the remaining weights and dayType. With 3 weights and
        // dayType 7 it is 3.
        Logger.v("syncUserInfo sevenDayDataNum = " + ByteUtil.decimal2Hex(sevenDayDataNum))
        // The time array must be non-null and at least as long as the weights used here. Otherwise
        // the !! or the index access throws.
        if (userWeightArr != null && sevenDayDataNum > 0) run {
            var i = 0
            while (i < sevenDayDataNum) {
                //四舍五入到两位小数
                val weight: Double = userWeightArr!![i] + 0.005
                val weInt = (weight * 100).toInt()
                //毫秒转为秒
                var time: Long = userWeightTimesArr!![i] / 1000
                if (time < 0) {
                    time = System.currentTimeMillis() / 1000
                }
                Logger.v("syncUserInfo i:$i iWeight:$weInt time:$time")
                sevenDayDataWrap.append(
                    ByteUtil.hexToLittleEndianMode(
                        ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(weInt), 4)
                    )
                )
                sevenDayDataTimeHex.append(
                    ByteUtil.hexToLittleEndianMode(
                        ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(time), 8)
                    )
                )
                i++
            }
        }
        //补齐上述长度
        val paddedWeightHex = ByteUtil.autoPadZero(sevenDayDataWrap.toString(), dayType * 4)
        sevenDayDataWrap.setLength(0)
        sevenDayDataWrap
            .append(paddedWeightHex)
        //设置用户最近的天数据时间
        val paddedTimeHex = ByteUtil.autoPadZero(
            sevenDayDataTimeHex.toString(),
            dayType * 8
        )
        sevenDayDataTimeHex.setLength(0)
        sevenDayDataTimeHex.append(paddedTimeHex)
        Logger.v("syncUserInfo sevenDayData = $sevenDayDataWrap")
        Logger.v("syncUserInfo sevenDayDataTimeHex = $sevenDayDataTimeHex")
        val userDataHex: StringBuilder = StringBuilder()
        // The payload layout is the ID prefix, target weight, ideal weight, all weight slots, then
        // all time slots.
        userDataHex
            .append(userIdHex)
            .append(targetWeightHex)
            .append(ideaWeightHex)
            .append(sevenDayDataWrap)
            .append(sevenDayDataTimeHex)
        Logger.d("syncUserInfo 组装用户16天体重信息完成 len = ${userDataHex.length / 2}   userDataHex = $userDataHex")
        return userDataHex.toString()
    }

    /**
     * 获取发送数据前部分数据
     */
    fun getUseridHex(userid: String?, memberId: String?): String {
        var userId = ""
        var memberId: String = memberId ?: ""

        // TextUtils.isEmpty treats null and "" the same, so either one falls back to
        // TorreDeviceManager.normalMemberId for the user part.
        if (TextUtils.isEmpty(userid)) {
            userId = TorreDeviceManager.normalMemberId
        } else {
            userId = ByteUtil.stringToHexString(userid)
            // The user ID is converted to hex and its target length is userIdMormalLen * 2, which
            // is 128 characters.
            userId = ByteUtil.autoPadZero(userId, userIdMormalLen * 2)
        }
        if (TextUtils.isEmpty(memberId)) {
            memberId = TorreDeviceManager.normalMemberId
        } else {
            memberId = ByteUtil.stringToHexString(memberId)
            // The member part also uses userIdMormalLen, not memberIdMormalLen, for its target
            // length.
            memberId = ByteUtil.autoPadZero(memberId, userIdMormalLen * 2)
        }

        // The result is always the user part followed by the member part, with no separator
        // between them.
        return String.format("%s%s", userId, memberId)
    }

    /**
     * 获取删除用户时发送的数据前部分数据
     */
    fun getDeleteSendUseridHex(userid: String?, memberId: String?): String {
        var userId = ""
        var memberId: String = memberId ?: ""

        if (TextUtils.isEmpty(userid)) {
            userId = TorreDeviceManager.normalDeleteUId
        } else {
            userId = ByteUtil.stringToHexString(userid)
            userId = ByteUtil.autoPadZero(userId, userIdMormalLen * 2)
        }
        if (TextUtils.isEmpty(memberId)) {
            memberId = TorreDeviceManager.deleteNormalMemberId
        } else {
            memberId = ByteUtil.stringToHexString(memberId)
            memberId = ByteUtil.autoPadZero(memberId, userIdMormalLen * 2)
        }

        return String.format("%s%s", userId, memberId)
    }


    /**
     * 用户昵称转16进制，固定24位
     */
    private fun getUserNameHex(userName: String): String {

        val userNameDesHex = StringBuilder()
        // The regex matches any name with at least one character outside ASCII letters and digits,
        // including spaces and accented letters. An empty name does not match, so it skips this
        // early return and is padded to 24 zeros below.
        val Pattern = Pattern.compile(".*[^a-zA-Z0-9].*")
        if (Pattern.matcher(userName).matches()) {
            Logger.v("syncUserInfo userName = $userName contains invalid characters, return 24 zeros")
            // 返回 24 个 0（12 个字节）
            return "000000000000000000000000"
        }
        for (char in userName.toCharArray()) {
            // Each character is written as two hex digits of its code, so "Anna" becomes
            // "416E6E61".
            userNameDesHex.append(String.format("%02X", char.code))
        }
        var userNameDes = userNameDesHex.toString()
        Logger.v("syncUserInfo userName = $userName filter to hex:$userNameDes")
        // The field is fixed at 24 hex characters, which is 12 name characters. A 13-character
        // name is cut to its first 12.
        if (userNameDes.length > 24) {
            userNameDes = userNameDes.substring(0, 24)
        } else if (userNameDes.length < 24) {
            // Left-justifying puts spaces on the right, and those are replaced with "0". So
            // "416E6E61" is followed by 16 zeros.
            userNameDes = String.format("%-24s", userNameDes).replace(" ", "0")
        }
        return userNameDes
    }

    /**
     * 获取体重用户信息参考体重和理想体重的16进制
     * @param weight
     * @return
     */
    private fun getTargetWeightHex(weight: Double): String {
        // Building the BigDecimal from weight.toString() avoids binary fraction error, but toInt
        // truncates instead of rounding. So 60.129 becomes 6012, while the + 0.005 encoders would
        // give 6013.
        val weightHex =
            BigDecimal(weight.toString()).multiply(BigDecimal("100")).toInt()
        val hexWeight = ByteUtil.decimal2Hex(weightHex)
        // The value is left-padded to 4 hex characters (2 bytes) and then its byte pairs are
        // reversed.
        return ByteUtil.hexToLittleEndianMode(
            ByteUtil.autoLeftPadZero(hexWeight, 4)
        )
    }

    /**
     * 体重（kg）转小端16进制，单位 0.01kg
     */
    fun weightKgToHex(weight: Double): String {
        // Rounds to the nearest hundredth with + 0.005, fixes the width at 4 hex characters with
        // longToHexAndSpecLen, then reverses the byte pairs. A weight of 60.126 is encoded from
        // 6013.
        return ByteUtil.hexToLittleEndianMode(
            ByteUtil.longToHexAndSpecLen(((weight + 0.005) * 100).toInt(), 4)
        )
    }
}
