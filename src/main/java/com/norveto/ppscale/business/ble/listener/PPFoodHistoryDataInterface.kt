/*
 * Kitchen-scale history records with their time, then an end or a failure.
 */
package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.vo.LFFoodScaleGeneral

interface PPFoodHistoryDataInterface {
    fun monitorHistoryData(foodScaleGeneral: LFFoodScaleGeneral?, time: String?) {}

    fun monitorHistoryEnd(deviceModel: PPDeviceModel?) {}

    /**
     * Also called when a Korre or Lorre start frame is not sent successfully.
     */
    fun monitorHistoryFail() {}
}
