/*
 * Function object that hands each send state to the callback on the main dispatcher by launching a
 * coroutine in SendStateHolder.scope.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.vo.PPScaleSendState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendResultPoster(
    private val callback: PPBleSendResultCallBack?
) : (PPScaleSendState) -> Unit {
    override fun invoke(state: PPScaleSendState) {
        // A null callback still launches a coroutine, which then does nothing.
        val task = SendResultTask(callback, state)
        SendStateHolder.scope.launch(Dispatchers.Main) {
            task.run()
        }
    }
}
