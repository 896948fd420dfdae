/*
 * Holds one callback and one state and delivers the state when run.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.vo.PPScaleSendState

internal class SendResultTask(
    private val callback: PPBleSendResultCallBack?,
    private val state: PPScaleSendState
) {
    fun run() {
        // A null callback makes run a no-op.
        callback?.onResult(state)
    }
}
