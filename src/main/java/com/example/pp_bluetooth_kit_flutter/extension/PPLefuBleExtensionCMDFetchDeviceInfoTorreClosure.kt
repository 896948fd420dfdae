/*
 * Answers a Torre device-info read with the manager's 180A map.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchDeviceInfoTorreClosure(private val manager: PPLefuBleConnectManager, private val callBack: MethodChannel.Result) : PPTorreDeviceModeChangeInterface {
    /**
     * A null deviceModel still replies, with convert180A filling every field with an empty string.
     */
    override fun onReadDeviceInfo(deviceModel: PPDeviceModel?) {
        val map = manager.convert180A(deviceModel)
        callBack.success(map)
    }
}
