/*
 * Adapts the Torre device manager to Borre scales by installing the shared Borre delegate and the
 * Borre protocol parser. Operations that take a listener first register it on deviceHelper and
 * then forward the request to borreDelegate, so replies the parser decodes can reach the caller. A
 * single shared instance is exposed through the companion.
 */
package com.norveto.ppscale.business.borre

import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.ble.listener.PPUserInfoInterface
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener
import com.norveto.ppscale.vo.PPScaleSendState

/**
 * Borre 设备管理器
 *
 * - 使用 BorreDelegate 与 ProtocalBorreDeviceHelper
 */
class BorreDeviceManager : TorreDeviceManager() {

    init {
        // Runs at construction so that borreDelegate has the Borre delegate before any method uses
        // it; its cast fails if any other delegate type is set.
        initDelegate()
    }

    /** 返回 Borre 协议 Helper 单例 */
    override fun getDeviceHelper(): ProtocolParser? =
        ProtocalBorreDeviceHelper.getInstance()

    /** 以 BorreDelegate 类型访问当前 delegate；基类通过 [getDelegate] 访问 */
    val borreDelegate: BorreDelegate get() = getDelegate() as BorreDelegate

    override fun initDelegate() {
        // Every manager points at the same BorreDelegate.instanceBorre, which
        // ProtocalBorreDeviceHelper.getDelegate also reads.
        setDelegate(BorreDelegate.instanceBorre)
    }

    /** 获取 RGB 显示模式 */
    fun getRGBMode(modeChangeInterface: PPTorreDeviceModeChangeInterface) {
        borreDelegate.getRGBMode(modeChangeInterface)
    }

    override fun syncUserSevenWeighInfo(
        currentDeviceUserModel: PPUserModel?,
        userInfoDelegate: PPUserInfoInterface?,
    ) {
        deviceHelper?.setUserInfoInterfaceMethod(userInfoDelegate)
        // The listener is registered before the sync starts. If deviceHelper is null, registration
        // is skipped, but the sync still starts.
        borreDelegate.syncUserSevenWeightStart(currentDeviceUserModel)
    }

    fun setCommandTemp(temp: Int) {
        // Stored on the shared delegate, so every holder of BorreDelegate.instanceBorre sees the
        // value.
        borreDelegate.commandTemp = temp
    }

    override fun startDFU(
        path: String?,
        currentDFUDelegate: OnDFUStateListener?,
    ) {
        deviceHelper?.setTorreDFUListener(currentDFUDelegate)
        borreDelegate.startDFU(path, currentDFUDelegate)
    }

    override fun startSmartDFU(
        path: String?,
        version: String?,
        currentDFUDelegate: OnDFUStateListener?,
    ) {
        deviceHelper?.setTorreDFUListener(currentDFUDelegate)
        // Uses the same order as startDFU and also passes the target version through.
        borreDelegate.startSmartDFU(path, version, currentDFUDelegate)
    }

    override fun startMeasure(startBack: PPBleSendResultCallBack?) {
        // Sends nothing to the scale and reports success at once. A null callback makes this a
        // no-op.
        startBack?.onResult(PPScaleSendState.PP_SEND_SUCCESS)
    }

    companion object {
        /**
         * Built on first access by Kotlin's default synchronized lazy; construction also runs
         * initDelegate.
         */
        private val sharedInstance: BorreDeviceManager by lazy { BorreDeviceManager() }

        val instance: BorreDeviceManager get() = sharedInstance
    }
}
