/*
 * Answers a Flutter Wi-Fi scan call for a V4 scale: the scanned network list goes back through
 * sendWifiList, and a failed scan replies false and drops its error code.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiInfoInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDScanWifiNetworksV4Closure(
    val manager: PPLefuBleConnectManager,
    val callBack: MethodChannel.Result?
) : PPConfigWifiInfoInterface{
    override fun monitorWiFiListFail(code: Int?) {
        manager.sendCommonState(false, callBack)
    }

    override fun monitorWiFiListSuccess(list: MutableList<Any?>?) {
        sendWifiList(list, callBack)
    }

}
