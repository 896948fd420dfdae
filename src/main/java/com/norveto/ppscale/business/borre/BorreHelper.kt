package com.norveto.ppscale.business.borre

import com.dornenex.ppbase.PPScaleHelper
import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.DeviceAdvanceHelper
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.norveto.ppscale.business.dorre.DorreHelper
import com.norveto.ppscale.business.forre.ForreHelper
import com.norveto.ppscale.util.ByteUtil.decimal2Hex
import com.norveto.ppscale.util.ByteUtil.hexToLittleEndianMode
import com.norveto.ppscale.util.ByteUtil.stringToHexString

/** Borre frames: the user info and N-day weights that the Borre start commands announce. */
object BorreHelper {
    /** 135 bytes (0x87). */
    fun getSyncUserInfoCF608Hex(userModel: PPUserModel): String = ForreHelper.getSyncUserInfoCF608Hex(userModel)

    /** CF608 layout, plus the 12-byte nickname (0x93) when the connected Borre supports nicknames. */
    fun getSyncUserInfoBorreAHex(userModel: PPUserModel): String {
        val config = PPScaleHelper.getConfigDevice(BorreDelegate.instanceBorre.currentDevice?.deviceSettingId)
        val nickName = if (DeviceAdvanceHelper.isSupportNickname(config?.advancedConfig)) getUserNameHex(userModel.userName) else ""
        return getSyncUserInfoCF608Hex(userModel) + nickName
    }

    /** 135 bytes: user id + age + sex + height + user index (Borre C has no athlete mode) + weight. */
    fun getSyncUserInfoBorreCHex(userModel: PPUserModel): String =
        BleTimings.getUseridHex(userModel.userID, userModel.memberID) + decimal2Hex(userModel.age) +
            decimal2Hex(UserUtil.getEnumSex(userModel.sex)) + hexToLittleEndianMode(userModel.userHeight, 4) +
            decimal2Hex(userModel.PIndex) + ForreHelper.weightKgToHex(userModel.weightKg)

    /** 193 bytes (0xC1). */
    fun getSyncUserSevenWeightInfoHex(userModel: PPUserModel): String = ForreHelper.getSyncUserSevenWeightInfoHex(userModel)

    /** 235 bytes (0xEB). */
    fun getSyncUser14WeightInfoHex(userModel: PPUserModel): String = daysWeightHex(userModel, 14, "00", 18)

    /** 247 bytes (0xF7). */
    fun getSyncUser16WeightInfoHex(userModel: PPUserModel): String = daysWeightHex(userModel, 16, "00", 18)

    /** 179 bytes (0xB3): 7 days, commandTemp in the flag byte, then fat type and BMI only. */
    fun getSyncUserWeightInfoBorreCHex(userModel: PPUserModel, commandTemp: Int): String =
        daysWeightHex(userModel, 7, decimal2Hex(commandTemp), 4)

    /** ForreHelper's 7-day layout for [days]: ids, target and ideal weight, flag, weights, times, then [tailBytes] of body values. */
    private fun daysWeightHex(userModel: PPUserModel, days: Int, flagHex: String, tailBytes: Int): String {
        val weights = DorreHelper.getSyncUserWeightInfoHex(userModel, days)
        val seven = ForreHelper.getSyncUserSevenWeightInfoHex(userModel)
        val tail = seven.substring(seven.length - 36, seven.length - 36 + tailBytes * 2)
        return weights.substring(0, 264) + flagHex + weights.substring(264) + tail
    }

    /** Letters and digits as ASCII, 12 bytes; any other character -> 12 zero bytes. */
    private fun getUserNameHex(userName: String): String =
        if (userName.matches(Regex("[a-zA-Z0-9]*"))) stringToHexString(userName).padEnd(24, '0').take(24) else "0".repeat(24)
}
