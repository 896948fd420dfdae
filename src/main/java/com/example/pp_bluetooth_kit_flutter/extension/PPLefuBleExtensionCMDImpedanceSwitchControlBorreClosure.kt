/*
 * Answers a Borre impedance switch change with a success flag.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDImpedanceSwitchControlBorreClosure(val manager: PPLefuBleConnectManager, val callBack: MethodChannel.Result?) :
    PPTorreDeviceModeChangeInterface{
    override fun controlImpendanceCallBack(status: Int, value: Int) {
        // Status 1 is the control reply, while code 2 belongs to the fetch listeners. Value 0
        // gives success true, and a null callBack sends nothing.
        if(status == 1){
            manager.sendCommonState(value == 0, callBack)
        }
    }
}
