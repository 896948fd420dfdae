package com.norveto.ppscale.business.torre.listener

/** A yes/no reply of the scale (e.g. Morre's time sync). */
interface PPCommonInterface {
    fun onResult(result: Boolean?)
}
