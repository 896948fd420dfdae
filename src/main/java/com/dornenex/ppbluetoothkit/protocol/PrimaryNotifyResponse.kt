/*
 * Forwards every notification from the first characteristic, as a hex string, to the connection's
 * protocol helper together with characterUUID1.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.ByteUtil
import java.util.UUID

/**
 * Handles notifications from the first characteristic (F1).
 */
class PrimaryNotifyResponse(private val deviceConnection: DeviceConnection) : BleNotifyResponse {
    override fun onNotify(service: UUID?, character: UUID?, value: ByteArray?) {
        val data = ByteUtil.byteToString(value)
        // currentDevice, protocalTorreDeviceHelper and characterUUID1 must all be set before
        // notifications arrive; each !! throws otherwise.
        Logger.d("targetF1 onNotify1  mac = ${deviceConnection.currentDevice!!.deviceMac} value = $data")
        deviceConnection.protocalTorreDeviceHelper!!.analyticalData(data, deviceConnection.currentDevice, deviceConnection.characterUUID1!!)
    }

    /**
     * Only logs; the result code triggers no further step here.
     */
    override fun onResponse(code: Int) {
        Logger.d("targetF1 onResponse  code = $code")
    }
}
