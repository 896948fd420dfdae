/*
 * Answers a Flutter set-language call with the scale's outcome: true after a successful language
 * change, false after a failed one.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import io.flutter.plugin.common.MethodChannel

/**
 * Brightness and reset replies keep the interface's empty defaults.
 */
class PPLefuBleExtensionCMDSetDeviceLanguageForreClosure(val manager: PPLefuBleConnectManager, val callBack: MethodChannel.Result) :
    PPDeviceSetInfoInterface {
    override fun monitorLanguageReviseFail() {
        manager.sendCommonState(false, callBack)
    }

    override fun monitorLanguageReviseSuccess() {
        manager.sendCommonState(true, callBack)

    }
}
