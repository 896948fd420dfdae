/*
 * States of zeroing a scale: still capturing zero, or done.
 */
package com.dornenex.ppbase.vo

enum class PPScaleStateCaptureZeroType {
    PP_SCALE_STATE_CAPTURE_ZERO_ING,
    PP_SCALE_STATE_CAPTURE_ZERO_SUCCESS
}
