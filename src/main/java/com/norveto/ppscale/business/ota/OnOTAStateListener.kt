/*
 * OTA progress states and errors, split into failure to prepare and failure during the update.
 */
package com.norveto.ppscale.business.ota

interface OnOTAStateListener {
    enum class OnOTAState { OTA_STATE_START, OTA_STATE_UPDATING, OTA_STATE_SUCCESS }

    enum class ErrorCode { OTA_ERROR_PREPARE_START_FAIL, OTA_ERROR_UPDATE_FAIL }

    fun onStateChange(state: OnOTAState?) {}

    fun onError(errorCode: ErrorCode?) {}
}
