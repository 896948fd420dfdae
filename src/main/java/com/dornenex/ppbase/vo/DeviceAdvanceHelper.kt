/*
 * Reads feature flags and sizes from a model's AdvancedConfig, with fallbacks, so a null config
 * reads as unsupported or zero.
 */
package com.dornenex.ppbase.vo

object DeviceAdvanceHelper {
    /**
     * Only 2 means supported; 0, 1 or any other value reads as false.
     */
    private const val SUPPORTED = 2
    private const val DEFAULT_HISTORICAL_DAYS = 7

    @JvmStatic
    fun isSupportNickname(config: DeviceConfigVo.AdvancedConfig?): Boolean = config?.supportNickname == SUPPORTED

    @JvmStatic
    fun isSupportHistory(config: DeviceConfigVo.AdvancedConfig?): Boolean = config?.supportHistory == SUPPORTED

    /** Days of weights pushed to the scale; 7 when the config gives none. */
    @JvmStatic
    fun getHistoricalDays(config: DeviceConfigVo.AdvancedConfig?): Int =
        config?.historicalDays?.takeIf { it > 0 } ?: DEFAULT_HISTORICAL_DAYS

    /**
     * Canvas sizes fall back to 0 when the config is null.
     */
    @JvmStatic
    fun getTypeCanvasWidth(config: DeviceConfigVo.AdvancedConfig?): Int = config?.typeCanvasWidth ?: 0

    @JvmStatic
    fun getTypeCanvasHeight(config: DeviceConfigVo.AdvancedConfig?): Int = config?.typeCanvasHeight ?: 0
}
