/*
 * Drives one Dorre scale over three BLE characteristics: targetF1, targetF2 and targetF3 each
 * subscribe to one characteristic and pass incoming frames to the shared ProtocalDorreDeviceHelper
 * parser. On F2 the subscription response starts either the auth handshake or, when no auth is
 * needed, the MTU request; a successful auth also ends in the same MTU request. User info and
 * weight history are sent in two steps: a start method stores the data and writes a short header
 * command, and a later call writes the stored payload split to the MTU. syncUserModel,
 * syncUserWeightInfoHex, currentDevice and the UUID fields are state shared across these steps.
 */
package com.norveto.ppscale.business.dorre

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.DeviceAdvanceHelper
import com.dornenex.ppbase.vo.DeviceConfigVo
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.dornenex.ppbase.PPScaleHelper
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.borre.CalculateVersionReadResponse
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.vo.PPScaleSendState
import java.util.UUID

class DorreDelegate : DeviceConnection() {

    /**
     * Set by syncUserSevenWeightStart and read by syncUserSevenWeightInfoCF608, which only logs
     * and sends nothing while it is empty.
     */
    var syncUserWeightInfoHex: String = ""//待下发的Hex
    companion object {
        val instanceDorre: DorreDelegate
            get() {
                return sharedInstance
            }
        /**
         * The lazy singleton means every caller shares one delegate, so its device, UUIDs and
         * pending sync data are shared state.
         */
        private val sharedInstance: DorreDelegate by lazy { DorreDelegate() }
    }

    init {
        Logger.e("dev_ DorreDelegate")
        // Runs in init so protocalTorreDeviceHelper is set before any edit-state command registers
        // a callback on it.
        initDeviceHelper()
    }


    override fun initDeviceHelper() {
        Logger.e("dev_ initDeviceHelper")
        // This is the same parser singleton that the notify callbacks below call through
        // getInstance, so callbacks set here and frames parsed there meet in one object.
        this.protocalTorreDeviceHelper = ProtocalDorreDeviceHelper.getInstance()
    }


    /**
     * Registered on AuthFrameHandler only in targetF2 when the device needs auth; onAuthKeyResult
     * is ignored and only the final result matters.
     */
    val onAuthListenerDorre: AuthListener = object :AuthListener{
        override fun onAuthKeyResult(success: Boolean) {
        }

        override fun onAuthResult(success: Boolean) {
            if (success) {
                Logger.d("鉴权成功");
                Logger.d("requestMtu 开始请求mtu");
                // Success continues with the same MTU request the no-auth path in targetF2 makes,
                // so both paths converge here.
                mBleClient?.requestMtu(currentDevice?.deviceMac, BleTimings.normalMtuLen, mtuResponse);
            } else {
                authFailed()
            }
        }

        override fun startAuthToken() {
            // Sent over F2 with no result callback, so a failed write is not reported back to the
            // listener.
            sendDataToF2List(SendCommands.commands.authToken,null)
        }


    }

    /**
     * 获取 设备用户信息修改的状态
     *
     * @param torreDeviceModeChangeInterface
     */
    fun getUserInfoEditState(torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        Logger.d("Dorre getUserInfoEditState 获取设备用户信息修改标识")
        // The callback is set on the parser before the write, so the device's reply can be
        // delivered to it.
        this.protocalTorreDeviceHelper?.setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        this.sendDataToF1("46020200")
    }

    /**
     * 设置 用户信息修改
     * @param isEnter 是否进入模式
     * @param torreDeviceModeChangeInterface
     */
    fun setUserInfoEditState(
        isEnter: Boolean, torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?
    ) {
        Logger.d("Dorre setUserInfoEditState 设置设备用户信息修改标识")
        protocalTorreDeviceHelper?.setTorreDeviceModeChangeInterface(torreDeviceModeChangeInterface)
        // isEnter only chooses between two fixed F1 commands; the callback is stored either way.
        if (isEnter) this.sendDataToF1("46020101") else this.sendDataToF1("46020100")
    }



