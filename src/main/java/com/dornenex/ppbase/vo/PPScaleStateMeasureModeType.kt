/*
 * Tells whether the scale is measuring or in calibration mode.
 */
package com.dornenex.ppbase.vo

enum class PPScaleStateMeasureModeType {
    PP_SCALE_STATE_MEASURE_MODE,
    PP_SCALE_STATE_CALIBRATION_MODE
}
