/*
 * Reports a Torre scale's screen brightness to Flutter.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import io.flutter.plugin.common.MethodChannel

/**
 * 设置/读取 屏幕亮度的监听回调
 */
class PPLefuBleExtensionCMDGetScreenBrightnessTorreClosure(val callBack: MethodChannel.Result) :
    PPDeviceSetInfoInterface {

    /**
     * Answers success true with light as given. The manager uses this listener only for
     * getScreenBrightness.
     */
    override fun monitorLightValueChange(light: Int) {
        callBack.success(mapOf("success" to true, "light" to light))
    }
}
