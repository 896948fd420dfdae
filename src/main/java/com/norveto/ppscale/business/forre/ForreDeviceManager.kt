/*
 * Acts as the Forre scale manager, reusing TorreDeviceManager's flows while swapping in
 * ForreDelegate and the Forre protocol helper. The lazily created singleton calls initDelegate
 * when it is built, so later casts to ForreDelegate hold. startMeasure reports success at once
 * without sending anything. The DFU entry points attach the listener to the helper and then hand
 * the transfer to the delegate.
 */
package com.norveto.ppscale.business.forre

import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener
import com.norveto.ppscale.vo.PPScaleSendState

class ForreDeviceManager : TorreDeviceManager()  {

    init {
        initDelegate()
    }

    companion object {
        private val sharedInstance: ForreDeviceManager by lazy { ForreDeviceManager() }

        val instance: ForreDeviceManager
            get() = sharedInstance
    }
    public override  fun getDeviceHelper(): ProtocolParser? {
        return ProtocalForreDeviceHelper.getInstance()
    }
    fun getForreDelegate(): ForreDelegate {
        // The cast depends on initDelegate having set ForreDelegate; any other delegate set later
        // would make it throw.
        return getDelegate() as ForreDelegate
    }

    override fun initDelegate() {
        setDelegate(ForreDelegate.instanceForre)
    }
    override fun startMeasure(sendListener: PPBleSendResultCallBack?) {
        // No command is sent; callers are told at once that sending succeeded.
        sendListener?.onResult(PPScaleSendState.PP_SEND_SUCCESS);
    }
    /**
     * Forre升级
     */
    override  fun startDFU(path: String?, listener: OnDFUStateListener?) {
        // The listener is set on the helper first, then the delegate starts the upgrade with that
        // same listener.
        getDeviceHelper()?.torreDFUListener = listener
        getForreDelegate().startDFU(path, listener)
    }

    override  fun startSmartDFU(dfuPath: String?, wifiPath: String?, listener: OnDFUStateListener?) {
        getDeviceHelper()?.torreDFUListener = listener
        getForreDelegate().startSmartDFU(dfuPath, wifiPath, listener)
    }
}
