package com.norveto.ppscale.business.torre.listener

/** End of a DFU transfer: every packet acked, or stopped by a failure. */
interface OnDFUStateListener {
    fun onDfuSuccess() {}

    fun onDfuFail(errorType: String?) {}
}
