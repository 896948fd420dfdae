/*
 * Builds and parses the hex-text payloads this scale protocol exchanges: user ID fields, a user
 * profile record, a seven-day weight record with body metrics, and decoders for weight, impedance,
 * timestamps, unit and heart rate. Every value is hex text with two characters per byte, so the
 * logged `length / 2` is the byte count. Multi-byte integers go through `hexToLittleEndianMode` so
 * the low byte comes first, and the decoders undo this by reversing byte pairs. Weights are scaled
 * by 100, and the builders read the object's shared mutable length fields.
 */
package com.norveto.ppscale.business.forre

import android.text.TextUtils
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.ByteUtil.autoLeftPadZero
import com.norveto.ppscale.util.ByteUtil.autoPadZero
import com.norveto.ppscale.util.ByteUtil.binaryToHex
import com.norveto.ppscale.util.ByteUtil.decimal2Hex
import com.norveto.ppscale.util.ByteUtil.hexToLittleEndianMode
import com.norveto.ppscale.util.ByteUtil.longToHexAndSpecLen
import com.norveto.ppscale.util.ByteUtil.stringToHexString
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.util.UnitUtil
import java.math.BigDecimal
import java.util.Date

object ForreHelper {
    /**
     * Tag codes are plain `var`s on a singleton, so any caller can reassign them at runtime and
     * change them for every other user of this object.
     */
    var SEND_TAG_NORMAL = -0x1
    var SEND_TAG_LOG = 0x1
    var SEND_TAG_HISTORY = 0x2
    var SEND_TAG_WIFI_LIST = 0x4
    var SEND_TAG_INDEX_ACQUISITION = 0x6
    var SEND_TAG_USER_LIST = 0x7
    var SEND_TAG_MATHCH_USER = 0x8
    var SEND_TAG_CONFIG_WIFI_INFO = 0x9
    var SEND_TAG_ALL_HISTORY = 0xA
    var SEND_TAG_USER_HISTORY = 0xB

    var CONFIG_WIFI_TAG_SSID = 0x1
    var CONFIG_WIFI_TAG_PASSWORD = 0x2
    var CONFIG_WIFI_TAG_DOMAIN = 0x3

    var normalMtuLen = 244
    /**
     * Field size in bytes. Both ID builders pad each ID to twice this in hex characters, so 64
     * gives a 128-character field for the user ID and also for the member ID.
     */
    var userIdMormalLen = 64
    var memberIdMormalLen = 64

    /**
     * Returns the user ID field followed by the member ID field. A null or empty ID is replaced by
     * `TorreDeviceManager.normalMemberId`. A non-empty ID is hex-encoded character by character
     * and passed through `autoPadZero` to the fixed width.
     */
    fun getUseridHex(userId: String?, memberId: String?): String {
        val hexUserId = if (TextUtils.isEmpty(userId)) {
            TorreDeviceManager.normalMemberId
        } else {
            autoPadZero(stringToHexString(userId), userIdMormalLen * 2)
        }
        val hexMemberId = if (TextUtils.isEmpty(memberId)) {
            TorreDeviceManager.normalMemberId
        } else {
            autoPadZero(stringToHexString(memberId), userIdMormalLen * 2)
        }
        return String.format("%s%s", hexUserId, hexMemberId)
    }


    /**
     * Works the same way as `getUseridHex`, but empty IDs get the delete-specific defaults:
     * `normalDeleteUId` for the user and `deleteNormalMemberId` for the member.
     */
    fun getDeleteSendUseridHex(userId: String?, memberId: String?): String {
        val hexUserId = if (TextUtils.isEmpty(userId)) {
            TorreDeviceManager.normalDeleteUId
        } else {
            autoPadZero(stringToHexString(userId), userIdMormalLen * 2)
        }
        val hexSendMemberId = if (TextUtils.isEmpty(memberId)) {
            TorreDeviceManager.deleteNormalMemberId
        } else {
            autoPadZero(stringToHexString(memberId), userIdMormalLen * 2)
        }
        return String.format("%s%s", hexUserId, hexSendMemberId)
    }

