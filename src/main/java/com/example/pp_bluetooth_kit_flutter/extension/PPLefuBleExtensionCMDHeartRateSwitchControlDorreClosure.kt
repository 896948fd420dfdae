/*
 * Answers a Dorre heart-rate switch change with a success flag.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDHeartRateSwitchControlDorreClosure(
    private val manager: PPLefuBleConnectManager,
    private val callBack: MethodChannel.Result
) : PPTorreDeviceModeChangeInterface {
    override fun readHeartRateStateCallBack(code: Int, state: Int) {
        // Replies only for code 1. State 0 means success whether the switch was opened or closed,
        // and any other state sends false.
        if (code == 1) {
            val success = state == 0
            sendCommonState(manager, success, callBack)
        }
    }
}
