/*
 * Passes the shared send list to its listener, then reports success. Each step is skipped when its
 * receiver is null.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.vo.PPScaleSendState

internal fun notifySendSuccess() {
    SendStateHolder.sendListListener?.process(SendStateHolder.sendList)
    SendStateHolder.sendResultCallback?.onResult(PPScaleSendState.PP_SEND_SUCCESS)
}
