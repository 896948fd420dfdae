package com.dornenex.ppbase

import com.dornenex.ppbase.vo.DeviceConfigVo

object PPScaleHelper {
    /** Device configs by deviceSettingId; the app (or a test) registers them here. */
    @JvmStatic
    val configDevices = HashMap<Int, DeviceConfigVo>()

    @JvmStatic
    fun getConfigDevice(deviceSettingId: Int?): DeviceConfigVo? =
        deviceSettingId?.let { configDevices[it] }

    /** True for 8-electrode body calculation (longer history records). */
    @JvmStatic
    fun isCalcute8(calcuteType: Int?): Boolean =
        calcuteType == PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate8.type
}
