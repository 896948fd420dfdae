package com.dornenex.ppbase.vo

/** State bits of a kitchen scale's live weight frame. */
class PPFoodScaleState {
    var captureZeroType: PPScaleStateCaptureZeroType? = null
    var measureModeType: PPScaleStateMeasureModeType? = null
    var weightType: PPScaleStateWeightType? = null
    var powerType: PPScaleStatePowerType? = null
    var measureResultType: PPScaleStateMeasureResultType? = null
    var scaleMode: PPNutritionalScaleMode? = null
}
