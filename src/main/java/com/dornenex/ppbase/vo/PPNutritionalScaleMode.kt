/*
 * The two modes a nutritional scale reports: plain weight or food.
 */
package com.dornenex.ppbase.vo

enum class PPNutritionalScaleMode {
    PPNutritionalScaleModeWeight,
    PPNutritionalScaleModeFood
}
