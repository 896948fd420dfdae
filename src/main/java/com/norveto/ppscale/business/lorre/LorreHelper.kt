/*
 * Converts between hex-text fields and values for a food and body scale, in both directions. In
 * these strings each byte is two hex characters. The decode methods read fixed character offsets,
 * put the bytes in big-endian order and convert them through ByteUtil. The encode methods build
 * fixed-width fields by padding or cutting, and getSyncFoodInfo joins about thirty of them with a
 * rendered name bitmap into one payload. updateMeasureState changes a caller's PPFoodScaleState in
 * place from two status bytes, and the var settings at the top are shared by every caller of the
 * object.
 */
package com.norveto.ppscale.business.lorre

import android.text.TextUtils
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.DeviceAdvanceHelper
import com.dornenex.ppbase.vo.PPFoodScaleState
import com.dornenex.ppbase.vo.PPNutritionalScaleMode
import com.dornenex.ppbase.vo.PPScaleStateCaptureZeroType
import com.dornenex.ppbase.vo.PPScaleStateMeasureModeType
import com.dornenex.ppbase.vo.PPScaleStateMeasureResultType
import com.dornenex.ppbase.vo.PPScaleStatePowerType
import com.dornenex.ppbase.vo.PPScaleStateWeightType
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.PPScaleHelper
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.util.ImageUtilLorre
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.PPKorreFoodInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.regex.Pattern

object LorreHelper {
    var normalMtuLen = 244
    /**
     * Field size in bytes. It is doubled to give a hex character count, and both getUseridHex and
     * getDeleteSendUseridHex use it for the user id and for the member id.
     */
    var userIdMormalLen = 64
    var memberIdMormalLen = 64

    var SEND_TAG_NORMAL = -1 // 常规发送

    var SEND_TAG_LOG = 1 // 拉取log

    var SEND_TAG_HISTORY = 2 // 拉取历史数据

    var SEND_TAG_WIFI_LIST = 4 // 获取WIFI列表

    var SEND_TAG_INDEX_ACQUISITION = 6 // 拉取设备当前index

    var SEND_TAG_USER_LIST = 7 // 获取用户列表

    var SEND_TAG_MATHCH_USER = 8 // 匹配用户

    var SEND_TAG_CONFIG_WIFI_INFO = 9 // 配置WIFI

    var SEND_TAG_ALL_HISTORY = 10 // 获取所有用户历史数据

    var SEND_TAG_USER_HISTORY = 11 // 获取用户历史数据

    // 配网
    var CONFIG_WIFI_TAG_SSID = 1

    var CONFIG_WIFI_TAG_PASSWORD = 2

    var CONFIG_WIFI_TAG_DOMAIN = 3

    /**
     * Matches a decimal point followed by one digit, three nines and any further digits, for
     * example ".29995". getUserNameHex declares a local val with the same name, so that method
     * does not use this one.
     */
    var pattern: String = "\\.\\d{1}9{3}\\d*"

    /**
     * 获取阻抗值
     */
    fun getImpedance(reciveData: String): Int {
        // Takes the first 8 hex characters as 4 little-endian bytes and reverses them before
        // conversion. For example "10270000" becomes "00002710", which is 10000. Input shorter
        // than 8 characters makes slice throw.
        val imped_byte1 = reciveData.slice(0..1)
        val imped_byte2 = reciveData.slice(2..3)
        val imped_byte3 = reciveData.slice(4..5)
        val imped_byte4 = reciveData.slice(6..7)
        return ByteUtil.hexToTen("$imped_byte4$imped_byte3$imped_byte2$imped_byte1")
    }

