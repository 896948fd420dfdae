/*
 * Maps the integer codes for coffee mode, brew stage, stage sub-mode, flow-rate kind, timer status
 * and weight status to named enum constants. Each enum keeps its code in value. Its companion
 * fromValue scans the entries for that code and falls back to a fixed default instead of failing,
 * so callers always get a non-null constant.
 */
package com.norveto.ppscale.business.morre

/**
 * Holds no state of its own and only groups the enums under one name.
 */
class PPMorreState {
    /**
     * 咖啡模式枚举（currentMode）
     */
    enum class PPCoffeeCurrentMode(val value: Int) {
        POUR_OVER_1(0x00), POUR_OVER_2(0x01), ESPRESSO(0x02);

        companion object {
            fun fromValue(value: Int): PPCoffeeCurrentMode {
                // Any unmatched code, such as 0x03, yields POUR_OVER_1 rather than an error.
                return PPCoffeeCurrentMode.entries.find { it.value == value } ?: POUR_OVER_1
            }
        }
    }

    /**
     * 阶段模式（stageMode）
     */
    enum class PPCoffeeStage(val value: Int) {
        SET_RATIO(0x00),  //设置水粉比
        PLACE_POT(0x01),  //放好水壶
        PLACE_FILTER(0x02),  //放好滤纸杯
        ADD_COFFEE(0x03),  //放入咖啡粉
        WAIT_WATER(0x04),  //等待加水
        POURING(0x05),  //正在注水
        FINISHED(0x06),  //本次冲煮结束
        SHOW_RATIO(0x07);  //显示上一次水粉比

        companion object {
            fun fromValue(value: Int): PPCoffeeStage {
                // Codes above 0x07 map to SET_RATIO, so they cannot be told apart from a real
                // 0x00.
                return PPCoffeeStage.entries.find { it.value == value } ?: SET_RATIO
            }
        }
    }

    /**
     * 阶段子模式（stageSubMode）
     */
    enum class PPCoffeeStageSubMode(val value: Int) {
        IDLE(0x00),
        WAITING_FOR_PEELING(0x01);

        companion object {
            fun fromValue(value: Int): PPCoffeeStageSubMode {
                // Only 0x01 gives WAITING_FOR_PEELING, and every other code gives IDLE.
                return PPCoffeeStageSubMode.entries.find { it.value == value } ?: IDLE
            }
        }
    }

    /**
     * 流速类型（flowRateFlag）
     */
    enum class PPFlowRateFlag(val value: Int) {
        REAL_TIME(0x00),  // 实时流速
        AVERAGE(0x01);    // 平均流速

        companion object {
            fun fromValue(value: Int): PPFlowRateFlag {
                return PPFlowRateFlag.entries.find { it.value == value } ?: REAL_TIME
            }
        }
    }

    /**
     * 计时器状态（timerStatus）
     */
    enum class PPTimerStatus(val value: Int) {
        IDLE(0x00), // 待机（未计时）
        START(0x01),  //计时中
        PAUSED(0x02),  //计时暂停
        TIMEOUT(0x03);  //计时超时结束

        companion object {
            fun fromValue(value: Int): PPTimerStatus {
                // An unmatched code such as 0x04 reads as IDLE, not as a running timer.
                return PPTimerStatus.entries.find { it.value == value } ?: IDLE
            }
        }
    }

    /**
     * 重量状态（weightStatus）
     * 0x00: 实时上报称重重量
     * 0x01: 上报稳定后重量
     * 0x02: 上报重量可能超量程
     */
    enum class PPWeightStatus(val value: Int) {
        REAL_TIME(0x00),
        STABLE(0x01),
        OVERLOAD(0x02);

        companion object {
            fun fromValue(value: Int): PPWeightStatus {
                // An unmatched code such as 0x03 yields REAL_TIME, so it is never reported as
                // OVERLOAD.
                return PPWeightStatus.entries.find { it.value == value } ?: REAL_TIME
            }
        }
    }
}
