package com.norveto.ppscale.business.borre

import com.dornenex.bluetooth.library.connect.response.BleReadResponse
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.norveto.ppscale.business.dorre.DorreDelegate
import com.norveto.ppscale.business.forre.ForreDelegate
import com.norveto.ppscale.business.korre.KorreDelegate
import com.norveto.ppscale.business.lorre.LorreDelegate
import com.norveto.ppscale.business.morre.MorreDelegate

/** 路由回调，按 [classId] 分发到对应设备 Delegate */
class BorreDelegateLambda0(
    val delegate: DeviceConnection,
    val classId: Int,
) : BleReadResponse {
    override fun onResponse(code: Int, data: ByteArray?) {
        when (classId) {
            0 -> BorreDelegate.onBleResponse(delegate as BorreDelegate, code, data)
            1 -> DorreDelegate.onBleResponse(delegate as DorreDelegate, code, data)
            2 -> ForreDelegate.onBleResponse(delegate as ForreDelegate, code, data)
            3 -> KorreDelegate.onBleResponse(delegate as KorreDelegate, code, data)
            4 -> LorreDelegate.onBleResponse(delegate as LorreDelegate, code, data)
            else -> MorreDelegate.onBleResponse(delegate as MorreDelegate, code, data)
        }
    }
}
