/*
 * Reports whether a V4 scale's impedance switch is open.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchImpedanceSwitchV4Closure(val callBack: MethodChannel.Result) : PPTorreDeviceModeChangeInterface {

    override fun controlImpendanceCallBack(code: Int, state: Int) {
        // Only code 2, the read reply, is answered, since code 1 belongs to the control listeners.
        // State 0 means open.
        if(code == 2){
            val isOpen = 0 == state
            val dict = mapOf("open" to isOpen)
            this.callBack.success(dict)
        }
    }



}
