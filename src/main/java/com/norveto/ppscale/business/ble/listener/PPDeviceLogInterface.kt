package com.norveto.ppscale.business.ble.listener

/** Progress of a device log sync into a file. */
interface PPDeviceLogInterface {
    fun syncLogStart() {}

    fun syncLoging(progress: Int) {}

    fun syncLogEnd(logFilePath: String?) {}
}