    /**
     * 获取体重时间
     */
    fun getTime(hex: String): String {
        // The same 4-byte reversal as getImpedance, read as seconds since the epoch. It is
        // multiplied by 1000 because Date.time takes milliseconds. For example "3C000000" is 60 s,
        // which becomes 60000 ms.
        val time_byte1 = hex.slice(0..1)
        val time_byte2 = hex.slice(2..3)
        val time_byte3 = hex.slice(4..5)
        val time_byte4 = hex.slice(6..7)
        val timeHex = "$time_byte4$time_byte3$time_byte2$time_byte1"
        val timeL: Long = ByteUtil.hexToTenL(timeHex)
        val time = Date()
        time.time = timeL * 1000
        return DateUtil.formatDatetime(time)
    }

    /**
     * 获取体重时间
     */
    fun getTimeL(hex: String): Long {
        // Decodes the same bytes as getTime but returns raw epoch milliseconds. The 1000L keeps
        // the multiplication in Long.
        val time_byte1 = hex.slice(0..1)
        val time_byte2 = hex.slice(2..3)
        val time_byte3 = hex.slice(4..5)
        val time_byte4 = hex.slice(6..7)
        val timeHex = "$time_byte4$time_byte3$time_byte2$time_byte1"
        val timeL: Long = ByteUtil.hexToTenL(timeHex)
        return timeL * 1000L
    }


    /**
     * 获取kg
     */
    fun getWeightKg(reciveData: String): Double {
        // Two little-endian bytes in hundredths of a kilogram. For example "D007" becomes "07D0",
        // which is 2000 and returns 20.0 kg. slice and substring with a range take the same
        // characters here.
        val weight_KG_byte1 = reciveData.slice(0..1)
        val weight_KG_byte2 = reciveData.substring(2..3)
        val str = "$weight_KG_byte2$weight_KG_byte1"
        val result = (ByteUtil.hexToTen(str) / 100.0)
        return result
    }

    /**
     * Reorders the whole string with hexToLittleEndianMode and applies no /100 scaling, so the
     * result stays in the raw integer unit, unlike getWeightKg.
     */
    fun getWeightKgInt(reciveData: String): Int {
        val str = ByteUtil.hexToLittleEndianMode(reciveData)
        val result = ByteUtil.hexToTen(str)
        return result
    }

    /**
     * 获取PPUnitType
     */
    fun getPpUnitType(reciveData: String): PPUnitType {
        // Reads hex characters 12–13, which is byte index 6, so the input needs at least 14
        // characters. The raw byte is mapped to a PPUnitType by UnitUtil.unitKorre2PPUnit.
        val unit_byte = reciveData.substring(12..13)
        val unitByteUnkown = ByteUtil.hexToByte(unit_byte)[0]
        return UnitUtil.unitKorre2PPUnit(unitByteUnkown)
    }

    /**
     * 获取心率, "00" 与 "FF" 视为无心率
     */
    fun getHeartRate(heartRateHex: String): Int {
        // The comparison is case-sensitive, so only uppercase "FF" counts as "no reading". Any
        // other value, including lowercase "ff", goes to hexToTen.
        return if (heartRateHex.equals("00") || heartRateHex.equals("FF")) {
            0
        } else {
            ByteUtil.hexToTen(heartRateHex)
        }
    }

