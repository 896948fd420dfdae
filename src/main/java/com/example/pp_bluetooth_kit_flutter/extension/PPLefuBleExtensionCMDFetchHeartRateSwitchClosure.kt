package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchHeartRateSwitchClosure(val callBack: MethodChannel.Result):PPTorreDeviceModeChangeInterface {

    override fun readHeartRateStateCallBack(i: Int, i1: Int) {

        if (i == 2) {
            val open = i1 == 0
            val map = mapOf("open" to open)

            callBack.success(map)
        }
    }
}
