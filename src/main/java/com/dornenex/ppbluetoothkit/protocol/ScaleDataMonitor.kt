package com.dornenex.ppbluetoothkit.protocol

import android.os.Handler
import android.os.Looper
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel
import com.google.gson.Gson
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener
import com.norveto.ppscale.business.ble.listener.PPHistoryDataInterface

/** Hands locked and history body data to the app's listeners on the main thread. */
class ScaleDataMonitor private constructor() {
    var dataChangeListener: PPDataChangeListener? = null
    var historyListener: PPHistoryDataInterface? = null
    var lastWeight = 0.0
    var lastImpedance = 0L
    val logTag = "ScaleDataMonitor"
    val gson = Gson()
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread dispatches.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Remembers the last locked measurement, so a history record repeating it can be skipped. */
    fun storeLockData(model: PPBodyBaseModel) {
        // Kept in kilograms with the impedance, the two values a history record is compared by.
        lastWeight = model.ppWeightKg
        lastImpedance = model.impedance
    }

    fun dispatchLockData(model: PPBodyBaseModel) {
        handler.post(LockDataMonitorTask(this, model))
    }

    fun dispatchHistoryData(model: PPBodyBaseModel, finalClock: String) {
        handler.post(HistoryDataDispatchTask(this, finalClock, model))
    }

    /** Posted after the records, so the end reaches the listener last. */
    fun dispatchHistoryEnd(deviceModel: PPDeviceModel?) {
        handler.post { historyListener?.monitorHistoryEnd(deviceModel) }
    }

    companion object {
        /** Records dated before 2020-01-01 come from a scale whose clock was never set. */
        const val ABNORMAL_HISTORY_INTERVAL_TIME = 1577836800000L
        /**
         * Torre scales use the same threshold.
         */
        const val ABNORMAL_HISTORY_INTERVAL_TIME_TORRE = ABNORMAL_HISTORY_INTERVAL_TIME

        private val sharedInstance by lazy { ScaleDataMonitor() }

        @JvmStatic
        fun getInstance(): ScaleDataMonitor = sharedInstance
    }
}