    /**
     * 根据状态字节更新营养秤状态
     *
     * @param b7 抓零/标定/重量状态
     * @param b8 关机/测量完成/秤模式
     * @param scaleState 为空时返回新的状态对象
     */
    fun updateMeasureState(
        b7: Byte,
        b8: Byte,
        scaleState: PPFoodScaleState?
    ): PPFoodScaleState {
        // The parameter is shadowed by a local var so it can be replaced when null.
        var scaleState = scaleState

        // A null state returns a fresh default object without decoding b7 or b8, so the status of
        // this call is not applied.
        if (scaleState == null) {
            Logger.e("protocoDataF3 scaleState is null")
            scaleState = PPFoodScaleState()
            return scaleState
        }

        // Bit 0 of b7: set means zero capture succeeded, clear means it is still running.
        if (b7.toInt() and 0x01 == 0x01) {
            Logger.d("protocoDataF3 抓零成功")
            scaleState.captureZeroType =
                PPScaleStateCaptureZeroType.PP_SCALE_STATE_CAPTURE_ZERO_SUCCESS
        } else {
            Logger.d("protocoDataF3 抓零中")
            scaleState.captureZeroType = PPScaleStateCaptureZeroType.PP_SCALE_STATE_CAPTURE_ZERO_ING
        }

        // Bit 1 of b7 selects calibration mode (set) or measure mode (clear).
        if (b7.toInt() and 0x02 == 0x02) {
            Logger.d("protocoDataF3 标定模式")
            scaleState.measureModeType =
                PPScaleStateMeasureModeType.PP_SCALE_STATE_CALIBRATION_MODE
        } else {
            Logger.d("protocoDataF3 测量模式")
            scaleState.measureModeType =
                PPScaleStateMeasureModeType.PP_SCALE_STATE_MEASURE_MODE
        }

        // Bits 2–3 of b7 form one field. 0x0C must be tested first because both single-bit tests
        // below would also match it. For example b7 = 0x0D gives capture success, measure mode and
        // leave-scale.
        if (b7.toInt() and 0x0C == 0x0C) {
            Logger.d("protocoDataF3 离秤")
            scaleState.weightType = PPScaleStateWeightType.PP_SCALE_STATE_WEIGHT_LEAVE_SCALE

        } else if (b7.toInt() and 0x08 == 0x08) {
            Logger.e("protocoDataF3 超重")
            scaleState.weightType = PPScaleStateWeightType.PP_SCALE_STATE_WEIGHT_OVERWEIGHT

        } else if (b7.toInt() and 0x04 == 0x04) {
            Logger.d("protocoDataF3 稳定重量")
            scaleState.weightType = PPScaleStateWeightType.PP_SCALE_STATE_WEIGHT_LOCK
        } else {
            Logger.d("protocoDataF3 实时重量")
            scaleState.weightType = PPScaleStateWeightType.PP_SCALE_STATE_WEIGHT_PROCESSING
        }

        // Bit 6 of b8 marks power off. toInt sign-extends a negative byte, but masking with a
        // value below 0x100 still isolates the intended bit.
        if (b8.toInt() and 0x40 == 0x40) {
            Logger.e("protocoDataF3 秤关机了")
            scaleState.powerType = PPScaleStatePowerType.PP_SCALE_STATE_POWER_OFF
        } else {
            scaleState.powerType = PPScaleStatePowerType.PP_SCALE_STATE_POWER_ON
        }

        // Bit 7 of b8. A byte of 0x80 is -128 as an Int, and -128 and 0x80 still equals 0x80, so
        // the test holds.
        if (b8.toInt() and 0x80 == 0x80) {
            Logger.e("protocoDataF3 测量完成")
            scaleState.measureResultType =
                PPScaleStateMeasureResultType.PP_SCALE_STATE_MEASURE_RESULT_FINISH
        } else {
            Logger.e("protocoDataF3 测量未完成")
            scaleState.measureResultType =
                PPScaleStateMeasureResultType.PP_SCALE_STATE_MEASURE_RESULT_PROCESSING
        }

        // Bit 0 of b8 picks food mode (set) or plain weighing mode (clear).
        scaleState.scaleMode =
            if (b8.toInt() and 0x01 == 0x01) {
                Logger.e("protocoDataF3 营养秤当前模式 - 食物模式")
                PPNutritionalScaleMode.PPNutritionalScaleModeFood
            } else {
                Logger.e("protocoDataF3 营养秤当前模式 - 秤重模式")
                PPNutritionalScaleMode.PPNutritionalScaleModeWeight
            }

        // Returns the same instance that was passed in, now changed, so callers holding that
        // reference see the update.
        return scaleState
    }

