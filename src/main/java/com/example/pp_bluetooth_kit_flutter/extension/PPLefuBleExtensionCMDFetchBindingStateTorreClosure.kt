/*
 * Reports a Torre scale's binding state to Flutter as a binding flag.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchBindingStateTorreClosure(private val callBack: MethodChannel.Result): PPTorreDeviceModeChangeInterface{
    override fun bindStateCallBack(code: Int, state: Int) {
        // Code 2 is the only code answered: state 1 means bound, and any other state means not
        // bound. Other codes get no reply.
        when(code){
            2 -> {
                 val binding = state == 1
                val map: Map<String, Any> = mapOf("binding" to binding)
                callBack.success(map)
            }
        }
    }
}
