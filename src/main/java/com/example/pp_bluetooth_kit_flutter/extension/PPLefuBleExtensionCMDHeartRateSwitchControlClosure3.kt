package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDHeartRateSwitchControlClosure3(
    private val manager: PPLefuBleConnectManager,
    private val callBack: MethodChannel.Result
) : PPTorreDeviceModeChangeInterface {
    override fun readHeartRateStateCallBack(deviceId: Int, success: Int) {
        if (deviceId == 1) {
            val width = success == 0
            sendCommonState(manager, width, callBack)
        }
    }
}