    /**
     * Concatenates the profile fields in the order given by the comment below. The ID comes from
     * this object's `getUseridHex`, not the `BleTimings` version used by the other builders.
     */
    fun getSyncUserInfoHex(userModel: PPUserModel): String {
        Logger.d("syncUserInfo 组装用户信息")
        Logger.d("syncUserInfo user  = $userModel")
        val userIdHex = getUseridHex(userModel.userID, userModel.memberID)
        Logger.d("syncUserInfo userIdHex = $userIdHex")
        //用户序号
        val localUserSerialHex = decimal2Hex(userModel.PIndex)
        Logger.d("syncUserInfo localIdHex = $localUserSerialHex")
        val ageHex = decimal2Hex(userModel.age)
        Logger.d("syncUserInfo ageHex = $ageHex")
        val sex = decimal2Hex(UserUtil.getEnumSex(userModel.sex))
        Logger.d("syncUserInfo sexHex = $sex")
        // Height is written as 4 hex characters (2 bytes) in byte-reversed order.
        val userHeight = hexToLittleEndianMode(userModel.userHeight, 4)
        Logger.d("syncUserInfo heightHex = $userHeight")
        //运动员模式
        val athleteMode = if (userModel.isAthleteMode) "01" else "00"
        Logger.v("syncUserInfo athleteModeHex = $athleteMode")
        //用户信息更新时间，取当前时间
        val userInfoUpdateTime = hexToLittleEndianMode(
            autoLeftPadZero(
                decimal2Hex(System.currentTimeMillis() / 1000),
                8
            )
        )
        Logger.v("syncUserInfo userInfoUpdateTimeHex = $userInfoUpdateTime")

        // Adding 0.005 before truncating rounds to the nearest hundredth. For example, 65.456 kg
        // becomes 6546 = 0x1992, which is sent as "9219".
        val weight = hexToLittleEndianMode(((userModel.weightKg + 0.005) * 100).toInt(), 4)
        Logger.v("syncUserInfo weightHex = $weight")


        val sb = StringBuilder()
        //用户ID + 用户序号 + 年龄 + 性别 + 身高 + 运动员模式 + 体重 + 更新时间
        sb.append(userIdHex)
            .append(localUserSerialHex)
            .append(ageHex)
            .append(sex)
            .append(userHeight)
            .append(athleteMode)
            .append(weight)
            .append(userInfoUpdateTime)
        var userMsg = sb.toString()

        Logger.v("syncUserInfo 组装用户信息完成 len = ${userMsg.length / 2}   userDataHex = $userMsg")

        return userMsg
    }

    /**
     * Builds a shorter profile record: the ID from `BleTimings`, age, sex, height, one packed
     * index byte and weight. It has no separate serial number and no update time.
     */
    fun getSyncUserInfoCF608Hex(userModel: PPUserModel): String {
        Logger.d("syncUserInfo 组装用户信息")
        Logger.d("syncUserInfo user  = $userModel")
        val userIdHex = BleTimings.getUseridHex(userModel.userID, userModel.memberID)
        Logger.d("syncUserInfo userIdHex = $userIdHex")
        val ageHex = decimal2Hex(userModel.age)
        Logger.d("syncUserInfo ageHex = $ageHex")
        val sex = decimal2Hex(UserUtil.getEnumSex(userModel.sex))
        Logger.d("syncUserInfo sexHex = $sex")
        val userHeight = hexToLittleEndianMode(userModel.userHeight, 4)
        Logger.d("syncUserInfo heightHex = $userHeight")
        //运动员模式
        val athleteMode = if (userModel.isAthleteMode) "1" else "0"
        // 前7位取用户序号的低7位，最后1位为运动员模式：0代表普通模式，1代表运动员模式
        val userIndex = String.format("%8s", Integer.toBinaryString(userModel.PIndex)).replace(' ', '0').substring(1, 8) + athleteMode
        val userIndexHex = binaryToHex(userIndex)
        Logger.v("syncUserInfo userIndexHex = $userIndexHex userIndexBitnary:$userIndex")
        val weight = hexToLittleEndianMode(((userModel.weightKg + 0.005) * 100).toInt(), 4)
        Logger.v("syncUserInfo weightHex = $weight")
        val sb = StringBuilder()
        //用户ID + 年龄 + 性别 + 身高 + 用户索引 + 体重
        sb.append(userIdHex)
            .append(ageHex)
            .append(sex)
            .append(userHeight)
            .append(userIndexHex)
            .append(weight)
        var userMsg = sb.toString()

        Logger.v("syncUserInfo 组装用户信息完成 len = ${userMsg.length / 2}   userDataHex = $userMsg")

        return userMsg
    }


