package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.bluetooth.library.BluetoothClient

/** The client the send manager writes through. */
object BleClientHolder {
    @JvmField var client: BluetoothClient? = null
}
