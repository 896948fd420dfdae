/*
 * Manages a Bluetooth scale connection over three characteristics and hands incoming data to the
 * Forre protocol helper. targetF1 subscribes and reads a version value into the device model.
 * targetF2 sorts incoming frames by their first byte. Once its subscription responds, it either
 * starts the authentication handshake or goes straight to the MTU request; a successful handshake
 * ends in the same MTU request. targetF3 sets up an empty body model and subscribes. All three
 * share currentDevice, mBleClient and the service and characteristic UUID fields, and each returns
 * early if the device or client is null.
 */
package com.norveto.ppscale.business.forre

import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.ppbase.PPBodyBaseModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbluetoothkit.protocol.AuthFrameHandler
import com.dornenex.ppbluetoothkit.protocol.AuthListener
import com.dornenex.ppbluetoothkit.protocol.AuthSessions
import com.dornenex.ppbluetoothkit.protocol.AuthState
import com.dornenex.ppbluetoothkit.protocol.BleTimings
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.SendCommands
import com.norveto.ppscale.util.ByteUtil
import java.util.UUID

class ForreDelegate : DeviceConnection() {

    companion object {

        /**
         * One lazily created instance is shared. instanceForre exposes it only as
         * DeviceConnection, so callers cast it back to reach Forre-specific members.
         */
        private val sharedInstance: ForreDelegate by lazy { ForreDelegate() }

        val instanceForre: DeviceConnection
            get() = sharedInstance
    }

    init {
        Logger.e("devx_ ForreDelegate")
        // Kotlin runs initializers in declaration order, so this block runs before
        // onAuthListenerForre below is assigned. initDeviceHelper must not use that listener.
        initDeviceHelper()
    }

    val onAuthListenerForre: AuthListener = object : AuthListener {
        override fun onAuthResult(success: Boolean) {
            if (success) {
                Logger.d("鉴权成功")
                Logger.d("requestMtu 开始请求mtu")
                // A successful handshake leads to the same MTU request that targetF2 makes for
                // devices without authentication, so both paths meet here.
                mBleClient?.requestMtu(currentDevice?.deviceMac, BleTimings.normalMtuLen, mtuResponse)
                return
            }
            authFailed()
        }

        override fun startAuthToken() {
            // The auth token command goes out through the F2 send path, the same channel that the
            // authentication replies arrive on.
            sendDataToF2List(SendCommands.commands.authToken, null)
        }

        // Key results are ignored on this device.
        override fun onAuthKeyResult(success: Boolean) {}
    }

    override fun initDeviceHelper() {
        Logger.e("devx_ Forre initDeviceHelper")
        // Stores the helper in the inherited field that the base connection works through.
        protocalTorreDeviceHelper = ProtocalForreDeviceHelper.getInstance()
    }

    override fun targetF1(serverUUID: UUID?, characterUUID: UUID?, indicate: Int) {
        if (currentDevice == null) {
            Logger.e("Forre targetF1 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Forre targetF1 mBleClient is null")
            return
        }
        this.serverUUID = serverUUID
        // The notify callback reads this field when data arrives and uses !!, so a null
        // characterUUID here would throw on the first notification.
        this.characterUUID1 = characterUUID

        mBleClient?.notify(currentDevice?.deviceMac,this.serverUUID,characterUUID1,object :BleNotifyResponse{
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                val hexValue = ByteUtil.byteToString(value)
                Logger.d("Forre targetF1 onNotify1  mac = ${currentDevice?.deviceMac} value = $hexValue")
                ProtocalForreDeviceHelper.getInstance().analyticalData(hexValue, currentDevice, characterUUID1!!)
            }

            override fun onResponse(code: Int) {
                Logger.d("Forre targetF1 onResponse  code = $code")
            }
        })

