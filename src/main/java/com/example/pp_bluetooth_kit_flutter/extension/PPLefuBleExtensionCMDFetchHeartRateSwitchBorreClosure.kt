/*
 * Reports whether a Borre scale's heart-rate switch is open.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchHeartRateSwitchBorreClosure(val callBack: MethodChannel.Result) : PPTorreDeviceModeChangeInterface {

    override fun readHeartRateStateCallBack(code: Int, state: Int) {
        // Only code 2 replies. State 0 means open, matching the 0 = open value that
        // heartRateSwitchControl sends; any other state reads as closed.
        if(code == 2){
            val isOpen = 0 == state
            val dict = mapOf("open" to isOpen)
            this.callBack.success(dict)
        }
    }

}
