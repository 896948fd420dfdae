/*
 * Delivers a coffee-scale reading with its device; the default body does nothing, so overriding is
 * optional.
 */
package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.PPDeviceModel
import com.norveto.ppscale.vo.PPCoffeeScaleDataModel

interface CoffeeScaleDataChangeListener {
    fun onCoffeeScaleDataReceived(data: PPCoffeeScaleDataModel?, deviceModel: PPDeviceModel?) {}
}
