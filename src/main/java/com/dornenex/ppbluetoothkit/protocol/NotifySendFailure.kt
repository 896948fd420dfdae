/*
 * Reports a failed send to the shared result callback, if one is set.
 */
package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.vo.PPScaleSendState

internal fun notifySendFailure() {
    SendStateHolder.sendResultCallback?.onResult(PPScaleSendState.PP_SEND_FAIL)
}
