package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.vo.PPScaleSendState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendStateLambda(
    private val callback: PPBleSendResultCallBack?
) : Function1<PPScaleSendState, Unit> {
    override fun invoke(state: PPScaleSendState) {
        val task = SendResultCoroutine(callback, state)
        SendStateHolder.scope.launch(Dispatchers.Main) {
            task.run()
        }
    }
}
