/*
 * Runs one lock-data delivery for a scale monitor. It first stores the given model on the monitor.
 * It then tells the monitor's listener about it: lock data when the weight is positive, and a data
 * failure otherwise.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.util.Logger

/**
 * Delivers locked measurement data, or a failure when the weight is not positive.
 */
class LockDataMonitorTask(
    private val monitor: ScaleDataMonitor,
    private val model: PPBodyBaseModel
) : Runnable {

    override fun run() {
        // Without a listener the task stops here and nothing is stored.
        val listener = monitor.dataChangeListener ?: return
        // Storing comes before the weight check, so readings whose weight is not positive are
        // stored too.
        monitor.storeLockData(model)
        if (model.weight > 0) {
            Logger.e("${monitor.logTag} onLockDataHearRateDevice monitorLockData weight:${model.weight}")
            try {
                // The Gson round-trip gives the listener a new object rather than the stored one.
                // Any exception is only printed, and the listener then gets nothing.
                val copy = monitor.gson.fromJson(monitor.gson.toJson(model), PPBodyBaseModel::class.java)
                listener.monitorLockData(copy, copy.deviceModel)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Logger.e("${monitor.logTag} onLockDataHearRateDevice monitorDataFail weight:${model.weight}")
            listener.monitorDataFail(model, model.deviceModel)
        }
    }
}