    /**
     * Lays out the ID, target and ideal weight, a "00" byte, seven weight slots, seven time slots,
     * "FF00", then BMI, body fat, heart rate, muscle rate, muscle, bone, bone rate and water rate.
     */
    fun getSyncUserSevenWeightInfoHex(userModel: PPUserModel): String {
        val userIdHex = BleTimings.getUseridHex(userModel.userID, userModel.memberID)
        Logger.d("syncUserInfo 组装7天体重用户信息")
        Logger.d("syncUserInfo user  = $userModel")
        //用户目标体重
        val targetWeightHex = getTargetWeightHex(userModel.targetWeight)
        Logger.d("syncUserInfo targetWeightHex = $targetWeightHex")
        //用户理想体重
        val ideaWeightHex = getTargetWeightHex(userModel.ideaWeight)
        Logger.d("syncUserInfo ideaWeightHex = $ideaWeightHex")

        //计算7天体重数组数据和时间
        val weightArray = userModel.userWeightArray
        val timeArray = userModel.userWeightTimeArray

        // At most the first seven entries are sent. A null weight array counts as zero entries,
        // and both slot areas are then all padding.
        var sevenDayDataNum = 0
        //最多取7条
        if ((weightArray?.size ?: 0) > 7) {
            sevenDayDataNum = 7
        } else {
            sevenDayDataNum = weightArray?.size ?: 0
        }
        Logger.v("syncUserInfo sevenDayDataNum = ${decimal2Hex(sevenDayDataNum)}")
        //7天体重数据
        var bufDataWeight = StringBuilder()
        var bufTimeWeight = StringBuilder()
        for (i in 0 until sevenDayDataNum) {
            //体重*100转为整数
            var iWeight = ((weightArray!![i] + 0.005) * 100).toInt()
            var time = timeArray!![i] / 1000
            // A negative timestamp is replaced by the current time in seconds.
            if (time < 0) {
                time = System.currentTimeMillis() / 1000
            }
            Logger.v("syncUserInfo i:$i iWeight:$iWeight time:$time")
            bufDataWeight.append(hexToLittleEndianMode(autoLeftPadZero(decimal2Hex(iWeight), 4)))
            bufTimeWeight.append(hexToLittleEndianMode(autoLeftPadZero(decimal2Hex(time), 8)))
        }
        // Pads to seven 2-byte weights (28 characters) and seven 4-byte times (56 characters).
        // With three entries, 12 weight characters become 28.
        var sevenDayData = StringBuilder(autoPadZero(bufDataWeight.toString(), 7 * 4))
        var sevenDayDataTime = StringBuilder(autoPadZero(bufTimeWeight.toString(), 7 * 8))

        Logger.v("syncUserInfo sevenDayData = $sevenDayData")
        Logger.v("syncUserInfo sevenDayDataTimeHex = $sevenDayDataTime")
        var fatTypeHex = "FF00"
        Logger.v("syncUserInfo fatTypeHex = $fatTypeHex")
        // These metrics are multiplied by 100 and truncated with no 0.005 rounding, so a body fat
        // of 22.579 becomes 2257.
        val bmiHex = hexToLittleEndianMode((userModel.bmi * 100).toInt(), 4)
        Logger.d("syncUserInfo bmiHex = $bmiHex")
        val bodyfatHex = hexToLittleEndianMode((userModel.bodyfat * 100).toInt(), 4)
        Logger.d("syncUserInfo bodyfatHex = $bodyfatHex")
        // Heart rate is scaled by 10 and left-padded to 2 bytes before the bytes are reversed.
        val heartRateHex =
            hexToLittleEndianMode(autoLeftPadZero(decimal2Hex(userModel.heartRate * 10), 4))
        Logger.v("syncUserInfo heartRateHex = $heartRateHex")
        val muscleRateHex = hexToLittleEndianMode((userModel.muscleRate * 100).toInt(), 4)
        Logger.d("syncUserInfo muscleRateHex = $muscleRateHex")
        val muscleHex = hexToLittleEndianMode((userModel.muscle * 100).toInt(), 4)
        Logger.d("syncUserInfo muscleHex = $muscleHex")
        val boneHex = hexToLittleEndianMode((userModel.bone * 100).toInt(), 4)
        Logger.d("syncUserInfo boneHex = $boneHex")
        val boneRateHex = hexToLittleEndianMode((userModel.boneRate * 100).toInt(), 4)
        Logger.d("syncUserInfo boneRateHex = $boneRateHex")
        val waterRateHex = hexToLittleEndianMode((userModel.waterRate * 100).toInt(), 4)
        Logger.v("syncUserInfo waterRateHex = $waterRateHex")

        val sb = StringBuilder()
        sb.append(userIdHex)
            .append(targetWeightHex)
            .append(ideaWeightHex)
            .append("00")
            .append(sevenDayData)
            .append(sevenDayDataTime)
            .append(fatTypeHex)

            .append(bmiHex)
            .append(bodyfatHex)
            .append(heartRateHex)
            .append(muscleRateHex)
            .append(muscleHex)
            .append(boneHex)
            .append(boneRateHex)
            .append(waterRateHex)

        var userMsg = sb.toString()

        Logger.v("syncUserInfo 组装用户七天体重信息完成 len = ${userMsg.length / 2}   userDataHex = $userMsg")

        return userMsg
    }

