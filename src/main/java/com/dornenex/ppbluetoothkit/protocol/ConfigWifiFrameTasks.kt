package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.business.ota.OnOTAStateListener

// The replies ConfigWifiFrameParser posts to the main thread, each told to the listener it concerns.

/** F501 domain complete (answer to F500). */
class WifiDomainCompleteTask(private val parser: ConfigWifiFrameParser, private val domainName: String?) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorConfigDomain(domainName)
    }
}

/** F501 with no domain: the scale holds none. */
class F501Task(private val parser: ConfigWifiFrameParser, private val deviceModel: PPDeviceModel) : Runnable {
    override fun run() {
        Logger.d("F501Task no domain on ${deviceModel.deviceMac}")
        parser.configWifiListener?.monitorConfigDomain("")
    }
}

/** All 0A (SSID) packets read. */
class SsidCompleteTask(private val parser: ConfigWifiFrameParser, private val deviceModel: PPDeviceModel) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorConfigSsid(parser.ssidBuffer, deviceModel)
    }
}

/** All 0B (password) packets read. */
class PasswordCompleteTask(private val parser: ConfigWifiFrameParser, private val deviceModel: PPDeviceModel) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorConfigPassword(parser.passwordBuffer, deviceModel)
    }
}

/** 06: the scale joined the network and reached the server [domainName]. */
class FrameType06Task(
    private val parser: ConfigWifiFrameParser,
    private val domainName: String?,
    private val deviceModel: PPDeviceModel
) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorConfigSuccess(domainName, deviceModel)
    }
}

class F700Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorModifyServerIpSuccess()
    }
}

class F800Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.configWifiListener?.monitorModifyServerDomainSuccess()
    }
}

/** F900/F901: factory reset done. */
class F900Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.deviceSetInfoListener?.monitorResetStateSuccess()
    }
}

/** EF00: the scale took the update on. */
class EF00Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.otaListener?.onStateChange(OnOTAStateListener.OnOTAState.OTA_STATE_START)
    }
}

/** EF01: updating. */
class EF01Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.otaListener?.onStateChange(OnOTAStateListener.OnOTAState.OTA_STATE_UPDATING)
    }
}

/** EF02: update done. */
class EF02Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.otaListener?.onStateChange(OnOTAStateListener.OnOTAState.OTA_STATE_SUCCESS)
    }
}

/** EF03: update failed. */
class EF03Task(private val parser: ConfigWifiFrameParser) : Runnable {
    override fun run() {
        parser.otaListener?.onError(OnOTAStateListener.ErrorCode.OTA_ERROR_UPDATE_FAIL)
    }
}
