/*
 * Runnable that runs the checks of HistoryDataDispatchTask in the same order. No listener, an
 * abnormal clock, or a repeat of the monitor's last weight and impedance dated within 5000 ms of
 * now each stop delivery.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.DateUtil

/**
 * Same logic as HistoryDataDispatchTask.
 */
class HistoryDataDispatchTaskAlt(
    private val monitor: ScaleDataMonitor,
    private val finalClock: String,
    private val model: PPBodyBaseModel
) : Runnable {

    override fun run() {
        // Returns before parsing when no listener is set, so nothing is logged.
        val listener = monitor.historyListener ?: return
        val clockMs = DateUtil.stringToLong(finalClock)
        if (clockMs <= ScaleDataMonitor.ABNORMAL_HISTORY_INTERVAL_TIME) {
            Logger.e("History data 数据异常:$clockMs finalClock = $finalClock")
            return
        }
        if (monitor.lastWeight != model.ppWeightKg || monitor.lastImpedance != model.impedance) {
            listener.monitorHistoryData(model, finalClock)
            return
        }
        // The clock string is parsed again here and for each log line; the 5000 ms window is
        // measured against the current time at this check.
        if (System.currentTimeMillis() - DateUtil.stringToLong(finalClock) > 5000) {
            Logger.d(" currentTime = ${System.currentTimeMillis()} history clock = ${DateUtil.stringToLong(finalClock)}")
            listener.monitorHistoryData(model, finalClock)
        } else {
            Logger.d(" currentTime = ${System.currentTimeMillis()} history clock 1 = ${DateUtil.stringToLong(finalClock)}")
        }
    }
}
