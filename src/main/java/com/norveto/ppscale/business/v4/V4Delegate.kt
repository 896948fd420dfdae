/*
 * Drives one connected scale over BLE through a single shared instance. The discovery callbacks
 * (targetNotify, targetWrite, targetReadLog, batteryRead, readDeviceInfo, dfuServer) record
 * service and characteristic UUIDs and subscribe to notifications. The public command methods then
 * build hex frames and push them to either the write characteristic or the log characteristic.
 * Incoming notifications are routed by their leading bytes and by sendTag to ProtocalV4DataHelper,
 * which holds the result listeners the command methods register before sending. bindBleClient and
 * bindDevice must run before any target or send call, because most paths read mBleClient and
 * currentDevice; when the device needs authentication, the MTU request waits until the auth
 * exchange succeeds.
 */
package com.norveto.ppscale.business.v4

import com.dornenex.bluetooth.library.BluetoothClient
import com.dornenex.bluetooth.library.connect.response.BleMtuResponse
import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.bluetooth.library.connect.response.BleReadResponse
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserGender
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleClientHolder
import com.dornenex.ppbluetoothkit.protocol.BleSendManager
import com.dornenex.ppbluetoothkit.protocol.BleSendManagerBuilder
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.HexConverter
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.dornenex.ppbluetoothkit.protocol.WifiCommandCodec
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiAppleStateMenu
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiInfoInterface
import com.norveto.ppscale.business.ble.listener.BleReviveDataHandle
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceInfoInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceLogInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import com.norveto.ppscale.business.ble.listener.PPHistoryDataInterface
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.ota.OnOTAStateListener
import com.norveto.ppscale.business.state.PPBleWorkState
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.util.DateUtil
import com.norveto.ppscale.util.UnitUtil
import com.norveto.ppscale.vo.PPScaleSendState

import java.util.UUID

/**
 * The private constructor forces all access through getInstance, so every caller shares one
 * device, one client, one set of UUIDs and one send manager; binding a new device replaces that
 * state for everyone.
 */
class V4Delegate private constructor() : V4CharacterFliterInterface {

    /**
     * Mutable through setTAG and prefixed to most log lines in this class.
     */
    private var TAG: String = "V4Delegate "
    private var currentDevice: PPDeviceModel? = null
    private var serverUUID: UUID? = null
    /**
     * Set by readDeviceInfo and used as the service for every device-info read in
     * readDeviceInfoFromCharcter.
     */
    private var characterDeviceInfoService: UUID? = null //targetRead
    /**
     * Set by readDeviceInfo; readDeviceInfoFromCharacter reads every entry, and the last element
     * decides when completion is reported.
     */
    private var characterDeviceInfoCharacters: MutableList<BleGattCharacter>? = null
    //log
    private var characterReadLog: UUID? = null
    /**
     * Target of all sendDataToWrite and sendDataToWriteList calls; stays null until targetWrite
     * runs, so writes before discovery go out with no characteristic.
     */
    private var characterWriteUUID: UUID? = null

    private var characterBatteryService: UUID? = null
    /**
     * Filled by batteryRead; readDeviceBattery reads from this service and characteristic, so it
     * only works after batteryRead has stored them.
     */
    private var characterBatteryUUID: UUID? = null

    /**
     * Only its presence matters here: isHasDFUServer reports whether dfuServer has stored a
     * service.
     */
    private var dfuServerUUID: UUID? = null
    private var mBleClient: BluetoothClient? = null
    /**
     * Assigned lazily by whichever send path runs first, then reused with its target device,
     * service, characteristic and client refreshed on every send.
     */
    private var bleSendManager: BleSendManager? = null

    /**
     * Selects how notifications on the notify characteristic are parsed; getHistory, syncLog and
     * getWifiList change it, and it keeps its value until one of them, or setSendTag, runs again.
     */
    private var sendTag = BleTimings.SEND_TAG_HISTORY
    /**
     * Set by sendModifyServerDomain to its local reply handler and exposed through getDataHandle
     * and setDataHandle.
     */
    private var dataHandle: BleReviveDataHandle? = null

    companion object {
        @Volatile
        private var instance: V4Delegate? = null

        fun getInstance(): V4Delegate? {
            if (instance == null) {
                synchronized(V4Delegate::class.java) {
                    if (instance == null) {
                        instance = V4Delegate()
                    }
                }
            }
            return instance
        }
    }

    private var bleStateInterface: PPBleStateInterface? = null
    private var deviceInfoInterface: PPDeviceInfoInterface? = null
    private var deviceSetInfoInterface: PPDeviceSetInfoInterface? = null


    /**
     * mtu监听
     */
    private var mtuResponse = BleMtuResponse { code, mtu ->
        Logger.d(TAG + "requestMtu result  status = " + code + " mtu = " + mtu)
        // Code 0 is success. On any other code the device's mtu falls back to 20 before the
        // listener is told, so monitorMtuChange is called in both branches and the listener always
        // learns that the MTU step has finished.
        if (code == 0) {
            if (bleStateInterface != null) {
                bleStateInterface!!.monitorMtuChange(currentDevice)
            }
        } else {
            if (currentDevice != null) {
                currentDevice!!.mtu = 20
            }
            if (bleStateInterface != null) {
                bleStateInterface!!.monitorMtuChange(currentDevice)
            }
        }
    }


