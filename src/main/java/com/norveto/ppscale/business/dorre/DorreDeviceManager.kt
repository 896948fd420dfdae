/*
 * Reuses the TorreDeviceManager flow for Dorre scales by binding the singleton DorreDelegate and
 * the Dorre protocol parser, then forwards the edit-state and weight-history calls to that
 * delegate.
 */
package com.norveto.ppscale.business.dorre

import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface
import com.norveto.ppscale.business.ble.listener.PPUserInfoInterface
import com.norveto.ppscale.business.torre.TorreDeviceManager

class DorreDeviceManager :TorreDeviceManager(){

    companion object {
        val instance: DorreDeviceManager
            get() {
                return sharedInstance
            }
        private val sharedInstance: DorreDeviceManager by lazy { DorreDeviceManager() }
    }

    init {
        initDelegate()
    }

    override fun initDelegate() {
        // Binds the shared delegate singleton, so this manager and any other holder of
        // DorreDelegate.instanceDorre act on the same connection state.
        delegate = DorreDelegate.instanceDorre
    }

    override fun getDeviceHelper(): ProtocolParser? {
        return ProtocalDorreDeviceHelper.getInstance()
    }

    val dorreDelegate :DorreDelegate
        get() = delegate as DorreDelegate

    /**
     * 获取 设备用户信息修改的状态 标识
     *
     * @param torreDeviceModeChangeInterface
     */
    fun getUserInfoEditState(torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?) {
        dorreDelegate.getUserInfoEditState(torreDeviceModeChangeInterface)
    }

    /**
     * 设置 设备用户信息修改
     *
     * @param torreDeviceModeChangeInterface
     */
    fun setUserInfoEditState(
        isEnter: Boolean,
         torreDeviceModeChangeInterface: PPTorreDeviceModeChangeInterface?
    ){
        dorreDelegate.setUserInfoEditState(isEnter,torreDeviceModeChangeInterface)
    }

    override fun syncUserSevenWeighInfo(userModel: PPUserModel?, ppUserInfoInterface: PPUserInfoInterface?) {
        // The callback is registered on the parser before the sync starts so replies during the
        // sync reach it.
        getDeviceHelper()?.setUserInfoInterfaceMethod(ppUserInfoInterface)
        dorreDelegate.syncUserSevenWeightStart(userModel)
    }
}
