package com.norveto.ppscale.vo

import com.dornenex.ppbase.vo.PPUnitType
import com.norveto.ppscale.business.morre.PPMorreState

/** One Morre coffee-mode frame; weights in g, flow rate in g/s, timer in s. */
data class PPCoffeeScaleDataModel(
    var currentMode: PPMorreState.PPCoffeeCurrentMode? = null,
    var coffeeStage: PPMorreState.PPCoffeeStage? = null,
    var coffeeStageSubMode: PPMorreState.PPCoffeeStageSubMode? = null,
    var weightStatus: PPMorreState.PPWeightStatus? = null,
    var timerStatus: PPMorreState.PPTimerStatus? = null,
    var plus: Boolean = true,
    var unit: PPUnitType? = null,
    var flowRate: Double = 0.0,
    var timerDuration: Int = 0,
    var coffeeWaterRatio: Double = 0.0,
    var brewRatio: Double = 0.0,
    var weight: Double = 0.0,
    var coffeeWeight: Double = 0.0,
    var totalWaterWeight: Double = 0.0,
    var coffeeLiquidWeight: Double = 0.0,
    var removedWeight: Double = 0.0,
    var cupWeight: Double = 0.0
)
