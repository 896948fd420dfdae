package com.norveto.ppscale.business.v4

import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.ConfigWifiFrameParser
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiInfoInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceLogInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import com.norveto.ppscale.business.ble.listener.PPHistoryDataInterface
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.ota.OnOTAStateListener
import com.norveto.ppscale.util.ByteUtil
import java.io.File

/**
 * V4 协议 Helper: history, Wi-Fi list, device log and FD switch replies; Wi-Fi, server, reset and OTA replies
 * go to its ConfigWifiFrameParser, which hands measurement frames on to ProtocolDispatcher.
 */
class ProtocalV4DataHelper private constructor() {
    private val TAG = "ProtocalV4DataHelper "
    private val configWifiFrameParser = ConfigWifiFrameParser()
    /**
     * Read-log hex gathers here across frames. Only clearStringBuffer empties it; the end of a log
     * does not.
     */
    private val stringBuffer = StringBuilder()
    /**
     * Wi-Fi names gather across frames; only clearWifiModels empties them.
     */
    private val wifiModels: MutableList<Any?> = ArrayList()
    private var torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface? = null
    private var deviceLogInterface: PPDeviceLogInterface? = null
    private var logFilePath: String? = null
    private var logTotalLen = 0

    companion object {
        /**
         * by lazy is synchronized by default, so threads share one instance, and getInstance never
         * returns null despite its type.
         */
        private val sharedInstance: ProtocalV4DataHelper by lazy { ProtocalV4DataHelper() }

        fun getInstance(): ProtocalV4DataHelper? = sharedInstance
    }

    fun setConfigWifiInfoInterface(configWifiInfoInterface: PPConfigWifiInfoInterface?) {
        configWifiFrameParser.configWifiListener = configWifiInfoInterface
    }

    fun setResetDeviceInterface(deviceSetInfoInterface: PPDeviceSetInfoInterface?) {
        configWifiFrameParser.deviceSetInfoListener = deviceSetInfoInterface
    }

    fun setOtaStateListener(otaStateListener: OnOTAStateListener?) {
        configWifiFrameParser.otaListener = otaStateListener
    }

    fun setHistoryDataInterface(historyDataInterface: PPHistoryDataInterface?) {
        ScaleDataMonitor.getInstance().historyListener = historyDataInterface
    }

