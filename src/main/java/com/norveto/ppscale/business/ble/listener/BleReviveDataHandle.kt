package com.norveto.ppscale.business.ble.listener

/** Raw frames received from the scale, handed on as they come. */
interface BleReviveDataHandle {
    fun onReciveData(receiveData: ByteArray) {}

    fun onReciveDataHex(reciveData: String) {}
}
