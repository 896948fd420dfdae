/*
 * Runs one BLE scale connection for the Borre protocol family, as a single shared instance that
 * extends DeviceConnection. targetF1, targetF2 and targetF3 each subscribe to one characteristic
 * and pass every notification to ProtocalBorreDeviceHelper. On F2 the subscription response either
 * starts the auth exchange or requests the MTU directly, and onAuthListenerBorre requests the MTU
 * once auth succeeds. User and weight sync each have a start method, which stores syncUserModel
 * and sends a short F2 command, and a payload method, which builds hex for the device protocol
 * type, splits it by MTU and calls an end hook on success. Light and sound settings go out on F1
 * as hex strings.
 */
package com.norveto.ppscale.business.borre

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.PPScaleDefine
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.dornenex.ppbase.PPScaleHelper
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.util.ByteUtil
import com.norveto.ppscale.vo.PPScaleSendState
import java.util.UUID

class BorreDelegate : DeviceConnection() {



    /**
     * Only read when building the Borre_C weight payload, where it is passed to BorreHelper
     * unchanged; nothing in this class assigns it, so it stays 0 unless set from outside.
     */
    var commandTemp: Int = 0
    companion object {
        /**
         * Built by the lazy initializer on first access of instanceBorre, so the init block below
         * runs once and every caller shares the same connection state.
         */
        private val sharedInstance: BorreDelegate by lazy(BorreDelegateFactory)

        val instanceBorre: DeviceConnection
            get() = sharedInstance
    }

    /**
     * Installs the protocol helper at construction, so setRGB, getRGBMode and the notification
     * parsers have one in place before any target method runs.
     */
    init {
        Logger.e("trace_ BorreDelegate")
        this.initDeviceHelper()
    }

    val onAuthListenerBorre: AuthListener =
        object : AuthListener {
            // Left empty, so the key result triggers nothing here; only onAuthResult moves the
            // connection forward.
            override fun onAuthKeyResult(success: Boolean) {
            }

            override fun onAuthResult(success: Boolean) {
                if (success) {
                    Logger.d("鉴权成功")
                    Logger.d("requestMtu 开始请求mtu")
                    // Success continues with the same MTU request that targetF2 makes when no auth
                    // is needed, so both paths reach the same next step.
                    mBleClient?.requestMtu(currentDevice?.deviceMac, BleTimings.normalMtuLen, mtuResponse)
                } else {
                    authFailed()
                }
            }

            override fun startAuthToken() {
                // Sends the token command on F2 with no result callback, so a failed send is not
                // reported here.
                sendDataToF2List(SendCommands.commands.authToken, null)
            }
        }

    //R 取值范围：0-255 | G 取值范围：0-255 | B 取值范围：0-255
    fun hexToRgb(hexColor: String): IntArray? {
        // Accepts 6 or 8 hex digits, with every '#' removed first; "#FF8000" gives [255, 128, 0],
        // and "80FF8000" drops its first byte and gives the same result. Any other length returns
        // null, and non-hex characters make toInt(16) throw NumberFormatException.
        var hex = hexColor
        hex = hex.replace("#", "") // 去除可能存在的#符号
        // 处理8字符A RGB格式，如FF000000
        if (hex.length == 8) {
            hex = hex.substring(2) // 去除前两位的透明度通道（AA）
        }
        if (hex.length == 6) {
            val rgb = IntArray(3)
            rgb[0] = hex.substring(0, 2).toInt(16) // R
            rgb[1] = hex.substring(2, 4).toInt(16) // G
            rgb[2] = hex.substring(4, 6).toInt(16) // B
            return rgb
        }
        return null
    }

    /**
     * Registers the listener before sending, so the device's reply, parsed by the helper, can
     * reach the caller. The frame is 0x45 with a length of 1 and parameter 00.
     */
    fun getRGBMode(modeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        Logger.d("Borre getRGBMode")
        protocalTorreDeviceHelper?.setTorreDeviceModeChangeInterface(modeChangeInterface)
        // 0x45 <功能数据长度> <功能参数>
        sendDataToF1("450100")
    }

    override fun initDeviceHelper() {
        Logger.e("trace_ initDeviceHelper")
        protocalTorreDeviceHelper = ProtocalBorreDeviceHelper.getInstance()
    }