    fun setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        this.torreDeviceModeChangeInterface = torreDeviceModeChangeInterface
    }

    fun setTorreDeviceLogInterface(logFilePath: String, deviceLogInterface: PPDeviceLogInterface?) {
        this.logFilePath = logFilePath
        this.deviceLogInterface = deviceLogInterface
        // Zero means no log is under way: data frames are ignored until a 010101 start sets the
        // length.
        logTotalLen = 0
    }

    fun clearStringBuffer() {
        stringBuffer.setLength(0)
    }

    fun clearWifiModels() {
        wifiModels.clear()
    }

    /**
     * Replies on the notify characteristic. FD replies: FD, command, state bytes, xor; A0 carries the impedance
     * then the heart-rate state, 41/38 (impedance) and 44/43 (heart rate) the result; 0 = open / done.
     */
    fun protocoFilterData(data: String, deviceModel: PPDeviceModel) {
        // Every frame goes to the V4 data handle first, whether or not it is parsed below. The !!
        // throws if V4Delegate.getInstance() returns null.
        V4Delegate.getInstance()!!.getDataHandle()?.let {
            it.onReciveData(ByteUtil.stringToBytes(data))
            it.onReciveDataHex(data)
        }
        val listener = torreDeviceModeChangeInterface
        // Non-FD frames give an empty key and fall to the config parser. FDA0000100000000000000
        // reports impedance 0 (open) and heart rate 1 (closed). FD replies need 6 hex digits, and
        // A0 replies 8, or substring throws.
        when (if (data.startsWith("FD")) data.substring(2, 4) else "") {
            "A0" -> {
                listener?.controlImpendanceCallBack(2, ByteUtil.hexToTen(data.substring(4, 6)))
                listener?.readHeartRateStateCallBack(2, ByteUtil.hexToTen(data.substring(6, 8)))
            }
            "41", "38" -> listener?.controlImpendanceCallBack(1, ByteUtil.hexToTen(data.substring(4, 6)))
            "44", "43" -> listener?.readHeartRateStateCallBack(1, ByteUtil.hexToTen(data.substring(4, 6)))
            else -> configWifiFrameParser.parseConfigWifiFrame(ByteUtil.stringToBytes(data), deviceModel)
        }
    }

    /**
     * Wi-Fi list, one network a frame: 00, index (from 1), count, SSID (UTF-8).
     * A count of 0 means the scale found none: 00 00 00, error code.
     */
    fun protocoFilterWifiData(data: String, deviceModel: PPDeviceModel?) {
        Logger.d("${TAG}protocoFilterWifiData mac = ${deviceModel?.deviceMac} data = $data")
        val listener = configWifiFrameParser.configWifiListener
        // 000102486F6D65 is index 1 of 2, Home. 00000001 is count 0 with error code 1.
        val count = ByteUtil.hexToTen(data.substring(4, 6))
        if (count == 0) {
            listener?.monitorWiFiListFail(ByteUtil.hexToTen(data.substring(6, 8)))
            return
        }
        wifiModels.add(ByteUtil.hexStringToString(data.substring(6)))
        // Success fires once the index reaches the count, passing a copy of the list; frames
        // before that only add to it.
        if (ByteUtil.hexToTen(data.substring(2, 4)) == count) {
            listener?.monitorWiFiListSuccess(ArrayList(wifiModels))
        }
    }

    /**
     * History, one record a frame: F2, records still to come, AA, then the record (see [historyItem]);
     * "F2 00 AA" alone means there is none. The last record (none to come) ends the history.
     */
    fun protocoFilterHistoryData(data: ByteArray, deviceModel: PPDeviceModel?) {
        // data[1] is the number of records still to come, and 0 ends the history after this
        // record. substring(6) drops three header bytes, which leaves nothing for F2 00 AA.
        historyItem(ByteUtil.byteToString(data).substring(6), deviceModel, data[1].toInt() == 0)
    }

    /** History sent unasked: F2, AA, records still to come, then the record. */
    fun protocoFilterHistoryDataNew(data: ByteArray, deviceModel: PPDeviceModel?) {
        historyItem(ByteUtil.byteToString(data).substring(6), deviceModel, data[2].toInt() == 0)
    }

    /** Record: weight (2 bytes, 0.01 kg), impedance (4 bytes), time (4 bytes, seconds), each low byte first. */
    private fun historyItem(record: String, deviceModel: PPDeviceModel?, isLast: Boolean) {
        // Under 10 bytes there is no record, yet a last frame still ends the history.
        if (record.length >= 20) {
            val model = PPBodyBaseModel()
            model.deviceModel = deviceModel
            // E803 reads as 03E8, which is 1000, so 10.00 kg.
            model.weight = ByteUtil.hexToTen(ByteUtil.hexToLittleEndianMode(record.substring(0, 4)))
            model.ppWeightKg = model.weight / 100.0
            model.impedance = ByteUtil.hexToTenL(ByteUtil.hexToLittleEndianMode(record.substring(4, 12)))
            val time = BleTimings.getTime(record.substring(12, 20))
            Logger.d("${TAG}history weight = ${model.weight} impedance = ${model.impedance} time = $time")
            ScaleDataMonitor.getInstance().dispatchHistoryData(model, time)
        }
        if (isLast) ScaleDataMonitor.getInstance().dispatchHistoryEnd(deviceModel)
    }

    /**
     * Read-log characteristic: 01 01 01, log length (4 bytes, high byte first), crc (2 bytes) answers the start (010101);
     * the log's bytes follow as they are, until the length is reached.
     */
    fun protocoFilterReadLogData(data: ByteArray, deviceModel: PPDeviceModel?) {
        val hex = ByteUtil.byteToString(data)
        if (hex.startsWith("010101")) {
            // 00000400 is a 1024-byte log.
            logTotalLen = ByteUtil.hexToTen(hex.substring(6, 14))
            Logger.d("${TAG}log start mac = ${deviceModel?.deviceMac} len = $logTotalLen")
            deviceLogInterface?.syncLogStart()
            // The length and crc go back to the scale as they came.
            V4Delegate.getInstance()!!.syncLog(hex.substring(6, 14), hex.substring(14, 18))
        } else if (logTotalLen > 0) {
            stringBuffer.append(hex)
            // Two hex digits make one byte; 512 of 1024 bytes reports 50.
            val received = stringBuffer.length / 2
            deviceLogInterface?.syncLoging(received * 100 / logTotalLen)
            if (received >= logTotalLen) {
                // Reset first, so frames after the end are ignored until the next start.
                logTotalLen = 0
                // Needs setTorreDeviceLogInterface first, or !! throws; writeBytes replaces any
                // file at that path.
                File(logFilePath!!).writeBytes(ByteUtil.stringToBytes(stringBuffer.toString()))
                V4Delegate.getInstance()!!.confirmSyncLogEnd()
                deviceLogInterface?.syncLogEnd(logFilePath)
            }
        }
    }
}