    /**
     * Issues one asynchronous GATT read on the device-info service. When it answers, the bytes are
     * turned into a hex string and then into text, and the text is stored in the device field
     * chosen by the characteristic id. The response code is not checked, and ids that match no
     * branch are read but discarded.
     */
    private fun readDeviceInfoFromCharcter(
        uuid: UUID,
        deviceInfoInterface: PPDeviceInfoInterface?,
        lastCharacter: BleGattCharacter
    ) {
        if (currentDevice != null) {
            val characterId = uuid.toString()
            mBleClient!!.read(
                currentDevice!!.deviceMac,
                characterDeviceInfoService,
                uuid,
                object : BleReadResponse {
                    override fun onResponse(code: Int, data: ByteArray) {
                        // Device may be cleared between issuing the read and receiving its answer,
                        // so it is checked again here.
                        if (currentDevice != null) {
                            val hexString = ByteUtil.byteToString(data)
                            val convertData = ByteUtil.hexStringToString(hexString)
                            // UUID.toString yields lowercase text, so these case-sensitive
                            // contains checks match the standard 16-bit ids in the full UUID. For
                            // example, 00002a26-0000-1000-8000-00805f9b34fb lands in the firmware
                            // branch.
                            if (characterId.contains("00002a25", false)) {
                                Logger.d("${TAG}serialNumber = $convertData")
                                currentDevice!!.serialNumber = convertData
                            } else if (characterId.contains("00002a26", false)) {
                                Logger.d("${TAG}firmwareRevision = $convertData")
                                currentDevice!!.firmwareVersion = convertData
                            } else if (characterId.contains("00002a27", false)) {
                                Logger.d("${TAG}hardwareRevision = $convertData")
                                currentDevice!!.hardwareVersion = convertData
                            } else if (characterId.contains("00002a28", false)) {
                                Logger.d("${TAG}softwareRevision = $convertData")
                                currentDevice!!.softwareVersion = convertData
                            } else if (characterId.contains("00002a24", false)) {
                                // Only the model number gets an empty string when conversion
                                // yields null; the other fields take convertData as it is.
                                if (convertData == null) {
                                    currentDevice!!.modelNumber = ""
                                } else {
                                    currentDevice!!.modelNumber = convertData
                                }
                            }

                            // Completion is tied to the answer for the list's last characteristic,
                            // not to a count of answers, so readDeviceInfoComplete fires once per
                            // pass through the list.
                            if (lastCharacter.uuid.toString() == characterId) {
                                if (deviceInfoInterface != null) {
                                    Logger.i("${TAG}readDeviceInfoFromCharcter readDeviceInfoComplete")
                                    deviceInfoInterface.readDeviceInfoComplete(currentDevice)
                                } else {
                                    Logger.w("${TAG}readDeviceInfoFromCharcter deviceInfoInterface is null")
                                }
                            }
                        }
                    }
                })
        } else {
            Logger.w("${TAG}readDeviceInfoFromCharcter but device is null")
        }
    }


    /**
     * Public entry for reading device info. It needs readDeviceInfo to have stored the
     * characteristics first, and a null or empty list only logs a warning. It issues one read per
     * characteristic that has a UUID, passing the last element along. For example, with five
     * characteristics, five reads go out and readDeviceInfoComplete is called when the fifth one
     * answers.
     */
    fun readDeviceInfoFromCharacter(
            deviceInfoInterface: PPDeviceInfoInterface?
    ) {
        if (characterDeviceInfoCharacters != null && characterDeviceInfoCharacters!!.isNotEmpty()) {
            val list = characterDeviceInfoCharacters
            val lastCharacter = list!![list.size - 1]
            for (item in list) {
                if (item != null && item.getUuid() != null && lastCharacter != null) {
                    readDeviceInfoFromCharcter(item.getUuid(), deviceInfoInterface, lastCharacter)
                }
            }
        } else Logger.w("${TAG}characterDeviceInfoCharacters is null")
    }


    /**
     * Stores the client both here and in BleClientHolder, so the single-frame path, which reads
     * the holder on its first use, and the list path see the same client. The return value of
     * BleSendManager.getInstance() is not kept.
     */
    fun bindBleClient(bluetoothClient: BluetoothClient?) {
        this.mBleClient = bluetoothClient

        BleSendManager.getInstance()
        BleClientHolder.client = bluetoothClient
    }

    /**
     * Must run before discovery callbacks and sends. Most of them return early, or only log, while
     * currentDevice is null.
     */
    fun bindDevice(device: PPDeviceModel?) {
        this.currentDevice = device
    }

    /**
     * 断开APP与蓝牙设备的连接
     */
    fun disConnect() {
        // Does nothing unless both a device and a client are bound. Otherwise it refreshes the
        // cache, clears pending requests, and then disconnects, all keyed by the device MAC and in
        // that order.
        if (currentDevice != null && mBleClient != null) {
            Logger.d("${TAG}closeGatt  address = " + currentDevice!!.deviceMac)
            mBleClient!!.refreshCache(currentDevice!!.deviceMac)
            mBleClient!!.clearRequest(currentDevice!!.deviceMac, 0)
            mBleClient!!.disconnect(currentDevice!!.deviceMac)
        }
    }