    /**
     * The length byte 0x0B is 11: two switch bytes plus three 3-byte colours. Only a status of
     * exactly 1 sends 01, and a colour that hexToRgb rejects is sent as FFFFFF. For example,
     * lightStatus 1, soundStatus 0, defaultColor "#FF0000" and two rejected colours give
     * "390B0100FF0000FFFFFFFFFFFF".
     */
    override fun setRGB(
        defaultColor: String,
        againColor: String,
        lossColor: String,
        lightStatus: Int,
        soundStatus: Int,
        modeChangeInterface: PPTorreDeviceModeChangeInterface?
    ) {
        protocalTorreDeviceHelper?.setTorreDeviceModeChangeInterface(modeChangeInterface)
        val lightSwitch = if (lightStatus == 1) "01" else "00"
        val soundSwitch = if (soundStatus == 1) "01" else "00"
        val defaultRGBArr = hexToRgb(defaultColor)
        val initRGBArr = hexToRgb(againColor)
        val amberRGBArr = hexToRgb(lossColor)

        //0x39 <功能数据长度> <功能参数> 字节		0		1		2..4		5..7	8..10	11..13	14..16
        sendDataToF1("390B".plus(lightSwitch).plus(soundSwitch).plus(
            if (defaultRGBArr != null) String.format("%02X%02X%02X", defaultRGBArr[0], defaultRGBArr[1], defaultRGBArr[2]) else "FFFFFF"
        ).plus(
            if (initRGBArr != null) String.format("%02X%02X%02X", initRGBArr[0], initRGBArr[1], initRGBArr[2]) else "FFFFFF"
        ).plus(
            if (amberRGBArr != null) String.format("%02X%02X%02X", amberRGBArr[0], amberRGBArr[1], amberRGBArr[2]) else "FFFFFF"
        ))
    }


