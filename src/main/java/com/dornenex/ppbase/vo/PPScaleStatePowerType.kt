/*
 * The power states a scale reports: on or off.
 */
package com.dornenex.ppbase.vo

enum class PPScaleStatePowerType {
    PP_SCALE_STATE_POWER_ON,
    PP_SCALE_STATE_POWER_OFF
}