        // Reads the calculation version from the same characteristic
        mBleClient?.read(currentDevice?.deviceMac, this.serverUUID, characterUUID1) { code, value ->
            if (currentDevice != null) {
                val hexValue = ByteUtil.byteToString(value)

                Logger.d("Forre 计算版本号 = $hexValue");
                // The hex string from byteToString is turned back into text before it is stored as
                // calculateVersion.
                val versionStr = ByteUtil.hexStringToString(hexValue)
                Logger.d("Forre 计算版本号Str = $versionStr");
                currentDevice?.calculateVersion = versionStr
            }
        }
    }

    override fun targetF2(serverUUID: UUID?, characterUUID: UUID?, indicate: Int) {
        if (currentDevice == null) {
            Logger.e("Forre targetF2 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Forre targetF2 mBleClient is null")
            return
        }
        this.serverUUID = serverUUID
        this.characterUUID2 = characterUUID

        mBleClient?.notify(currentDevice?.deviceMac,this.serverUUID,characterUUID2,object :BleNotifyResponse{
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                // The timestamp is refreshed for every frame on this channel, including auth and
                // DFU frames, before they are routed.
                BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis()
                // The first byte is masked to 0–255 so signed bytes compare correctly; for
                // example, byte -63 masked gives 193, which is 0xC1. Frames starting 0xC1, 0xC3 or
                // 0xC5 go to the auth handler, frames starting 0x0B go to the DFU parser as raw
                // bytes, and all others go to the general parser as hex. An empty array would fail
                // at value[0].
                if ((value[0].toInt() and 0xFF) in intArrayOf(0xC1, 0xC3, 0xC5)) { AuthFrameHandler.getInstance().handleFrame(value); return } else if ((value[0].toInt() and 0xFF) == 0xB) {
                    Logger.d("Forre targetF2 onNotify2  mac = ${currentDevice?.deviceMac} DFU数据传输ACK[设备 ->APP]")
                    ProtocalForreDeviceHelper.getInstance().analyticalDFUData(value, currentDevice, characterUUID2)
                    return
                }
                val hexValue = ByteUtil.byteToString(value)
                ProtocalForreDeviceHelper.getInstance().analyticalData(hexValue, currentDevice, characterUUID2!!)
            }

            override fun onResponse(code: Int) {
                Logger.d("Forre targetF2 onResponse  code = $code")
                // Devices that need authentication run the handshake before the MTU request
                if (currentDevice?.needAuth == true) {
                    // The listener is registered before authStart is sent, so the handshake
                    // replies reach onAuthListenerForre.
                    AuthFrameHandler.getInstance().setAuthListener(onAuthListenerForre)
                    Logger.d("开始鉴权")
                    AuthSessions.session.deviceMac = currentDevice?.deviceMac
                    // The session MAC and a reset state are set up before the first auth command,
                    // so each handshake begins clean.
                    AuthState.reset()
                    sendDataToF2List(SendCommands.commands.authStart, null)
                    return
                }
                Logger.d("Forre requestMtu 开始请求mtu")
                // Devices without authentication request the MTU as soon as the subscription
                // responds.
                mBleClient?.requestMtu(currentDevice?.deviceMac, BleTimings.normalMtuLen, mtuResponse)
            }
        })

    }

    override fun targetF3(serverUUID: UUID?, characterUUID: UUID?, indicate: Int) {
        if (currentDevice == null) {
            Logger.e("Forre targetF3 currentDevice is null")
            return
        }
        if (mBleClient == null) {
            Logger.e("Forre targetF3 mBleClient is null")
            return
        }
        this.serverUUID = serverUUID
        this.characterUUID3 = characterUUID

        // Each call replaces the delegate's body model with a fresh one: weight and impedance set
        // to zero, and the unit set to KG.
        val bodyBaseModel = PPBodyBaseModel()
        bodyBaseModel.deviceModel = currentDevice
        bodyBaseModel.userModel = userModel
        bodyBaseModel.impedance = 0
        bodyBaseModel.ppImpedance100EnCode = 0
        bodyBaseModel.weight = 0
        bodyBaseModel.unit = PPUnitType.Unit_KG
        this.bodyBaseModel = bodyBaseModel

        // Unlike F1 and F2, which always use notify, this channel passes the indicate flag through
        // notifyOrIndicate.
        notifyOrIndicate(currentDevice?.deviceMac,this.serverUUID,characterUUID3,indicate,object :BleNotifyResponse{
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                val hexValue = ByteUtil.byteToString(value)
                Logger.d("Forre targetF3 onNotify  mac = ${currentDevice?.deviceMac} value = ${ByteUtil.byteToString(value)}")
                ProtocalForreDeviceHelper.getInstance().analyticalData(hexValue, currentDevice, characterUUID3!!)
            }

            override fun onResponse(code: Int) {
                Logger.d("Forre targetF3 onResponse  code = $code")
            }

        })
    }
}
