/*
 * Answers a Forre device-info read with the map built from the manager and the device.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchDeviceInfoForreClosure(val manager:PPLefuBleConnectManager, val callBack: MethodChannel.Result) :
    PPTorreDeviceModeChangeInterface {
    /**
     * Unlike the other families' listeners, this one takes a non-null model and calls the
     * two-argument convert180A instead of the manager's method.
     */
    override fun onReadDeviceInfo(ppDeviceModel: PPDeviceModel) {
        val map = convert180A(manager, ppDeviceModel)
        callBack.success(map)
    }
}