    /**
     * 将数据转换为16进制
     */
    private fun getUserNameHex(userName: String): String {
        // 检查userName是否包含除了数字和字母之外的字符
        val pattern = Pattern.compile(".*[^a-zA-Z0-9].*")
        // matches() must cover the whole string, so any character outside ASCII letters and digits
        // (space, punctuation, non-ASCII) turns the whole name into the all-zero field.
        val matcher = pattern.matcher(userName)
        if (matcher.matches()) {
            // 如果包含除了数字和字母之外的字符，则返回24个0
            Logger.v("syncUserInfo userName = $userName contains invalid characters, return 24 zeros")
            return "000000000000000000000000"
        }

        val userNameHx = StringBuilder()
        // After the filter every character is ASCII, so each one gives exactly two hex digits. The
        // 24-character field therefore holds 12 characters.
        for (char in userName.toCharArray()) {
            userNameHx.append(String.format("%02X", char.code))
        }
        val userNameHex = userNameHx.toString()
        Logger.v("syncUserInfo userName = $userName filter to hex:$userNameHex")
        // 确保userNameHex的长度是24个字符
        return when {
            // Longer names are cut to 12 characters. Shorter ones are left-aligned and
            // right-filled with '0'. For example "Bob" becomes "426F62" plus 18 zeros. An empty
            // name gives 24 zeros.
            userNameHex.length > 24 -> userNameHex.take(24)
            userNameHex.length < 24 -> String.format("%-24s", userNameHex).replace(' ', '0')
            else -> userNameHex
        }
    }

    /**
     * 将数据转换为16进制
     */
    private fun getFoodRemoteIdHex(foodRemoteId: String?): String {
        // A null id becomes 40 zeros, a 20-byte empty field.
        if (foodRemoteId == null) {
            return "0000000000000000000000000000000000000000"
        }
        val foodRemoteIdBuilder = StringBuilder()
        // There is no character filter here. Each character's code is written as hex with a
        // minimum width of two digits.
        for (char in foodRemoteId.toCharArray()) {
            foodRemoteIdBuilder.append(String.format("%02X", char.code))
        }
        val foodRemoteIdHex = foodRemoteIdBuilder.toString()
        Logger.v("syncUserInfo userName = $foodRemoteId filter to hex:$foodRemoteIdHex")
        // 确保foodRemoteIdHex的长度是40个字符
        return when {
            // The field is fixed at 40 hex characters. For example "abc" becomes "616263" followed
            // by 34 zeros. Longer ids are cut.
            foodRemoteIdHex.length > 40 -> foodRemoteIdHex.take(40)
            foodRemoteIdHex.length < 40 -> String.format("%-40s", foodRemoteIdHex).replace(' ', '0')
            else -> foodRemoteIdHex
        }
    }

    private fun getTargetWeightHex(targetWeightKg: Double): String {
        // Converting through toString keeps the decimal form the Double prints, so the ×100 is
        // exact. toInt then truncates. Despite the name, the value is in hundredths of a kilogram:
        // 1.5 kg becomes 150 and then hex "96".
        val targetWeightG =
            BigDecimal(targetWeightKg.toString()).multiply(BigDecimal("100")).toInt()
        var targetWeightHex = ByteUtil.decimal2Hex(targetWeightG)
        // The value is padded to 4 hex characters (2 bytes) before being reordered for
        // little-endian transmission.
        targetWeightHex = ByteUtil.autoLeftPadZero(targetWeightHex, 4)
        targetWeightHex =
            ByteUtil.hexToLittleEndianMode(targetWeightHex)
        return targetWeightHex
    }

