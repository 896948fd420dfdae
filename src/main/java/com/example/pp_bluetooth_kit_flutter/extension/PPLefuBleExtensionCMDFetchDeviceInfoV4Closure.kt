/*
 * Answers a V4 device-info read, made through readDeviceInfoFromCharacter, with the manager's 180A
 * map.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.business.ble.listener.PPDeviceInfoInterface
import io.flutter.plugin.common.MethodChannel

/**
 * variant selects a branch in readDeviceInfoComplete. PPLefuBleConnectManager constructs this
 * listener with variant 0, and any value ends in one success reply carrying the 180A map.
 */
class PPLefuBleExtensionCMDFetchDeviceInfoV4Closure(
    private val variant: Int,
    private val manager: PPLefuBleConnectManager,
    private val callBack: MethodChannel.Result
) : PPDeviceInfoInterface() {

    override fun readDeviceInfoComplete(deviceModel: PPDeviceModel) {
        // Both variants report the converted device info the same way
        when (variant) {
            0 -> {
                val map = manager.convert180A(deviceModel)
                callBack.success(map)
            }
            else -> {
                val map = manager.convert180A(deviceModel)
                callBack.success(map)
            }
        }
    }
}
