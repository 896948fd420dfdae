package com.dornenex.ppbluetoothkit.protocol

import android.text.TextUtils
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import java.util.Date

/** Link constants shared by the delegates, and the time and user-id fields of the Torre-family frames. */
object BleTimings {
    @JvmField var lastSendOrReceiveDataTime: Long = 0  //上次收发数据时间
    @JvmField var normalMtuLen: Int = 244              //mtu长度
    @JvmField var userIdMormalLen: Int = 64            //用户id默认字节长度

    const val SEND_TAG_NORMAL = -1
    const val SEND_TAG_LOG = 1
    const val SEND_TAG_HISTORY = 2
    const val SEND_TAG_WIFI_LIST = 4
    const val SEND_TAG_USER_LIST = 7
    const val SEND_TAG_USER_HISTORY = 11

    /** Time (4 bytes, little-endian seconds) in milliseconds. */
    @JvmStatic
    fun getTimeL(hex: String): Long = ByteUtil.hexToTenL(ByteUtil.hexToLittleEndianMode(hex.substring(0, 8))) * 1000

    @JvmStatic
    fun getTime(hex: String): String = DateUtil.formatDatetime(Date(getTimeL(hex)))

    /** User id + member id, 64 bytes each, zero-padded; empty -> the default id. */
    @JvmStatic
    fun getUseridHex(userId: String?, memberId: String?): String = idHex(userId) + idHex(memberId)

    private fun idHex(id: String?): String = if (TextUtils.isEmpty(id)) TorreDeviceManager.normalMemberId
    else ByteUtil.autoPadZero(ByteUtil.stringToHexString(id), userIdMormalLen * 2)
}