    override fun syncUserInfo() {
        // Prefers the model stored by syncUserInfoStart and falls back to the delegate's
        // userModel.
        var userModel: PPUserModel? = if (syncUserModel == null) this.userModel else syncUserModel

        val configDevice: DeviceConfigVo? =
            PPScaleHelper.getConfigDevice(currentDevice?.getDeviceSettingId())
        // Stays null when neither model is available.
        var syncHex: String? = null
        val supportNickname: Boolean =
            DeviceAdvanceHelper.isSupportNickname(configDevice?.getAdvancedConfig())
        // Must match the branch in syncUserInfoStart, since both read the nickname flag from the
        // same device config to pick the start command and the payload format.
        if (supportNickname) {
            userModel?.apply {
                 syncHex = DorreHelper.getSyncUserInfoHexAndNickName(this)
            }
        } else {
            userModel?.apply {
                 syncHex = DorreHelper.getSyncUserInfoHex(this)
            }
        }

        // Splits the payload by the device MTU, using 20 when the device or its MTU is null;
        // setUserInfoEnd runs only on PP_SEND_SUCCESS and other states are ignored.
        sendDataToF2List(ByteUtil.subAccordToMTU(syncHex, currentDevice?.mtu ?: 20), object :
            PPBleSendResultCallBack {
            override fun onResult(sendState: PPScaleSendState) {
                if (sendState === PPScaleSendState.PP_SEND_SUCCESS) {
                    Logger.d("Dorre syncUserInfo 用户信息发送结束")
                    setUserInfoEnd()
                }
            }

        })
    }

    override fun syncUserInfoStart(userModel: PPUserModel) {
        // Stored so that a later syncUserInfo sends this model rather than the default one.
        this.syncUserModel = userModel
        Logger.d("Dorre syncUserInfo 开始同步用户信息")
        val configDevice: DeviceConfigVo? =
            PPScaleHelper.getConfigDevice(currentDevice?.getDeviceSettingId())
        val supportNickname: Boolean =
            DeviceAdvanceHelper.isSupportNickname(configDevice?.getAdvancedConfig())
        if (supportNickname){
            this.sendDataToF2("0503019800")
        } else {
            this.sendDataToF2("0503018C00")
        }
    }

    /**
     * 获取指定天数的体重信息下发
     * @param userModel 用户模型
     */
    fun syncUserSevenWeightStart(userModel: PPUserModel?){
        // Stored even when null, replacing any earlier model.
        this.syncUserModel = userModel
        Logger.d("Dorre syncUserSevenWeightStart 开始同步用户16天体重信息 ${userModel?.userName} ${userModel?.userID}")
        val configDevice: DeviceConfigVo? =
            PPScaleHelper.getConfigDevice(currentDevice?.getDeviceSettingId())
        // Devices without history support go to syncUserSevenWeightStartCF608 instead.
        when (DeviceAdvanceHelper.isSupportHistory(configDevice?.getAdvancedConfig())) {
            true -> {
                val advancedConfig = configDevice?.advancedConfig
                val days = DeviceAdvanceHelper.getHistoricalDays(advancedConfig);
                Logger.d("Dorre syncUserSevenWeightStart 开始同步用户" + days + "天/条体重信息");
                val syncUserDaysWeightInfoHex = DorreHelper.getSyncUserWeightInfoHex(userModel, days)
                // Two hex characters make one byte; for example, 300 hex characters give 150
                // bytes, which is 0x96, and as a four-digit little-endian field that is 9600, so
                // the header becomes 0A03019600.
                val weightHexLength = syncUserDaysWeightInfoHex.length / 2;
                //使用小端格式转长度
                val hexNum =
                    ByteUtil.hexToLittleEndianMode(
                        ByteUtil.autoLeftPadZero(
                            ByteUtil.decimal2Hex(
                                weightHexLength
                            ), 4
                        )
                    );
                val tempCmd = String.format("0A0301%s", hexNum)
                // The payload is stored before the header is sent so it is ready when
                // syncUserSevenWeightInfoCF608 writes it.
                this.syncUserWeightInfoHex = syncUserDaysWeightInfoHex
                sendDataToF2(tempCmd)
            }

            else -> {
                Logger.e("Dorre,七天体重下发前 设备不支持历史数据下发功能");
                syncUserSevenWeightStartCF608(userModel)
            }
        }
    }

