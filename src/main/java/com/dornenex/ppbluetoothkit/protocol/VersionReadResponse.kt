/*
 * Handles a BLE read by turning the returned bytes into text and saving it as the calculation
 * version of the connected device.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.bluetooth.library.connect.response.BleReadResponse
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.ByteUtil

/**
 * Reads the calculation version and stores it on the current device.
 */
class VersionReadResponse(private val deviceConnection: DeviceConnection) : BleReadResponse {
    override fun onResponse(code: Int, value: ByteArray?) {
        // When no device is current, the read result is dropped.
        if (deviceConnection.currentDevice != null) {
            val data = ByteUtil.byteToString(value)
            Logger.d("计算版本号 = $data")
            val versionMsg = ByteUtil.hexStringToString(data)
            Logger.d("计算版本号Str = $versionMsg")
            deviceConnection.currentDevice!!.calculateVersion = versionMsg
        }
    }
}