    /****************** target some *********************/
    override fun targetNotify(serverUUID: UUID?, notifyUUID: UUID?) {
        // Subscribes to the main notify characteristic. Its notifications carry history, Wi-Fi and
        // general protocol frames, and its subscription answer starts the MTU request for devices
        // that need no auth.
        if (currentDevice == null) {
            Logger.w("${TAG}targetNotify currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.w("${TAG}targetNotify mBleClient is null")
            return
        }
        // serverUUID is shared with every send, so the service stored by the most recent target
        // call is the one later writes use.
        this.serverUUID = serverUUID

        mBleClient!!.notify(
            currentDevice!!.deviceMac,
            this.serverUUID,
            notifyUUID,
            object : BleNotifyResponse {
                override fun onNotify(
                    service: UUID,
                    character: UUID,
                    data: ByteArray
                ) {
                    // The hex form is computed up front because it is logged and passed to both
                    // the Wi-Fi parser and the generic parser.
                    var value = ByteUtil.byteToString(data)
                    Logger.d("${TAG}targetNotify mac = " + currentDevice!!.deviceMac + " value = " + value)
                    // Branch order matters. In history mode, a frame with 0xAA at index 2 goes to
                    // the history parser. Otherwise 0xAA at index 1 selects the new history parser
                    // in any mode. In Wi-Fi mode, a leading 0x00 selects the Wi-Fi parser.
                    // Anything else, including every frame of two bytes or fewer, goes to
                    // protocoFilterData.
                    if (sendTag == BleTimings.SEND_TAG_HISTORY && data.size > 2 && data[2] == 0xAA.toByte()) {
                        ProtocalV4DataHelper.getInstance()!!
                            .protocoFilterHistoryData(data, currentDevice)
                    } else if (data.size > 2 && data[1] == 0xAA.toByte()) {
                        ProtocalV4DataHelper.getInstance()!!
                            .protocoFilterHistoryDataNew(data, currentDevice)
                    } else if (sendTag == BleTimings.SEND_TAG_WIFI_LIST && data.size > 2 && data[0] == 0x00.toByte()) {
                        ProtocalV4DataHelper.getInstance()!!.protocoFilterWifiData(value, currentDevice)
                    } else {
                        ProtocalV4DataHelper.getInstance()!!.protocoFilterData(value, currentDevice!!)
                    }
                }

                override fun onResponse(code: Int) {
                    Logger.d("${TAG}targetNotify onResponse  code = " + code)
                    // The code is only logged. When auth is needed, the MTU is requested later
                    // from onAuthListener instead of here.
                    if (!currentDevice!!.needAuth) {
                        //请求MTU
                        Logger.i("${TAG}requestMtu 开始请求mtu")
                        mBleClient!!.requestMtu(
                            currentDevice!!.deviceMac,
                            BleTimings.normalMtuLen,
                            mtuResponse
                        )
                    }

                }
            })
    }

    /**
     * Records the write characteristic. If the device needs no auth, it announces Writable at
     * once; with auth, Writable is announced by onAuthResult after a successful exchange. No
     * announcement is made while currentDevice is null.
     */
    override fun targetWrite(serverUUID: UUID?, writeUUID: UUID?) {
        this.serverUUID = serverUUID
        this.characterWriteUUID = writeUUID
        if (currentDevice != null && !currentDevice!!.needAuth) {
            if (bleStateInterface != null) {
                bleStateInterface?.monitorBluetoothWorkState(
                    PPBleWorkState.PPBleWorkStateWritable,
                    currentDevice
                )
            }
        }
    }

    /**
     * Subscribes to the log characteristic, which carries both auth frames and log data. Its
     * subscription answer starts the auth exchange when the device requires it.
     */
    override fun targetReadLog(
        serverUUID: UUID?,
        readLogUUID: UUID?,
    ) {
        if (currentDevice == null) {
            Logger.w("${TAG}targetReadLog currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.w("${TAG}targetReadLog mBleClient is null")
            return
        }
        this.serverUUID = serverUUID
        this.characterReadLog = readLogUUID

        mBleClient!!.notify(
            currentDevice!!.deviceMac,
            this.serverUUID,
            this.characterReadLog,
            object : BleNotifyResponse {
                override fun onNotify(
                    service: UUID,
                    character: UUID,
                    data: ByteArray
                ) {
                    // Frames led by 0xC1, 0xC3 or 0xC5 go to AuthFrameHandler, and every other
                    // frame is treated as log data.
                    val firstByte = data[0]
                    if (firstByte == (0xC1).toByte() || firstByte == (0xC3).toByte() || firstByte == (0xC5).toByte()) {
                        AuthFrameHandler.getInstance().handleFrame(data)
                    } else {
                        ProtocalV4DataHelper.getInstance()!!.protocoFilterReadLogData(data, currentDevice)
                    }
                }

                override fun onResponse(code: Int) {
                    Logger.d("${TAG}targetReadLog onResponse  code = " + code)
                    // The listener is registered before the first auth frame is sent, so replies
                    // reach onAuthListener. The session MAC is set and AuthState is reset so the
                    // new exchange starts fresh. Then the auth key packets go out, with response,
                    // on the log characteristic.
                    if (currentDevice!!.needAuth) {
                        //需要鉴权
                        AuthFrameHandler.getInstance().setAuthListener(onAuthListener)
                        Logger.d("开始鉴权")
                        AuthSessions.session.deviceMac = currentDevice!!.deviceMac
                        AuthState.reset()
                        sendDataToF2List(SendCommands.commands.authKey, null)
                    }
                }
            })
    }

    /**
     * dfu
     */
    override fun dfuServer(dfuService: UUID?, list: List<BleGattCharacter>?) {
        // Only the service UUID is kept, and isHasDFUServer reports whether one was stored.
        this.dfuServerUUID = dfuService
    }

    /**
     * 电量检测
     */
    override fun batteryRead(service: UUID?, characterUUID: UUID?) {
        // Uses !! on both the client and the device, so bindBleClient and bindDevice must have run
        // before discovery reaches this callback.
        characterBatteryService = service
        characterBatteryUUID = characterUUID
        mBleClient!!.notify(
            currentDevice!!.deviceMac,
            characterBatteryService,
            characterBatteryUUID,
            object : BleNotifyResponse {
                override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                    if (currentDevice != null) {
                        val realData = ByteUtil.byteToString(value)
                        val pow = ByteUtil.hexToTen(realData)
                        // A hexToTen result from 1 to 100 is stored as devicePower and reported
                        // with flag 0. Any other result, for example 0 or 101, is reported with
                        // flag 1 and leaves devicePower unchanged. For example, a result of 85
                        // sets devicePower to 85 and calls readDevicePower(85, 0).
                        if (pow in 1..100) {
                            Logger.d("${TAG}batteryRead notify 电量 = $pow")
                            currentDevice!!.devicePower = pow
                            if (deviceInfoInterface != null) {
                                deviceInfoInterface!!.readDevicePower(pow, 0)
                            }
                        } else {
                            Logger.d("${TAG}batteryRead notify 电量 充电中 hex=$realData")
                            if (deviceInfoInterface != null) {
                                deviceInfoInterface!!.readDevicePower(pow, 1)
                            }
                        }
                    }
                }

                override fun onResponse(code: Int) {
                    Logger.d("${TAG}targetReadLog onResponse  code = " + code)
                }
            })
    }

    /**
     * Only stores the service and characteristics. Nothing is read until
     * readDeviceInfoFromCharacter is called.
     */
    override fun readDeviceInfo(
        serverUUID: UUID?,
        characters: MutableList<BleGattCharacter>?
    ) {
        characterDeviceInfoService = serverUUID
        characterDeviceInfoCharacters = characters
    }

    //历史数据

    /**
     * 同步历史数据
     */
    fun getHistory(historyDataInterface: PPHistoryDataInterface?) {
        // The tag is set before sending so replies go to the history parser. The buffer is cleared
        // so leftovers from an earlier exchange do not mix in, and the listener is registered
        // before the command goes out.
        sendTag = BleTimings.SEND_TAG_HISTORY
        ProtocalV4DataHelper.getInstance()!!.clearStringBuffer()
        ProtocalV4DataHelper.getInstance()!!.setHistoryDataInterface(historyDataInterface)
        sendDataToWrite("F200")
    }

    /**
     * 删除历史数据
     */
    fun deleteHistory(back: PPBleSendResultCallBack?) {
        // Leaves sendTag unchanged and reports only through the send callback.
        sendDataToWrite("F201", back)
    }

    /**
     * 同步用户数据
     */
    fun syncUserInfo(userModel: PPUserModel?, back: PPBleSendResultCallBack?) {
        // Builds the user frame byte by byte as the position comments show, then passes it through
        // ByteUtil.getXor before sending. With a null user, every variable byte is 00 except the
        // gender byte, which becomes 01. Only the female enum value yields 00 for gender. For
        // example, an athlete user makes byte 4 read 02, and age and height go through decimal2Hex
        // into bytes 6 and 7.
        sendDataToWrite(ByteUtil.getXor(ByteUtil.stringToBytes(
                "FD3700" + //[1-2]
                        "00" + //[3~3]
                        (if (userModel != null && userModel.isAthleteMode) "02" else "00") + //[4~4]
                        (if (userModel != null && userModel.sex === PPUserGender.PPUserGenderFemale) "00" else "01") + //[5~5]
                        (if (userModel != null) ByteUtil.decimal2Hex(userModel.age) else "00") + //[6~6]
                        (if (userModel != null) ByteUtil.decimal2Hex(userModel.userHeight) else "00") + //[7~7]
                        "00" + //[8~8]
                        "00" //[9,9]
        )), back)
    }

    /**
     * 切换现款选择用户数据
     */
    fun switchBaby(type: Int, back: PPBleSendResultCallBack?) {
        // A type of 0 selects 3B, and any other value selects 3C. The rest of the payload is
        // zeros.
        sendDataToWrite(
                ByteUtil.getXor(
                        ByteUtil.stringToBytes("FD" + (if (type == 0) "3B" else "3C") + "0000000000000000")
                ), back
        )
    }

    fun syncFat(bodyFat: Int, back: PPBleSendResultCallBack?) {
        // bodyFat is encoded as a little-endian hex field by HexConverter and placed after FD40,
        // followed by zero padding, then passed through getXor.
        val hex: String = HexConverter.toLittleEndianHex(bodyFat, 4, "hexToLittleEndianMode(...)")
        Logger.d("${TAG}syncFat bodyFat:" + bodyFat + " hex:" + hex)
        sendDataToWrite(ByteUtil.getXor(ByteUtil.stringToBytes(("FD40"
                + hex + "000000000000"))), back)
    }

    /**
     * 时间同步
     */
    fun syncTime(timestamp: Long, back: PPBleSendResultCallBack?) {
        // DateUtil builds the complete frame, so it is sent as it is, without getXor.
        val hex = DateUtil.getCmdSyncTimeCMD(timestamp)
        Logger.d("${TAG}syncTime syncTimeCMDHex:$hex")
        sendDataToWrite(hex, back)
    }

    /**
     * 同步单位
     */
    fun syncUnit(
            unitType: PPUnitType,
            back: PPBleSendResultCallBack?
    ) {
        // The unit byte comes from UnitUtil.unitTorre2Int, goes through decimal2Hex, and is padded
        // with zeros before getXor.
        sendDataToWrite(
                ByteUtil.getXor(
                        ByteUtil.stringToBytes(
                                "FD00" + ByteUtil.decimal2Hex(
                                        UnitUtil.unitTorre2Int(
                                                unitType
                                        )
                                ) + "00000000000000"
                        )
                ), back
        )
    }

    /**
     * 同步日志
     */
    fun syncLog(totalLen: String, crc: String?) {
        // Switches notification routing to log mode and clears the buffer. totalLen and crc are
        // inserted as given text after the fixed 010902 prefix and sent on the log characteristic.
        sendTag = BleTimings.SEND_TAG_LOG
        ProtocalV4DataHelper.getInstance()!!.clearStringBuffer()
        sendDataToF2(
                String.format("010902%s%s", totalLen, crc),
                null
        )
    }

    // region t2

    /**
     * 开始读取阻抗
     */
    fun getImpendanceState(torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        // Sends the same fixed frame as getHeartRateState; only the caller's intent differs, and
        // replies reach the listener registered here.
        ProtocalV4DataHelper.getInstance()!!
                .setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        // The fixed frames in this region are sent as literals and are not passed through getXor.
        sendDataToWrite("FDA000000000000000005D")
    }

    /**
     * 控制阻抗
     */
    fun controlImpendance(
        state: Int,
        torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?
    ) {
        Logger.d("${TAG}controlImpendance state:$state")
        ProtocalV4DataHelper.getInstance()!!.setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        // A state of 0 sends the first frame, and any other value sends the second.
        if (state == 0) {
            sendDataToWrite("FD410000000000000000BC")
        } else {
            sendDataToWrite("FD380000000000000000C5")
        }
    }

    /**
     * 读取心率模式
     */
    fun getHeartRateState(torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        ProtocalV4DataHelper.getInstance()!!.setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        sendDataToWrite("FDA000000000000000005D")
    }

    /**
     * 控制心率
     */
    fun controlHeartRate(
        state: Int,
        torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?
    ) {
        Logger.d("${TAG}controlHeartRate state:$state")
        ProtocalV4DataHelper.getInstance()!!.setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        // As in controlImpendance, 0 selects the first frame and any other value selects the
        // second.
        if (state == 0) {
            sendDataToWrite("FD440000000000000000B9")
        } else {
            sendDataToWrite("FD430000000000000000BE")
        }
    }

    // endregion t2

    /**
     * 开始同步日志
     */
    fun syncLogStart(logFilePath: String, deviceLogInterface: PPDeviceLogInterface?) {
        // Registers the destination file path and the listener before sending the start command on
        // the log characteristic, so the first log frames already have somewhere to go.
        ProtocalV4DataHelper.getInstance()!!.setTorreDeviceLogInterface(logFilePath, deviceLogInterface)
        sendDataToF2("010101", null)
    }

    // region f3

    /**
     * 获取wifi列表
     */
    fun getWifiList(configWifiInfoInterface: PPConfigWifiInfoInterface?) {
        // Wi-Fi mode makes notifications led by 0x00 reach the Wi-Fi parser. The buffer and the
        // stored Wi-Fi models are cleared so the new scan starts empty.
        sendTag = BleTimings.SEND_TAG_WIFI_LIST
        Logger.w("$TAG targetF2 获取wifi列表")
        ProtocalV4DataHelper.getInstance()!!.clearStringBuffer()
        ProtocalV4DataHelper.getInstance()!!.setConfigWifiInfoInterface(configWifiInfoInterface)
        ProtocalV4DataHelper.getInstance()!!.clearWifiModels()
        sendDataToWrite("FB00")
    }

    /**
     * 退出获取wifi
     */
    fun exitWifiList() {
        // Does not reset sendTag, so notifications keep Wi-Fi routing until another mode is set.
        sendDataToWrite("FB01")
    }

    /**
     * 获取wifi信息
     */
    fun getWifiInfo(configWifiInfoInterface: PPConfigWifiInfoInterface?) {
        // Only swaps the listener. sendTag stays as it was.
        ProtocalV4DataHelper.getInstance()!!.setConfigWifiInfoInterface(configWifiInfoInterface)
        sendDataToWrite("F500")
    }

    // endregion f3

    // region t6
    /**
     * 配网
     */
    fun configWifi(ssid: String?, pwd: String?, configWifiInfoInterface: PPConfigWifiInfoInterface?) {
        ProtocalV4DataHelper.getInstance()!!.setConfigWifiInfoInterface(configWifiInfoInterface)
        Logger.d("${TAG}configWifi: $ssid")
        // The codec returns a list of packets, which are sent with response on the write
        // characteristic.
        val cmd = WifiCommandCodec.codeBySSIDAndPassword1(ssid, pwd)
        sendDataToWriteList(cmd, null)
    }

    /**
     * 确认同步日志完成
     */
    fun confirmSyncLogEnd() {
        // Sent on the log characteristic, like the other log commands.
        sendDataToF2("010103", null)
    }

    /**
     * 退出wifi配置
     */
    fun exitConfigWifi() {
        sendDataToWrite("0D00")
    }

    /**
     * 设置服务器ip
     */
    fun sendModifyServerIp(serverIp: String?, configWifiInfoInterface: PPConfigWifiInfoInterface?) {
        ProtocalV4DataHelper.getInstance()!!.setConfigWifiInfoInterface(configWifiInfoInterface)
        // The command is built from F700 and the IP, then split into packets for the list sender.
        val cmdList = WifiCommandCodec.splitPackets(WifiCommandCodec.buildCommand("F700", serverIp))
        sendDataToWriteList(cmdList, null)
    }

    /**
     * 设置服务器域名
     */
    fun sendModifyServerDomain(
        domainName: String,
        configWifiInfoInterface: PPConfigWifiInfoInterface?
    ) {
        // Local reply handler for domain configuration. Replies starting with 0C carry an error
        // code in their last two hex digits, and each pair of codes maps to one failure state. For
        // example, a reply ending in 0D gives 13, which maps to CONFIG_STATE_REGIST_FAIL; unlisted
        // codes map to CONFIG_STATE_OTHER_FAIL.
        val dataHandle: BleReviveDataHandle = object : BleReviveDataHandle {
            override fun onReciveData(receiveData: ByteArray) {
            }
            override fun onReciveDataHex(reciveData: String) {
                Logger.d("${TAG}dataHandle reciveData:" + reciveData)
                if (reciveData.startsWith("0C")) {
                    val errCode = ByteUtil.hexToTen(
                        reciveData.substring(reciveData.length - 2)
                    )
                    Logger.e("$TAG" + "V4 配网失败 errCode:" + errCode)
                    if (configWifiInfoInterface != null) {
                        configWifiInfoInterface.monitorConfigFail(
                            if (errCode == 1 || errCode == 11) {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_LOW_BATTERY_LEVEL
                            } else if (errCode == 3 || errCode == 13) {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_REGIST_FAIL
                            } else if (errCode == 4 || errCode == 14) {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_GET_CONFIG_FAIL
                            } else if (errCode == 5 || errCode == 15) {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_ROUTER_FAIL
                            } else if (errCode == 6 || errCode == 16) {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_PASSWORD_ERR
                            } else {
                                PPConfigWifiAppleStateMenu.CONFIG_STATE_OTHER_FAIL
                            }
                        )
                    }
                }
            }
        }
        // getInstance() returns this same singleton, so this stores the handler on the current
        // object.
        getInstance()!!.dataHandle = (dataHandle);
        var realDomainName = domainName
        if (domainName.contains("http://", false)) {
            realDomainName = domainName.replace("http://", "")
        } else if (domainName.contains("https://", false)) {
            realDomainName = domainName.replace("https://", "")
        }
        ProtocalV4DataHelper.getInstance()!!.setConfigWifiInfoInterface(configWifiInfoInterface)
        Logger.d("${TAG}sendModifyServerDomain: $realDomainName")
        val cmdList = WifiCommandCodec.codeByDomain(realDomainName)
        // The send result is only logged. The outcome of the configuration reaches
        // configWifiInfoInterface through ProtocalV4DataHelper.
        sendDataToWriteList(cmdList, object : PPBleSendResultCallBack {
            override fun onResult(state: PPScaleSendState) {
                if (state == PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.i(TAG + "sendModifyServerDomain Success")
                } else {
                    Logger.i(TAG + "sendModifyServerDomain Fail")
                }
            }
        })
    }

    // endregion t6

    // region f9

    /**
     * 恢复出厂
     */
    fun resetDevice(deviceSetInfoInterface: PPDeviceSetInfoInterface?) {
        // The listener is registered before the reset command, so the device's reply can be
        // delivered.
        ProtocalV4DataHelper.getInstance()!!.setResetDeviceInterface(deviceSetInfoInterface)
        sendDataToWrite("F901")
    }

    // region other

    /**
     * 保持连接
     */
    fun keepAlive() {
        Logger.d(TAG + "keepAlive")
        sendDataToWrite("1000")
    }

    fun setDeviceInfoInterface(deviceInfoInterface: PPDeviceInfoInterface?) {
        this.deviceInfoInterface = deviceInfoInterface
    }

    /**
     * 绑定同步log的特征UUID
     */
    fun setCharacterReadLog(characterReadLog: UUID?) {
        this.characterReadLog = characterReadLog
    }

    /**
     * 启动OTA
     */
    fun startLocalOTA(onOTAStateListener: OnOTAStateListener?) {
        ProtocalV4DataHelper.getInstance()!!.setOtaStateListener(onOTAStateListener)
        // The ASCII command is converted to a hex string before sending. START or the prepare
        // error reflects only whether the write succeeded; later OTA progress comes through the
        // listener registered on ProtocalV4DataHelper.
        sendDataToWrite(ByteUtil.stringToHexString("AT+TTA"), object : PPBleSendResultCallBack {
            override fun onResult(sendState: PPScaleSendState) {
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    if (onOTAStateListener != null) onOTAStateListener.onStateChange(
                            OnOTAStateListener.OnOTAState.OTA_STATE_START
                    )
                } else {
                    if (onOTAStateListener != null) onOTAStateListener.onError(OnOTAStateListener.ErrorCode.OTA_ERROR_PREPARE_START_FAIL)
                }
            }
        })
    }