    override fun syncUserSevenWeightInfoCF608() {
        val configDevice: DeviceConfigVo? =
            PPScaleHelper.getConfigDevice(currentDevice?.getDeviceSettingId())
        // Repeats the history check at send time; without support the base class behaviour runs.
        when (DeviceAdvanceHelper.isSupportHistory(configDevice?.getAdvancedConfig())) {//设备支持历史记录体重，发送7天体重
               true -> {
                if (syncUserWeightInfoHex.isNotEmpty()){
                    // Sends the payload stored by syncUserSevenWeightStart in MTU-sized parts,
                    // with 20 as the fallback; setUserSevenWeighInfoEnd runs only on success.
                    sendDataToF2List(ByteUtil.subAccordToMTU(syncUserWeightInfoHex, currentDevice?.mtu ?: 20), object :
                        PPBleSendResultCallBack {
                        override fun onResult(sendState: PPScaleSendState) {
                            if (sendState === PPScaleSendState.PP_SEND_SUCCESS) {
                                Logger.d("Borre syncUserSevenWeightInfo 用户7天体重信息发送结束")
                                setUserSevenWeighInfoEnd()
                            }
                        }

                    })
                } else Logger.e("Borre syncUserSevenWeightInfo 待下发数据是空的")
            }

           else -> {
            super.syncUserSevenWeightInfoCF608()
            }
        }
    }

    override fun targetF1(serviceUuid: UUID?, characterUuid: UUID?, notifyType: Int) {
        // Returns before touching the UUID fields, so a missing device or client leaves the
        // earlier subscription state as it was.
        if (currentDevice == null) {
            Logger.e("Dorre targetF1 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Dorre targetF1 mBleClient is null")
            return
        }
        this.serverUUID = serviceUuid;
        this.characterUUID1 = characterUuid;

        mBleClient?.notify(currentDevice?.deviceMac,serverUUID,characterUUID1,object:BleNotifyResponse{
            override fun onResponse(code: Int) {
                Logger.d("Dorre targetF1 onResponse  code = $code")
            }

            override fun onNotify(
                service: UUID,
                character: UUID,
                value: ByteArray
            ) {
                val receiveData = ByteUtil.byteToString(value)
                Logger.d("Dorre targetF1 onNotify1  mac = ${currentDevice?.deviceMac} value = ${receiveData}")
                // Every F1 frame is turned into a hex string and parsed with characterUUID1, which
                // lets the parser tell the source characteristic apart.
                ProtocalDorreDeviceHelper.getInstance().analyticalData(receiveData,currentDevice,characterUUID1!!)
            }

        })
        // After subscribing, the same characteristic is read once, and the result goes to
        // CalculateVersionReadResponse built with this delegate.
        mBleClient?.read(currentDevice?.deviceMac,serverUUID,characterUUID1,CalculateVersionReadResponse(this, 1))

    }

    /**
     * 读取到的计算版本号写入当前设备
     */
    internal fun readVersion(code: Int, data: ByteArray?) {
        // Without a current device the read result is dropped; otherwise the bytes become a hex
        // string, that hex is turned back into text, and the text is stored as the calculate
        // version.
        if (currentDevice != null) {
            val hexVersion: String = ByteUtil.byteToString(data)
            Logger.d("Dorre 计算版本号 = $hexVersion")
            val versionName = ByteUtil.hexStringToString(hexVersion);
            Logger.d("Dorre 计算版本号Str = $versionName")
            currentDevice?.setCalculateVersion(versionName)
        }
    }

