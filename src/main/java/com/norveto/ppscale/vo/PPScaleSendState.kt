/*
 * Outcome of a write, reported through PPBleSendResultCallBack.onResult.
 */
package com.norveto.ppscale.vo

enum class PPScaleSendState {
    PP_SEND_SUCCESS,
    PP_SEND_FAIL
}
