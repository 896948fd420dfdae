package com.norveto.ppscale.business.ble.listener

/** Replies to device settings: screen brightness, language and factory reset. */
interface PPDeviceSetInfoInterface {
    fun monitorLightValueChange(light: Int) {}

    fun monitorLightReviseSuccess() {}

    fun monitorLightReviseFail() {}

    fun monitorLanguageValueChange(languageType: Int) {}

    fun monitorLanguageReviseSuccess() {}

    fun monitorLanguageReviseFail() {}

    fun monitorResetStateSuccess() {}
}
