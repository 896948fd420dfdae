package com.norveto.ppscale.util

import com.dornenex.ppbase.vo.PPUnitType

/**
 * Unit codes on the wire. Body scales (Torre family, V4): 0 kg, 1 lb, 2 st, 3 jin.
 * Kitchen scales (Korre, Lorre, Morre): 0 g, 1 ml, 2 lb:oz, 3 oz. Unknown codes read as kg / g.
 */
object UnitUtil {
    private val torreUnits = listOf(PPUnitType.Unit_KG, PPUnitType.Unit_LB, PPUnitType.Unit_ST, PPUnitType.Unit_JIN)
    private val korreUnits = listOf(PPUnitType.PPUnitG, PPUnitType.PPUnitMLWater, PPUnitType.PPUnitLBOZ, PPUnitType.PPUnitOZ)

    @JvmStatic
    fun unitTorre2PPUnit(code: Int): PPUnitType = torreUnits.getOrElse(code) { PPUnitType.Unit_KG }

    @JvmStatic
    fun unitTorre2Int(unit: PPUnitType?): Int = torreUnits.indexOf(unit).coerceAtLeast(0)

    @JvmStatic
    fun unitKorre2PPUnit(code: Byte): PPUnitType = korreUnits.getOrElse(code.toInt()) { PPUnitType.PPUnitG }

    @JvmStatic
    fun ppKorreUnitToInt(unit: PPUnitType?): Int = korreUnits.indexOf(unit).coerceAtLeast(0)
}