    override fun syncUserInfo() {

        // A model stored by syncUserInfoStart takes precedence over userModel; if neither is set,
        // content stays empty and is still passed to the splitter.
        var syncUserModel: PPUserModel? = userModel
        if (this.syncUserModel != null) {
            syncUserModel = this.syncUserModel
        }

        val configDevice = PPScaleHelper.getConfigDevice(
            currentDevice?.deviceSettingId
        )
        var content = ""
        // Devices whose advanced config has supportNickname == 2 always use the Borre A payload.
        // All other devices, including those with no config, choose their payload by protocol
        // type, and any unmatched type falls back to the CF608 layout.
        if (configDevice == null || configDevice.advancedConfig == null || configDevice.advancedConfig.supportNickname != 2) {
            if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A || currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B) {
                if (syncUserModel != null) content = BorreHelper.getSyncUserInfoBorreAHex(
                    syncUserModel
                )
            } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C) {
                if (syncUserModel != null) content = BorreHelper.getSyncUserInfoBorreCHex(
                    syncUserModel
                )
            } else {
                if (syncUserModel != null) content = BorreHelper.getSyncUserInfoCF608Hex(
                    syncUserModel
                )
            }
        } else {
            if (syncUserModel != null) content = BorreHelper.getSyncUserInfoBorreAHex(
                syncUserModel
            )
        }


        //分包
        sendDataToF2List(
            ByteUtil.subAccordToMTU(content, currentDevice?.mtu ?: 20),
            object : PPBleSendResultCallBack {
                override fun onResult(code: PPScaleSendState?) {
                    if (code == PPScaleSendState.PP_SEND_SUCCESS) {
                        //数据发送成功
                        Logger.d("Borre syncUserInfo 用户信息发送结束")
                        setUserInfoEnd()


                    }
                }
            })


    }


    override fun syncUserInfoStart(userModel: PPUserModel) {
        Logger.d("Borre syncUserInfo 开始同步用户信息")
        if (currentDevice != null) {
            // For calculation type 8 this clears athlete mode on the caller's own model object,
            // which is then stored and used by the later payload.
            if (PPScaleHelper.isCalcute8(currentDevice?.deviceCalcuteType?.type)) {
                userModel.isAthleteMode = false
            }
        }
        syncUserModel = userModel

        val configDevice = PPScaleHelper.getConfigDevice(
            currentDevice?.deviceSettingId
        )
        // This uses the same nickname test as syncUserInfo, so the start command matches the
        // payload that follows. All non-nickname types send 0503018700, and nickname-capable
        // devices send 0503019300.
        if (configDevice == null || configDevice.advancedConfig == null || configDevice.advancedConfig.supportNickname != 2) {
            if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A || currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B) {
                sendDataToF2("0503018700")
            } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C) {
                sendDataToF2("0503018700")
            } else {
                sendDataToF2("0503018700")
            }
        } else {
            sendDataToF2("0503019300")
        }
    }

    override fun syncUserSevenWeightInfoCF608() {
        // The model resolves the same way as in syncUserInfo. Borre_A gets a 14-entry weight
        // payload, Borre_B a 16-entry one, Borre_C one built with commandTemp, and any other type
        // the seven-entry one; content is empty when no model resolves.
        var syncUserModel: PPUserModel? = userModel
        if (this.syncUserModel != null) {
            syncUserModel = this.syncUserModel
        }
        val content: String = if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A) {
            if (syncUserModel != null) BorreHelper.getSyncUser14WeightInfoHex(syncUserModel) else ""
        } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B) {
            if (syncUserModel != null) BorreHelper.getSyncUser16WeightInfoHex(syncUserModel) else ""
        } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C) {
            if (syncUserModel != null) BorreHelper.getSyncUserWeightInfoBorreCHex(syncUserModel, commandTemp) else ""
        } else {
            if (syncUserModel != null) BorreHelper.getSyncUserSevenWeightInfoHex(syncUserModel) else ""
        }


        //分包
        sendDataToF2List(
            ByteUtil.subAccordToMTU(content, currentDevice?.mtu ?: 20),
            object : PPBleSendResultCallBack {
                override fun onResult(code: PPScaleSendState?) {
                    if (code == PPScaleSendState.PP_SEND_SUCCESS) {
                        //数据发送成功
                        Logger.d("Borre syncUserSevenWeightInfo 用户7天体重信息发送结束")
                        setUserSevenWeighInfoEnd()
                    }
                }

            })
    }

    fun syncUserSevenWeightStart(model: PPUserModel?) {
        // A null model clears syncUserModel, so the later weight payload falls back to userModel.
        this.syncUserModel = model
        Logger.d("Borre syncUserSevenWeightStart 开始同步用户14天体重信息 " + model?.userName + " " + model?.userID)
        // Each protocol type has its own start command, and each pairs with the payload builder
        // that syncUserSevenWeightInfoCF608 picks for the same type.
        if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_A) {
            sendDataToF2("0A0301EB00")
        } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_B) {
            sendDataToF2("0A0301F700")
        } else if (currentDevice?.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeBorre_C) {
            sendDataToF2("0A0301B300")
        } else {
            sendDataToF2("0A0301C100")
        }
    }


    override fun targetF1(
        serverUUID: UUID?, characterUUID: UUID?,
        properties: Int
    ) {
        // Both guards return before any UUID is stored, so a failed call leaves the earlier
        // subscription fields untouched.
        if (currentDevice == null) {
            Logger.e("Borre targetF1 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Borre targetF1 mBleClient is null")
            return
        }

        // serverUUID is a single field shared by all three target methods, so whichever one runs
        // last leaves its service stored there.
        this.serverUUID = serverUUID
        this.characterUUID1 = characterUUID

        mBleClient?.notify(currentDevice?.deviceMac, this.serverUUID, this.characterUUID1,
            object : BleNotifyResponse {
                override fun onResponse(code: Int) {
                    Logger.d("Borre targetF1 onResponse  code = $code")
                }

                override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                    val strValue = ByteUtil.byteToString(value)
                    Logger.d("Borre targetF1 onNotify1  mac = " + currentDevice?.deviceMac + " value = " + strValue)
                    // F1 notifications go to the helper as hex strings, tagged with characterUUID1
                    // so the parser knows which characteristic they came from.
                    ProtocalBorreDeviceHelper.getInstance().analyticalData(strValue, currentDevice, characterUUID1!!)
                }
            }
        )

        //直接读取版本号
        mBleClient?.read(currentDevice?.deviceMac, this.serverUUID, this.characterUUID1) { _, data ->
            if (currentDevice != null) {
                val strData = ByteUtil.byteToString(data)
                Logger.d("Borre 计算版本号 = $strData")
                val versionStr = ByteUtil.hexStringToString(strData)
                Logger.d("Borre 计算版本号Str = $versionStr")
                currentDevice?.calculateVersion = versionStr
            }
        }
    }

    override fun targetF2(
        serverUUID: UUID?, characterUUID: UUID?,
        properties: Int
    ) {
        if (currentDevice == null) {
            Logger.e("Borre targetF2 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Borre targetF2 mBleClient is null")
            return
        }

        this.serverUUID = serverUUID
        this.characterUUID2 = characterUUID

        mBleClient?.notify(currentDevice?.deviceMac, this.serverUUID, this.characterUUID2,
            object : BleNotifyResponse {
                override fun onResponse(code: Int) {
                    Logger.d("Borre targetF2 onResponse  code = $code")

                    // The listener is registered, the session is bound to this MAC and AuthState
                    // is reset before authStart is sent, so the reply frames are handled against a
                    // fresh session.
                    if (currentDevice != null && currentDevice!!.needAuth) {
                        // 创建鉴权帧
                        AuthFrameHandler.getInstance().setAuthListener(onAuthListenerBorre)
                        Logger.d("开始鉴权")
                        AuthSessions.session.deviceMac = currentDevice?.deviceMac
                        AuthState.reset()
                        sendDataToF2List(SendCommands.commands.authStart, null)
                    } else {
                        Logger.d("Borre requestMtu 开始请求mtu")
                        mBleClient?.requestMtu(currentDevice?.deviceMac, BleTimings.normalMtuLen, mtuResponse)
                    }
                }

                override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                    // Every F2 notification refreshes the shared last-traffic time, including auth
                    // and DFU frames.
                    BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()

                    // The first byte picks the route: 0xC1, 0xC3 and 0xC5 are auth frames and go
                    // to the auth handler as raw bytes, 0x0B is a DFU acknowledgement passed as
                    // bytes, and anything else is parsed as a hex string.
                    val value0 = value[0]
                    // 鉴权数据帧
                    if ((value0.toInt() and 0xFF) == 0xC1 || (value0.toInt() and 0xFF) == 0xC3 || (value0.toInt() and 0xFF) == 0xC5) {
                        AuthFrameHandler.getInstance().handleFrame(value)
                    } else {
                        //DFU相关
                        if ((value0.toInt() and 0xff) == 0x0b) {
                            Logger.d("Borre targetF2 onNotify2  mac = " + currentDevice?.deviceMac + " DFU数据传输ACK[设备 ->APP]")
                            ProtocalBorreDeviceHelper.getInstance().analyticalDFUData(value, currentDevice, characterUUID2)
                        } else {
                            ProtocalBorreDeviceHelper.getInstance().analyticalData(ByteUtil.byteToString(value), currentDevice, characterUUID2!!)
                        }
                    }
                }
            })
    }

    override fun targetF3(
        serverUUID: UUID?, characterUUID: UUID?,
        properties: Int
    ) {
        if (currentDevice == null) {
            Logger.e("Borre targetF3 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Borre targetF3 mBleClient is null")
            return
        }

        this.serverUUID = serverUUID
        this.characterUUID3 = characterUUID

        //重置体重信息类型，准备接收体重、阻抗
        bodyBaseModel = PPBodyBaseModel().apply {
            deviceModel = this@BorreDelegate.currentDevice
            userModel = this@BorreDelegate.userModel
            impedance = 0
            ppImpedance100EnCode = 0
            weight = 0
            unit = PPUnitType.Unit_KG
        }

        // Unlike F1 and F2, this passes properties on to notifyOrIndicate, so the subscription
        // type can follow what the characteristic supports.
        notifyOrIndicate(currentDevice?.deviceMac, this.serverUUID, this.characterUUID3, properties, object : BleNotifyResponse {
            override fun onResponse(code: Int) {
                Logger.d("Borre targetF3 onResponse  code = $code")
            }

            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                Logger.d("Borre targetF3 onNotify  mac = " + currentDevice?.deviceMac + " value = " + ByteUtil.byteToString(value))
                ProtocalBorreDeviceHelper.getInstance().analyticalData(ByteUtil.byteToString(value), currentDevice, characterUUID3!!)
            }
        })
    }

}
