/*
 * Tells whether a measurement is still in progress or finished.
 */
package com.dornenex.ppbase.vo

enum class PPScaleStateMeasureResultType {
    PP_SCALE_STATE_MEASURE_RESULT_PROCESSING,
    PP_SCALE_STATE_MEASURE_RESULT_FINISH
}
