/*
 * Routes a BLE read result to the parser that matches the device family given at construction.
 */
package com.norveto.ppscale.business.borre

import com.dornenex.bluetooth.library.connect.response.BleReadResponse
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.VersionReadResponse
import com.norveto.ppscale.business.dorre.DorreDelegate
import com.norveto.ppscale.business.forre.ForreDelegate
import com.norveto.ppscale.business.korre.KorreDelegate
import com.norveto.ppscale.business.morre.MorreDelegate

/** 路由回调，按 [familyId] 分发到对应设备 Delegate */
class CalculateVersionReadResponse(
    val delegate: DeviceConnection,
    val familyId: Int,
) : BleReadResponse {
    override fun onResponse(code: Int, data: ByteArray?) {
        // Families 0, 2 and 4 use the generic VersionReadResponse. Family 1 casts to DorreDelegate
        // and family 3 casts to KorreDelegate, dropping the result when data is null. Any other
        // value casts to MorreDelegate, so delegate must match the family or the cast throws.
        when (familyId) {
            0 -> VersionReadResponse(delegate).onResponse(code, data)
            1 -> (delegate as DorreDelegate).readVersion(code, data)
            2 -> VersionReadResponse(delegate).onResponse(code, data)
            3 -> KorreDelegate.readCalculateVersion(delegate as KorreDelegate, code, data ?: return)
            4 -> VersionReadResponse(delegate).onResponse(code, data)
            else -> (delegate as MorreDelegate).onCalculateVersionRead(code, data)
        }
    }
}
