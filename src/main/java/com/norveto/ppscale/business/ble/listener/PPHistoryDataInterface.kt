package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel

/** Offline / user body history: one call per record, then the end (or a failure). */
interface PPHistoryDataInterface {
    fun monitorHistoryData(bodyBaseModel: PPBodyBaseModel?, dateTime: String?) {}

    fun monitorHistoryEnd(deviceModel: PPDeviceModel?) {}

    fun monitorHistoryFail() {}
}
