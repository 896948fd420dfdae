package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.ByteUtil
import java.util.concurrent.atomic.AtomicReference

/**
 * Hands the V4 frames ConfigWifiFrameParser does not take to ScaleDataMonitor.
 */
class ProtocolDispatcher {

    /**
     * Locked measurement: CF, weight (2 bytes, 0.01 kg, high byte first), impedance (4 bytes, low byte first).
     * The weight's high byte comes first because V4Delegate hands any frame whose byte 1 is AA to the
     * history parser: that way a live weight reads AA there only at 435.20 kg, not whenever its low byte is AA.
     * CE frames (weight still settling) have no listener and are only logged.
     */
    fun dispatch(frameHex: String, deviceModel: PPDeviceModel) {
        if (!frameHex.startsWith("CF")) {
            Logger.d("ProtocolDispatcher not handled frame = $frameHex")
            return
        }
        val model = PPBodyBaseModel()
        model.deviceModel = deviceModel
        model.weight = ByteUtil.hexToTen(frameHex.substring(2, 6))
        model.ppWeightKg = model.weight / 100.0
        model.impedance = ByteUtil.hexToTenL(ByteUtil.hexToLittleEndianMode(frameHex.substring(6, 14)))
        ScaleDataMonitor.getInstance().dispatchLockData(model)
    }

    companion object {
        val instance = AtomicReference(ProtocolDispatcher())
    }
}