    /**
     * Empty or null ids use the TorreDeviceManager delete defaults. Other ids are hex-encoded and
     * passed to autoPadZero with a target of 128 hex characters. The result is the user field
     * immediately followed by the member field.
     */
    fun getDeleteSendUseridHex(userId: String?, memberId: String?): String {
        var userIdHex: String? = null
        var memberIdHex: String? = null
        userIdHex = if (TextUtils.isEmpty(userId)) {
            TorreDeviceManager.normalDeleteUId
        } else {
            ByteUtil.autoPadZero(
                ByteUtil.stringToHexString(userId),
                LorreHelper.userIdMormalLen * 2
            )
        }
        memberIdHex = if (TextUtils.isEmpty(memberId)) {
            TorreDeviceManager.deleteNormalMemberId
        } else {
            ByteUtil.autoPadZero(
                ByteUtil.stringToHexString(memberId),
                LorreHelper.userIdMormalLen * 2
            )
        }
        val sendData = String.format("%s%s", userIdHex, memberIdHex)
        return sendData
    }

    /**
     * Same layout as getDeleteSendUseridHex, but an empty user id and an empty member id both fall
     * back to TorreDeviceManager.normalMemberId.
     */
    fun getUseridHex(userId: String?, memberId: String?): String {
        var userIdHex: String? = null
        var memberIdHex: String? = null
        userIdHex = if (TextUtils.isEmpty(userId)) {
            TorreDeviceManager.normalMemberId
        } else {
            ByteUtil.autoPadZero(
                ByteUtil.stringToHexString(userId),
                LorreHelper.userIdMormalLen * 2
            )
        }
        memberIdHex = if (TextUtils.isEmpty(memberId)) {
            TorreDeviceManager.normalMemberId
        } else {
            ByteUtil.autoPadZero(
                ByteUtil.stringToHexString(memberId),
                LorreHelper.userIdMormalLen * 2
            )
        }
        val sendData = String.format("%s%s", userIdHex, memberIdHex)
        return sendData
    }

