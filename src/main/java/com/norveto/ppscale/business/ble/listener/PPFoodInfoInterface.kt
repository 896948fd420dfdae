package com.norveto.ppscale.business.ble.listener

import com.norveto.ppscale.vo.PPKorreFoodInfo

/** Replies of the kitchen scale's food management. */
interface PPFoodInfoInterface {
    fun syncFoodInfoSuccess() {}

    fun syncFoodInfoFail() {}

    fun deleteFoodInfoSuccess() {}

    fun deleteFoodInfoFail() {}

    fun getFoodNumberList(foodInfoList: List<PPKorreFoodInfo>?) {}
}
