package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** The send in progress: packets not yet acknowledged (head = in flight) and who hears the result. */
object SendStateHolder {
    @JvmField val scope = CoroutineScope(SupervisorJob())
    @JvmField var sendResultCallback: PPBleSendResultCallBack? = null
    @JvmField var sendListListener: SendListListener? = null
    @JvmField var sendList: MutableList<ByteArray> = ArrayList()

    /** Called after each acknowledged packet. */
    fun interface SendListListener {
        fun process(list: MutableList<ByteArray>)
    }
}