    override fun targetF2(serviceUuid: UUID?, characterUuid: UUID?, notifyType: Int) {
        if (currentDevice == null) {
            Logger.e("Dorre targetF2 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Dorre targetF2 mBleClient is null")
            return
        }
        this.serverUUID = serviceUuid;
        this.characterUUID2 = characterUuid;
        mBleClient?.notify(currentDevice?.deviceMac,serverUUID,characterUUID2,object:BleNotifyResponse{
            override fun onResponse(code: Int) {
                Logger.d("Dorre targetF2 onResponse  code = $code")
                // Auth path: the listener is installed, the session is bound to this MAC, and the
                // state is reset before authStart is sent, so a previous handshake does not carry
                // over.
                if (currentDevice != null && currentDevice!!.needAuth) {
                    AuthFrameHandler.getInstance().setAuthListener(onAuthListenerDorre);
                    Logger.d("开始鉴权");
                    AuthSessions.session.deviceMac = currentDevice?.deviceMac;
                    AuthState.reset();
                    sendDataToF2List(SendCommands.commands.authStart,null)

                } else {
                    Logger.d("Dorre requestMtu 开始请求mtu")
                    mBleClient?.requestMtu(
                        currentDevice?.deviceMac,
                        BleTimings.normalMtuLen,
                        mtuResponse
                    )
                }
            }

            override fun onNotify(
                service: UUID,
                character: UUID,
                value: ByteArray
            ) {
                // Every F2 frame, of any kind, refreshes the last-activity time.
                BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis();
                // The and 0xFF makes the signed byte unsigned, for example byte 0xC1 is -63 as an
                // Int but 193 after masking. Frames starting C1, C3 or C5 go to the auth handler,
                // 0x0B frames go raw to the DFU parser, and all others go to the normal hex
                // parser.
                if ((value[0].toInt() and 0xFF) in intArrayOf(0xC1, 0xC3, 0xC5)) AuthFrameHandler.getInstance().handleFrame(value) else if ((value[0].toInt() and 0xFF) == 0x0B) {
                    Logger.d("Dorre targetF2 onNotify2  mac = ${currentDevice?.deviceMac} DFU数据传输ACK[设备 ->APP]")
                    ProtocalDorreDeviceHelper.getInstance()
                        .analyticalDFUData(value, currentDevice, characterUUID2)
                }else{
                    val receiveData = ByteUtil.byteToString(value)
                    ProtocalDorreDeviceHelper.getInstance()
                        .analyticalData(receiveData,currentDevice,characterUUID2!!)
                }

            }

        })
    }

    override fun targetF3(serviceUuid: UUID?, characterUuid: UUID?, notifyType: Int) {
        if (currentDevice == null) {
            Logger.e("Dorre targetF3 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Dorre targetF3 mBleClient is null")
            return
        }
        serverUUID = serviceUuid
        characterUUID3 = characterUuid
        // A fresh body model with zero weight and impedance, in kilograms, and bound to the
        // current device and user, replaces the previous one before F3 data arrives.
        val ppBodyBaseModel = PPBodyBaseModel()
        ppBodyBaseModel.setDeviceModel(currentDevice)
        ppBodyBaseModel.setUserModel(userModel)
        ppBodyBaseModel.setImpedance(0L)
        ppBodyBaseModel.setPpImpedance100EnCode(0L)
        ppBodyBaseModel.setWeight( 0)
        ppBodyBaseModel.setUnit(PPUnitType.Unit_KG)

        this.bodyBaseModel = ppBodyBaseModel

        // Unlike F1 and F2, which always use notify, F3 honours notifyType through
        // notifyOrIndicate.
        notifyOrIndicate(currentDevice?.deviceMac,serverUUID,characterUUID3,notifyType,object:BleNotifyResponse{
            override fun onResponse(code: Int) {
                Logger.d("Dorre targetF3 onResponse  code = ${code}")

            }

            override fun onNotify(
                service: UUID,
                character: UUID,
                value: ByteArray
            ) {
                Logger.d("Dorre targetF3 onNotify  mac = ${currentDevice?.deviceMac} value = ${ByteUtil.byteToString(value)}")
                val receiveData = ByteUtil.byteToString(value)
                ProtocalDorreDeviceHelper.getInstance()
                    .analyticalData(receiveData,currentDevice,characterUUID3!!)
            }

        })

    }
}
