/*
 * Holds one food entry's name, identifiers, weight, image index and nutrient amounts as a mutable
 * record that Java serialization can write and read.
 */
package com.norveto.ppscale.vo

import java.io.Serializable

/**
 * Every property is a constructor var, so equals, hashCode, toString and copy cover all of them; a
 * no-argument call gives weight 100.0, imageIndex 255, every nutrient 0.0 and null name and ids,
 * and only vitaminB6G cannot hold null.
 */
data class PPKorreFoodInfo(
    var foodName: String? = null,
    var foodNo: Int? = null,
    var foodRemoteId: String? = null,
    var foodWeight: Double? = 100.0,
    var imageIndex: Int? = 0xFF,
    var calories: Double? = 0.0,
    var protein: Double? = 0.0,
    var totalFat: Double? = 0.0,
    var saturatedFat: Double? = 0.0,
    var transFat: Double? = 0.0,
    var totalCarbohydrates: Double? = 0.0,
    var dietaryFiber: Double? = 0.0,
    var sugars: Double? = 0.0,
    var cholesterol: Double? = 0.0,
    var sodium: Double? = 0.0,
    var calciumMg: Double? = 0.0,
    var vitaminAG: Double? = 0.0,
    var vitaminB1G: Double? = 0.0,
    var vitaminB2G: Double? = 0.0,
    var vitaminB6G: Double = 0.0,
    var vitaminB12G: Double? = 0.0,
    var vitaminCG: Double? = 0.0,
    var vitaminDG: Double? = 0.0,
    var vitaminEG: Double? = 0.0,
    var niacinMg: Double? = 0.0,
    var phosphorusMg: Double? = 0.0,
    var potassiumMg: Double? = 0.0,
    var magnesiumMg: Double? = 0.0,
    var ironMg: Double? = 0.0,
    var zincMg: Double? = 0.0,
    var seleniumMg: Double? = 0.0,
    var copperMg: Double? = 0.0,
    var manganeseMg: Double? = 0.0
) : Serializable
