/*
 * Reports whether a Torre scale's heart-rate switch is open.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchHeartRateSwitchTorreClosure(val callBack: MethodChannel.Result):PPTorreDeviceModeChangeInterface {

    override fun readHeartRateStateCallBack(code: Int, state: Int) {

        // Only code 2 replies. State 0 gives open true and any other state gives false, the 0 =
        // open rule used when setting the switch.
        if (code == 2) {
            val open = state == 0
            val map = mapOf("open" to open)

            callBack.success(map)
        }
    }
}
