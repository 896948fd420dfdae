/*
 * Link-state and MTU-change callbacks for a device; empty default bodies make each override
 * optional.
 */
package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.business.state.PPBleWorkState

interface PPBleStateInterface {
    fun monitorBluetoothWorkState(state: PPBleWorkState?, deviceModel: PPDeviceModel?) {}

    fun monitorMtuChange(deviceModel: PPDeviceModel?) {}
}
