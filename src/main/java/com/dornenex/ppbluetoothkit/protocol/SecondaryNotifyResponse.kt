/*
 * Sorts notifications from the second characteristic by their first byte. Authentication frames go
 * raw to AuthFrameHandler, 0x0B frames go raw to the DFU parser, and the rest go as hex to
 * analyticalData. onResponse chooses the next setup step: it either starts authentication or
 * requests the MTU.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.ByteUtil
import java.util.UUID

/**
 * Handles notifications from the second characteristic (F2): auth frames, DFU acks and data.
 */
class SecondaryNotifyResponse(private val deviceConnection: DeviceConnection) : BleNotifyResponse {
    override fun onNotify(service: UUID?, character: UUID?, value: ByteArray?) {
        // Stamped before any branch, so authentication and DFU frames also count as recent
        // traffic.
        BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()
        // value must be non-null and non-empty, since the first byte selects the route.
        val byte = value!!.get(0)
        if (byte == ((0xC1).toByte()) || byte == ((0xC3).toByte()) || byte == ((0xC5).toByte())) {
            AuthFrameHandler.getInstance().handleFrame(value)
            return
        }
        // Masking with 0xFF compares the byte as unsigned.
        if ((byte.toInt() and 0xFF) == 0x0B) {
            Logger.d("targetF2 onNotify2  mac = ${deviceConnection.currentDevice!!.deviceMac} DFU数据传输ACK[设备 ->APP]")
            deviceConnection.protocalTorreDeviceHelper!!.analyticalDFUData(value, deviceConnection.currentDevice, deviceConnection.characterUUID2)
            return
        }
        val data = ByteUtil.byteToString(value)
        deviceConnection.protocalTorreDeviceHelper!!.analyticalData(data, deviceConnection.currentDevice, deviceConnection.characterUUID2!!)
    }

    /**
     * The result code is not checked; the next step runs for any code.
     */
    override fun onResponse(code: Int) {
        Logger.d("targetF2 onResponse  code = $code")
        val device = deviceConnection.currentDevice!!
        if (device.needAuth) {
            // The listener, session MAC and reset state are set before authStart is sent. The
            // device's reply frames, routed through onNotify to AuthFrameHandler, then meet a
            // prepared session.
            AuthFrameHandler.getInstance().setAuthListener(deviceConnection.onAuthListener)
            Logger.d("开始鉴权")
            AuthSessions.session.deviceMac = device.deviceMac
            AuthState.reset()
            deviceConnection.sendDataToF2List(SendCommands.commands.authStart, null)
        } else {
            Logger.d("requestMtu 开始请求mtu")
            // Devices without authentication go straight to the MTU request, whose answer arrives
            // through mtuResponse.
            deviceConnection.mBleClient!!.requestMtu(device.deviceMac, BleTimings.normalMtuLen, deviceConnection.mtuResponse)
        }
    }
}
