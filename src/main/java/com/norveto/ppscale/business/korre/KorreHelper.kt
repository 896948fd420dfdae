package com.norveto.ppscale.business.korre

import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.PPFoodScaleState
import com.norveto.ppscale.business.lorre.LorreHelper
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPKorreUserModel

/** Korre (and Morre) frames; those Lorre shares are LorreHelper's. */
object KorreHelper {

    /**
     * Korre reuses Lorre's layouts for these fields, so a change in LorreHelper changes Korre
     * frames too.
     */
    fun updateMeasureState(weightTypeByte: Byte, measureTypeByte: Byte, scaleState: PPFoodScaleState?) = LorreHelper.updateMeasureState(weightTypeByte, measureTypeByte, scaleState)

    fun getWeightKgInt(hex: String) = LorreHelper.getWeightKgInt(hex)

    fun getPpUnitType(reciveData: String) = LorreHelper.getPpUnitType(reciveData)

    fun getUseridHex(userId: String?, memberId: String?) = LorreHelper.getUseridHex(userId, memberId)

    fun getDeleteSendUseridHex(userId: String?, memberId: String?) = LorreHelper.getDeleteSendUseridHex(userId, memberId)

    /** The 65-byte food record (0D0301/0F0301 announce 0x41): Lorre's record up to sodium, without image index and name. */
    fun getSyncFoodInfo(foodInfo: PPKorreFoodInfo): String =
        LorreHelper.getSyncFoodInfo(foodInfo.copy(foodName = null), null).substring(0, 65 * 2)

    /**
     * The 137-byte user record (1003 01 announces 0x89): user id (64) + member id (64) + age + sex (0 female, 1 male)
     * + height cm (2) + weight and target weight in kg x100 (2 each) + one reserved byte, little-endian.
     */
    fun getSyncFoodUserInfoHex(userModel: PPKorreUserModel?): String {
        // A null model is sent as a default user rather than rejected.
        val user = userModel ?: PPKorreUserModel()
        // Each field is fixed width, so the frame is always 137 bytes: 64 + 64 + 1 + 1 + 2 + 2 + 2
        // + 1.
        val hex = getUseridHex(user.userID, user.memberID) +
                ByteUtil.decimal2Hex(user.age) + ByteUtil.decimal2Hex(UserUtil.getEnumSex(user.sex)) +
                ByteUtil.hexToLittleEndianMode(user.userHeight, 4) +
                ByteUtil.hexToLittleEndianMode(((user.weightKg + 0.005) * 100).toInt(), 4) +
                ByteUtil.hexToLittleEndianMode(((user.targetWeight + 0.005) * 100).toInt(), 4) + "00"
        // Byte count, so a healthy frame logs 137.
        Logger.d("syncFoodUserInfo userDataHex len = ${hex.length / 2}")
        return hex
    }
}