    /**
     * 组装食物信息
     */
    fun getSyncFoodInfo(foodInfo: PPKorreFoodInfo, model: PPDeviceModel?): String {
        Logger.d("syncFoodInfo 组装食物信息")
        Logger.d("syncFoodInfo Food  = $foodInfo")
        // The device id is foodNo + 1, so a null foodNo sends 1. decimal2Hex output is not padded
        // here, so the width of this field depends on decimal2Hex.
        val foodIdHex = ByteUtil.decimal2Hex((foodInfo.foodNo ?: 0) + 1)
        Logger.v("syncFoodInfo foodIdHex = $foodIdHex")
        val foodRemoteIdHex = getFoodRemoteIdHex(foodInfo.foodRemoteId)
        Logger.v("syncFoodInfo foodRemoteIdHex = $foodRemoteIdHex")
        // Missing weight defaults to 1.0 so the ratio below stays defined. Each nutrient then
        // becomes value ÷ foodWeight × 10000, for example 300 kcal over 200 gives 15000.
        val foodWeight = foodInfo.foodWeight ?: 1.0

        val kcal = calculateFoodWithValue(foodWeight, foodInfo.calories ?: 0.0)
        val protein = calculateFoodWithValue(foodWeight, foodInfo.protein ?: 0.0)
        val totalFat = calculateFoodWithValue(foodWeight, foodInfo.totalFat ?: 0.0)
        val saturatedFat = calculateFoodWithValue(foodWeight, foodInfo.saturatedFat ?: 0.0)
        val transFat = calculateFoodWithValue(foodWeight, foodInfo.transFat ?: 0.0)
        val totalCarbs = calculateFoodWithValue(foodWeight, foodInfo.totalCarbohydrates ?: 0.0)
        val dietaryFiber = calculateFoodWithValue(foodWeight, foodInfo.dietaryFiber ?: 0.0)
        val sugars = calculateFoodWithValue(foodWeight, foodInfo.sugars ?: 0.0)
        val cholesterol = calculateFoodWithValue(foodWeight, foodInfo.cholesterol ?: 0.0)
        val sodium = calculateFoodWithValue(foodWeight, foodInfo.sodium ?: 0.0)
        val calcium = calculateFoodWithValue(foodWeight, foodInfo.calciumMg ?: 0.0)
        val vitaminA = calculateFoodWithValue(foodWeight, foodInfo.vitaminAG ?: 0.0)
        val vitaminB1 = calculateFoodWithValue(foodWeight, foodInfo.vitaminB1G ?: 0.0)
        val vitaminB2 = calculateFoodWithValue(foodWeight, foodInfo.vitaminB2G ?: 0.0)
        val vitaminB6 = calculateFoodWithValue(foodWeight, foodInfo.vitaminB6G)
        val vitaminB12 = calculateFoodWithValue(foodWeight, foodInfo.vitaminB12G ?: 0.0)
        val vitaminC = calculateFoodWithValue(foodWeight, foodInfo.vitaminCG ?: 0.0)
        val vitaminD = calculateFoodWithValue(foodWeight, foodInfo.vitaminDG ?: 0.0)
        val vitaminE = calculateFoodWithValue(foodWeight, foodInfo.vitaminEG ?: 0.0)
        val niacin = calculateFoodWithValue(foodWeight, foodInfo.niacinMg ?: 0.0)
        val phosphorus = calculateFoodWithValue(foodWeight, foodInfo.phosphorusMg ?: 0.0)
        val potassium = calculateFoodWithValue(foodWeight, foodInfo.potassiumMg ?: 0.0)
        val magnesium = calculateFoodWithValue(foodWeight, foodInfo.magnesiumMg ?: 0.0)
        val iron = calculateFoodWithValue(foodWeight, foodInfo.ironMg ?: 0.0)
        val zinc = calculateFoodWithValue(foodWeight, foodInfo.zincMg ?: 0.0)
        val selenium = calculateFoodWithValue(foodWeight, foodInfo.seleniumMg ?: 0.0)
        val copper = calculateFoodWithValue(foodWeight, foodInfo.copperMg ?: 0.0)
        val manganese = calculateFoodWithValue(foodWeight, foodInfo.manganeseMg ?: 0.0)

        // 各项数值均为4字节小端
        val weightHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(1000), 8))
        val kcalHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(kcal), 8))
        val proteinHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(protein), 8))
        val totalFatHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(totalFat), 8))
        val saturatedFatHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(saturatedFat), 8))
        val transFatHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(transFat), 8))
        val totalCarbsHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(totalCarbs), 8))
        val dietaryFiberHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(dietaryFiber), 8))
        val sugarsHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(sugars), 8))
        val cholesterolHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(cholesterol), 8))
        val sodiumHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(sodium), 8))
        val calciumHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(calcium), 8))
        val vitaminAHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminA), 8))
        val vitaminB1Hex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminB1), 8))
        val vitaminB2Hex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminB2), 8))
        val vitaminB6Hex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminB6), 8))
        val vitaminB12Hex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminB12), 8))
        val vitaminCHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminC), 8))
        val vitaminDHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminD), 8))
        val vitaminEHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(vitaminE), 8))
        val niacinHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(niacin), 8))
        val phosphorusHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(phosphorus), 8))
        val potassiumHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(potassium), 8))
        val magnesiumHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(magnesium), 8))
        val ironHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(iron), 8))
        val zincHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(zinc), 8))
        val seleniumHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(selenium), 8))
        val copperHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(copper), 8))
        val manganeseHex = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(manganese), 8))
        // The image index is not padded, so its width also depends on decimal2Hex.
        val imageIndexHex = ByteUtil.decimal2Hex(foodInfo.imageIndex ?: 0)

        Logger.d(
            "total: ${foodInfo.foodWeight}  kcal: $kcal protein: $protein totalFat: $totalFat" +
                    " saturatedFat: $saturatedFat transFat: $transFat totalCarbs: $totalCarbs" +
                    " dietaryFiber: $dietaryFiber sugars: $sugars cholesterol: $cholesterol" +
                    " sodium: $sodium calcium: $calcium vitaminA: $vitaminA vitaminB1: $vitaminB1" +
                    " vitaminB2: $vitaminB2 vitaminB6: $vitaminB6 vitaminB12: $vitaminB12" +
                    " vitaminC: $vitaminC vitaminD: $vitaminD vitaminE: $vitaminE niacin: $niacin" +
                    " phosphorus: $phosphorus potassium: $potassium magnesium: $magnesium" +
                    " iron: $iron zinc: $zinc selenium: $selenium copper: $copper manganese: $manganese"
        )
        Logger.v(
            "syncFoodInfo weightHex = $weightHex kcalHex = $kcalHex proteinHex = $proteinHex" +
                    " totalFatHex = $totalFatHex saturatedFatHex = $saturatedFatHex transFatHex = $transFatHex" +
                    " totalCarbsHex=$totalCarbsHex dietaryFiberHex=$dietaryFiberHex sugarsHex=$sugarsHex" +
                    " cholesterolHex=$cholesterolHex sodiumHex=$sodiumHex calciumHex=$calciumHex" +
                    " vitaminAHex=$vitaminAHex vitaminB1Hex=$vitaminB1Hex vitaminB2Hex=$vitaminB2Hex" +
                    " vitaminB6Hex=$vitaminB6Hex vitaminB12Hex=$vitaminB12Hex vitaminCHex=$vitaminCHex" +
                    " vitaminDHex=$vitaminDHex vitaminEHex=$vitaminEHex niacinHex=$niacinHex" +
                    " phosphorusHex=$phosphorusHex potassiumHex=$potassiumHex magnesiumHex=$magnesiumHex" +
                    " ironHex=$ironHex zincHex=$zincHex seleniumHex=$seleniumHex copperHex=$copperHex" +
                    " manganeseHex=$manganeseHex imageIndexHex:$imageIndexHex"
        )

        val foodName = foodInfo.foodName
        // The bitmap size comes from the device's advanced config, found through
        // model.deviceSettingId.
        val configDevice = PPScaleHelper.getConfigDevice(model?.deviceSettingId)
        var typeCanvasWidth = DeviceAdvanceHelper.getTypeCanvasWidth(configDevice?.advancedConfig)
        // A width or height that is zero or negative falls back to 200 × 20.
        if (typeCanvasWidth <= 0) {
            typeCanvasWidth = 200
        }
        var typeCanvasHeight = DeviceAdvanceHelper.getTypeCanvasHeight(configDevice?.advancedConfig)
        if (typeCanvasHeight <= 0) {
            typeCanvasHeight = 20
        }
        Logger.i("Lorre 画布大小为:$typeCanvasWidth*$typeCanvasHeight")
        // An empty or null name sends no bitmap bytes. The padding step below then fills the whole
        // name field with zeros.
        val foodNameFontHex = if (!TextUtils.isEmpty(foodName)) {
            ByteUtil.binaryToHexString(
                ImageUtilLorre.bitmapToBinary(foodName, typeCanvasWidth, typeCanvasHeight, 0)
            )
        } else {
            ""
        }
        // A positive typeLen in the advanced config replaces the 500-byte default. fontLen is in
        // bytes and is doubled for the hex length.
        val typeLen = configDevice?.advancedConfig?.typeLen ?: 0
        // 字模固定长度, 未配置时默认500
        var fontLen = 500
        if (typeLen > 0 && configDevice != null) {
            val advancedConfig = configDevice.advancedConfig
            if (advancedConfig != null) {
                fontLen = advancedConfig.typeLen
            }
        }
        Logger.i("Lorre 字模固定长度大小为:$fontLen")
        val foodNameFontPaddedHex = ByteUtil.autoPadZero(foodNameFontHex, fontLen * 2)

        // The fields are concatenated with no separators, so this order and each field's width
        // make up the payload layout: id, 20-byte remote id, weight, 28 four-byte nutrients, image
        // index, then the padded name bitmap.
        val foodDataHex = foodIdHex + foodRemoteIdHex + weightHex + kcalHex + proteinHex +
                totalFatHex + saturatedFatHex + transFatHex + totalCarbsHex +
                dietaryFiberHex + sugarsHex + cholesterolHex + sodiumHex +
                calciumHex + vitaminAHex + vitaminB1Hex + vitaminB2Hex +
                vitaminB6Hex + vitaminB12Hex + vitaminCHex + vitaminDHex +
                vitaminEHex + niacinHex + phosphorusHex + potassiumHex +
                magnesiumHex + ironHex + zincHex + seleniumHex +
                copperHex + manganeseHex + imageIndexHex + foodNameFontPaddedHex
        return foodDataHex
    }

    fun weightKgToHex(weightKg: Double): String {
        // Adding 0.005 before ×100 and truncating rounds half up to hundredths for positive
        // weights, for example 12.345 becomes 1235. The hundredths are then written at the length
        // given by longToHexAndSpecLen and reordered to little-endian.
        return ByteUtil.hexToLittleEndianMode(
            ByteUtil.longToHexAndSpecLen(((weightKg + 0.005) * 100).toInt().toLong(), 4)
        )
    }

    /**
     * 计算值
     */
    fun calculateFoodWithValue(foodWeight: Double, value: Double): Int {
        // Zero weight returns 0 before any division. The m != 0 check also covers weights below
        // 0.005, which round to 0 hundredths.
        return if (foodWeight == 0.0) {
            0
        } else {
            // Both inputs are rounded half up to hundredths, and the long division truncates, so
            // the result is value ÷ weight × 10000. For example weight 200 and value 30 give 3000
            // × 10000 / 20000 = 1500. toInt keeps only the low 32 bits if the ratio exceeds the
            // Int range.
            val m: Long = (foodWeight * 100 + 0.5).toLong()
            (if (m != 0L) (value * 100 + 0.5).toLong() * 10000 / m else 0).toInt()
        }
    }

    /**
     * 计算比例
     *
     * @param foodWeight 食物重量
     * @param unitValue  营养成分,比如蛋白质
     * @param divisor    融入比例
     */
    fun calculateNutrientRatio(
        foodWeight: Double,
        unitValue: Double,
        divisor: Double
    ): Float {
        // valueOf uses the Double's printed decimal form, so values such as 0.1 scale to exactly
        // 10.
        val unitValueBD = BigDecimal.valueOf(unitValue)
        val foodWeightBD = BigDecimal.valueOf(foodWeight)
        val divisorBD = BigDecimal.valueOf(divisor)

        val hundred = BigDecimal("100")
        val tenThousand = BigDecimal("10000")
        val half = BigDecimal("0.5")

        // Adding 0.5 and then cutting with DOWN rounds non-negative values half up to whole
        // hundredths.
        val unitValueScaled = unitValueBD.multiply(hundred).add(half)
            .setScale(0, RoundingMode.DOWN).toInt()
        val foodWeightScaled = foodWeightBD.multiply(hundred).add(half)
            .setScale(0, RoundingMode.DOWN).toInt()

        // A zero scaled weight gives 0 instead of dividing. Otherwise the result is the nutrient
        // per unit of weight × 10000, truncated.
        val baseValue = if (foodWeightScaled != 0) {
            BigDecimal(unitValueScaled).multiply(tenThousand)
                .divide(BigDecimal(foodWeightScaled), 0, RoundingMode.DOWN).toInt()
        } else 0

        val divisorScaled = divisorBD.multiply(hundred).add(half)
            .setScale(0, RoundingMode.DOWN).toInt()

        // Multiplying by the divisor in hundredths and dividing by 10000 leaves the result in
        // hundredths. For example weight 200, value 30, divisor 50 gives base 1500, then 1500 ×
        // 5000 / 10000 = 750, and /100 returns 7.5.
        val result = BigDecimal(baseValue)
            .multiply(BigDecimal(divisorScaled))
            .divide(tenThousand, 0, RoundingMode.DOWN)
            .toInt()

        return result / 100f
    }
}
