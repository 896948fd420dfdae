package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel

/** Locked body measurement, or its failure (weight not positive). */
interface PPDataChangeListener {
    fun monitorLockData(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) {}

    fun monitorDataFail(bodyBaseModel: PPBodyBaseModel?, deviceModel: PPDeviceModel?) {}
}