    /**
     * Building the `BigDecimal` from the decimal text keeps hundredths exact. For example, 0.29
     * gives 29, while 0.29 * 100 as a double is 28.999999999999996 and would truncate to 28.
     * Digits past the hundredths are dropped.
     */
    private fun getTargetWeightHex(weightKg: Double): String {
        return hexToLittleEndianMode(
            autoLeftPadZero(
                ByteUtil.decimal2Hex(BigDecimal(weightKg.toString()).multiply(BigDecimal("100")).toInt()), 4
            )
        )
    }

    /**
     * Reads the first two bytes with the low byte first. For example, "9219" becomes 0x1992 =
     * 6546, which returns 65.46 kg.
     */
    fun getWeightKg(reciveData: String): Double {
        var t1 = reciveData.substring(0, 2)
        var t2 = reciveData.substring(2, 4)
        return ByteUtil.hexToTen(t2 + t1) / 100.0
    }

    /**
     * Reads the same two bytes as `getWeightKg` but returns the raw hundredths of a kilogram
     * without dividing.
     */
    fun getWeightKgInt(reciveData: String): Int {
        var t1 = reciveData.substring(0, 2)
        var t2 = reciveData.substring(2, 4)
        return ByteUtil.hexToTen(t2 + t1)
    }

    /**
     * Uses the same rounding as the builders, pads to 4 hex characters and reverses, so 65.456
     * gives "9219".
     */
    fun weightKgToHex(weightKg: Double): String {
        var v = ((weightKg + 0.005) * 100).toInt()
        return hexToLittleEndianMode(longToHexAndSpecLen(v, 4))
    }

    /**
     * Matches a fraction whose second to fourth digits are 9, such as ".1999" or ".09995".
     */
    var pattern: String = "\\.\\d{1}9{3}\\d*"

    /**
     * The unit code is the byte at offset 6 (characters 12–13), mapped through
     * `UnitUtil.unitTorre2PPUnit`.
     */
    fun getPpUnitType(reciveData: String): PPUnitType {
        val type = reciveData.substring(12, 14)
        return UnitUtil.unitTorre2PPUnit(ByteUtil.hexToTen(type))
    }

    /**
     * Reads four bytes with the low byte first. For example, "10270000" becomes 0x00002710 =
     * 10000.
     */
    fun getImpedance(reciveData: String): Int {
        val byte0 = reciveData.substring(0, 2)
        val byte1 = reciveData.substring(2, 4)
        val byte2 = reciveData.substring(4, 6)
        val byte3 = reciveData.substring(6, 8)
        return ByteUtil.hexToTen("$byte3$byte2$byte1$byte0")
    }

    /**
     * Reads a 4-byte little-endian count of seconds, converts it to milliseconds and formats it
     * with `DateUtil.formatDatetime`.
     */
    fun getTime(hex: String): String {
        val t1 = hex.substring(0, 2)
        val t2 = hex.substring(2, 4)
        val t3 = hex.substring(4, 6)
        val t4 = hex.substring(6, 8)
        val time = ByteUtil.hexToTenL("$t4$t3$t2$t1")
        val date = Date()
        date.time = time * 1000
        return DateUtil.formatDatetime(date)
    }
    /**
     * Decodes the same 4-byte seconds field as `getTime` but returns epoch milliseconds instead of
     * text.
     */
    fun getTimeL(hex: String): Long {
        val t1 = hex.substring(0, 2)
        val t2 = hex.substring(2, 4)
        val t3 = hex.substring(4, 6)
        val t4 = hex.substring(6, 8)
        val time = ByteUtil.hexToTenL("$t4$t3$t2$t1")
        return time * 1000
    }

    /**
     * "00" and "FF" mean no reading and return 0. The comparison is case-sensitive, so lowercase
     * "ff" is decoded as 255.
     */
    fun getHeartRate(heartRateHex: String): Int {
        if (heartRateHex == "00" || heartRateHex == "FF") {
            return 0
        }
        return ByteUtil.hexToTen(heartRateHex)
    }
}
