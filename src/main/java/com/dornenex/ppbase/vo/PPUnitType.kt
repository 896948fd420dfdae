package com.dornenex.ppbase.vo

enum class PPUnitType {
    // body scales
    Unit_KG,
    Unit_LB,
    Unit_ST,
    Unit_JIN,
    // kitchen scales
    PPUnitG,
    PPUnitMLWater,
    PPUnitLBOZ,
    PPUnitOZ
}