    fun startOpenDFU(back: PPBleSendResultCallBack?) {
        // The ASCII command is converted to hex, and its send result goes straight to back.
        sendDataToWrite(ByteUtil.stringToHexString("AT+DFU=100"), back)
    }

    fun startUserOTA(onOTAStateListener: OnOTAStateListener?) {
        ProtocalV4DataHelper.getInstance()!!.setOtaStateListener(onOTAStateListener)
        // Same reporting pattern as startLocalOTA, but with a plain hex command that needs no
        // conversion.
        val cmd = "EF00"
        sendDataToWrite(cmd, object : PPBleSendResultCallBack {
            override fun onResult(sendState: PPScaleSendState) {
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    if (onOTAStateListener != null) onOTAStateListener.onStateChange(
                            OnOTAStateListener.OnOTAState.OTA_STATE_START
                    )
                } else {
                    if (onOTAStateListener != null) onOTAStateListener.onError(OnOTAStateListener.ErrorCode.OTA_ERROR_PREPARE_START_FAIL)
                }
            }
        })
    }


    /**
     * Callbacks for the auth exchange started in targetReadLog. Both success paths request the MTU
     * with the shared mtuResponse, and either failure goes to authFailed.
     */
    private var onAuthListener: AuthListener = object : AuthListener {
        override fun onAuthResult(isOk: Boolean) {
            if (isOk) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                // Only this path announces Writable, which targetWrite skipped for devices that
                // need auth.
                bleStateInterface?.monitorBluetoothWorkState(
                    PPBleWorkState.PPBleWorkStateWritable,
                    currentDevice
                )
                mBleClient!!.requestMtu(
                    currentDevice!!.deviceMac,
                    BleTimings.normalMtuLen,
                    mtuResponse
                )
            } else {
                authFailed()
            }
        }

        // Unlike onAuthResult, success here requests the MTU without announcing Writable.
        override fun onAuthKeyResult(isOk: Boolean) {
            if (isOk) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                mBleClient!!.requestMtu(
                    currentDevice!!.deviceMac,
                    BleTimings.normalMtuLen,
                    mtuResponse
                )
            } else {
                authFailed()
            }
        }

        // Sends the token packets on the log characteristic with response, continuing the exchange
        // after the key stage.
        override fun startAuthToken() {
            sendDataToF2List(SendCommands.commands.authToken, null)
        }
    }

    /**
     * Reports the auth failure through the work-state listener. The connection is left open.
     */
    fun authFailed() {
        if (bleStateInterface != null) {
            bleStateInterface!!.monitorBluetoothWorkState(
                PPBleWorkState.PPBleWorkStateAuthFailed,
                currentDevice
            )
        }
    }

    fun getTAG(): String {
        return TAG
    }

    fun setTAG(TAG: String) {
        this.TAG = TAG
    }

    fun getCurrentDevice(): PPDeviceModel? {
        return currentDevice
    }

    fun setCurrentDevice(currentDevice: PPDeviceModel?) {
        this.currentDevice = currentDevice
    }

    fun getServerUUID(): UUID? {
        return serverUUID
    }

    fun setServerUUID(serverUUID: UUID?) {
        this.serverUUID = serverUUID
    }

    fun getCharacterDeviceInfoService(): UUID? {
        return characterDeviceInfoService
    }

    fun setCharacterDeviceInfoService(characterDeviceInfoService: UUID?) {
        this.characterDeviceInfoService = characterDeviceInfoService
    }

    fun getCharacterDeviceInfoCharacters(): MutableList<BleGattCharacter>? {
        return characterDeviceInfoCharacters
    }

    fun setCharacterDeviceInfoCharacters(
        characterDeviceInfoCharacters: MutableList<BleGattCharacter>?
    ) {
        this.characterDeviceInfoCharacters = characterDeviceInfoCharacters
    }

    fun getCharacterWriteUUID(): UUID? {
        return characterWriteUUID
    }

    fun setCharacterWriteUUID(characterWriteUUID: UUID?) {
        this.characterWriteUUID = characterWriteUUID
    }

    fun getMtuResponse(): BleMtuResponse {
        return mtuResponse
    }

    /**
     * The MTU request sites read this field when they run, so a replacement applies to every later
     * request.
     */
    fun setMtuResponse(mtuResponse: BleMtuResponse) {
        this.mtuResponse = mtuResponse
    }

    fun getOnAuthListener(): AuthListener {
        return onAuthListener
    }

    /**
     * targetReadLog registers the current value when its subscription answers, so a listener set
     * before that point is the one used.
     */
    fun setOnAuthListener(onAuthListener: AuthListener) {
        this.onAuthListener = onAuthListener
    }

    fun getCharacterReadLog(): UUID? {
        return characterReadLog
    }

    fun getDeviceInfoInterface(): PPDeviceInfoInterface? {
        return deviceInfoInterface
    }

    fun getCharacterBatteryService(): UUID? {
        return characterBatteryService
    }

    fun setCharacterBatteryService(characterBatteryService: UUID?) {
        this.characterBatteryService = characterBatteryService
    }

    fun getCharacterBatteryUUID(): UUID? {
        return characterBatteryUUID
    }

    fun setCharacterBatteryUUID(characterBatteryUUID: UUID?) {
        this.characterBatteryUUID = characterBatteryUUID
    }

    fun getDeviceSetInfoInterface(): PPDeviceSetInfoInterface? {
        return deviceSetInfoInterface
    }

    fun setDeviceSetInfoInterface(deviceSetInfoInterface: PPDeviceSetInfoInterface?) {
        this.deviceSetInfoInterface = deviceSetInfoInterface
    }

    fun getDataHandle(): BleReviveDataHandle? {
        return dataHandle
    }

    fun setDataHandle(dataHandle: BleReviveDataHandle?) {
        this.dataHandle = dataHandle
    }

    /**
     * Writes the same field as setBleStateInterface.
     */
    fun setBleStateInterfaceMethod(bleStateInterface: PPBleStateInterface?) {
        this.bleStateInterface = bleStateInterface
    }

    /**
     * Writes the same field as setDeviceSetInfoInterface.
     */
    fun setDeviceSetInfoInterfaceMethod(deviceSetInfoInterface: PPDeviceSetInfoInterface?) {
        this.deviceSetInfoInterface = deviceSetInfoInterface
    }

    fun getBleStateInterface(): PPBleStateInterface? {
        return bleStateInterface
    }

    fun setBleStateInterface(bleStateInterface: PPBleStateInterface?) {
        this.bleStateInterface = bleStateInterface
    }

    fun getMBleClient(): BluetoothClient? {
        return mBleClient
    }

    fun setMBleClient(mBleClient: BluetoothClient?) {
        this.mBleClient = mBleClient
    }

    fun getDfuServerUUID(): UUID? {
        return dfuServerUUID
    }

    fun setDfuServerUUID(dfuServerUUID: UUID?) {
        this.dfuServerUUID = dfuServerUUID
    }

    fun isHasDFUServer(): Boolean {
        if (dfuServerUUID != null) {
            return true
        }
        return false
    }

    /**
     * 读取连接设备的电量
     */
    fun readDeviceBattery(deviceInfoInterface: PPDeviceInfoInterface?) {
        // The interface is stored before the read, so later battery notifications from batteryRead
        // reach it as well. Nothing happens unless a device and a client are bound, and the read
        // relies on the UUIDs stored by batteryRead.
        this.deviceInfoInterface = deviceInfoInterface
        if (currentDevice != null && mBleClient != null) {
            mBleClient!!.read(
                    currentDevice!!.deviceMac,
                    characterBatteryService,
                    characterBatteryUUID,
                    object : BleReadResponse {
                        override fun onResponse(code: Int, data: ByteArray) {
                            if (currentDevice != null) {
                                val hex = ByteUtil.byteToString(data)
                                val pow = ByteUtil.hexToTen(hex)
                                // Same rule as the notification path: 1 to 100 is stored with flag
                                // 0, and anything else is reported with flag 1 and does not touch
                                // devicePower.
                                if (pow in 1..100) {
                                    Logger.d("${TAG}batteryRead read 电量 = $pow")
                                    currentDevice!!.devicePower = pow
                                    if (deviceInfoInterface != null) {
                                        deviceInfoInterface.readDevicePower(pow, 0)
                                    }
                                } else {
                                    deviceInfoInterface?.readDevicePower(pow, 1)
                                    Logger.d("${TAG}batteryRead read 电量 充电中 hex=$hex")
                                }
                            }
                        }
                    })
        }
    }

    fun getSendTag(): Int {
        return sendTag
    }

    fun setSendTag(sendTag: Int) {
        this.sendTag = sendTag
    }
    // endregion other

    /********************  data send ***************************/
    fun sendData(
            sendData: String,
            characterUUID: UUID?,
            back: PPBleSendResultCallBack?
    ) {
        // Converts the hex text to bytes and delegates to the byte-array overload.
        sendData(ByteUtil.stringToBytes(sendData), characterUUID, back)
    }

    fun sendDataListNoResponse(dataList: List<ByteArray?>?, characterUUID: UUID?, back: PPBleSendResultCallBack?) {
        // Stamps the shared activity time before sending without response. The other send helpers
        // do not set it here.
        BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()
        sendBleDataList(dataList, characterUUID, back, false)
    }

    // write uuid
    fun sendDataToWrite(sendData: String, back: PPBleSendResultCallBack?) {
        // These overloads all target the write characteristic stored by targetWrite.
        sendData(sendData, characterWriteUUID, back)
    }

    fun sendDataToWrite(sendData: String){
        sendData(sendData, characterWriteUUID, null)
    }

    fun sendDataToWrite(data: ByteArray, back: PPBleSendResultCallBack?) {
        sendData(data, characterWriteUUID, back)
    }

    //log uuid
    fun sendDataToF2(sendData: String, back: PPBleSendResultCallBack?) {
        // Targets the log characteristic, which is also the channel used for auth frames.
        sendData(sendData, characterReadLog, back)
    }

    fun sendDataToF2List(dataList: List<ByteArray?>?, back: PPBleSendResultCallBack?) {
        // Lists on the log characteristic are sent with response.
        sendBleDataList(dataList, characterReadLog, back,true)
    }

    // write uuid List
    fun sendDataToWriteList(dataList: List<ByteArray?>?, back: PPBleSendResultCallBack?) {
        // Lists on the write characteristic are sent with response.
        sendBleDataList(dataList, characterWriteUUID, back, true)
    }

    /**
     * 发送单条数据
     */
    fun sendData(
            data: ByteArray,
            characterUUID: UUID?,
            back: PPBleSendResultCallBack?
    ) {
        // Sends one frame. On the first use it configures the sender of the shared BleSendManager
        // with the device, service and characteristic, puts the client in BleClientHolder, and
        // caches the manager. Later calls refresh the sender's target and the client before every
        // send. If sendBleDataList ran first, the cached manager is the one its builder made, and
        // this branch configures that instance.
        val sendManager = bleSendManager
        if (sendManager == null) {
            val device = currentDevice
            val manager = BleSendManager.getInstance()
            val sender = manager.sender
            // With no bound device on first use, the sender's target is left as it was, and the
            // manager is cached anyway.
            if (device != null) {
                sender.device = device
                sender.serverUUID = this.serverUUID
                sender.characterUUID = characterUUID
                device.deviceFuncType
            }
            BleClientHolder.client = this.mBleClient
            bleSendManager = BleSendManager.getInstance()
        } else {
            sendManager.sender.device = currentDevice
            sendManager.sender.serverUUID = serverUUID
            sendManager.setClient(this.mBleClient)
            sendManager.sender.characterUUID = characterUUID
        }
        // bleSendManager is non-null here because both branches above leave it set.
        bleSendManager!!.sender.sendData(data, back)
    }

    /**
     * 通过分包发送数据
     */
    private fun sendBleDataList(
            data: List<ByteArray?>?,
            characterUUID: UUID?,
            back: PPBleSendResultCallBack?,
            isResponse: Boolean
    ) {
        // Builds a manager on first use, or retargets the cached one, so list sends follow the
        // current device, service, characteristic and client. isResponse picks between the
        // with-response and no-response send methods.
        if (bleSendManager == null) {
            bleSendManager =
                    BleSendManagerBuilder().setDevice(currentDevice)
                            .setServerUUID(this.serverUUID)
                            .setCharacteristic(characterUUID).setClient(this.mBleClient).build()
        } else {
            bleSendManager!!.setDevice(currentDevice)
            bleSendManager!!.setServerUUID(serverUUID)
            bleSendManager!!.setClient(this.mBleClient)
            bleSendManager!!.setCharacteristic(characterUUID)
        }
        Logger.d("${TAG}sendBleDataList isResponse = $isResponse")
        if (isResponse) {
            bleSendManager!!.sendWithResponse(data, back)
        } else {
            bleSendManager!!.sendNoResponse(data, back)
        }
    }


}
