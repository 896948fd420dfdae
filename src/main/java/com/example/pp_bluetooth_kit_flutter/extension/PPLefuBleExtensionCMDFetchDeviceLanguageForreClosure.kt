/*
 * Reports the language a Forre scale sends to Flutter.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import io.flutter.plugin.common.MethodChannel

class PPLefuBleExtensionCMDFetchDeviceLanguageForreClosure(val callBack: MethodChannel.Result):
    PPDeviceSetInfoInterface {
    /**
     * Sends success true with languageType as the scale reports it.
     */
    override fun monitorLanguageValueChange(languageType: Int) {
        val map = mapOf("success" to true, "languageType" to languageType)
        callBack.success(map)
    }
}
