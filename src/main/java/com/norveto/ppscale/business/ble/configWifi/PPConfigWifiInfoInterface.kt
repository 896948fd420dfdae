package com.norveto.ppscale.business.ble.configWifi

import com.dornenex.ppbase.PPDeviceModel

/** Replies of the V4 Wi-Fi jobs: network list, Wi-Fi info, configuration and server address. */
interface PPConfigWifiInfoInterface {
    fun monitorWiFiListSuccess(list: MutableList<Any?>?) {}

    fun monitorWiFiListFail(code: Int?) {}

    fun monitorConfigDomain(domain: String?) {}

    fun monitorConfigSsid(ssid: String?, deviceModel: PPDeviceModel?) {}

    fun monitorConfigPassword(password: String?, deviceModel: PPDeviceModel?) {}

    fun monitorConfigSuccess(domain: String?, deviceModel: PPDeviceModel?) {}

    fun monitorConfigFail(state: PPConfigWifiAppleStateMenu?) {}

    fun monitorModifyServerIpSuccess() {}

    fun monitorModifyServerDomainSuccess() {}
}
