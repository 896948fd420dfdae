package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.vo.LFFoodScaleGeneral

/** Live weight of a kitchen scale, and the result of a tare. */
interface FoodScaleDataChangeListener {
    fun processData(foodScaleGeneral: LFFoodScaleGeneral?, deviceModel: PPDeviceModel?) {}

    fun zeroClearing(success: Boolean, deviceModel: PPDeviceModel?) {}
}
