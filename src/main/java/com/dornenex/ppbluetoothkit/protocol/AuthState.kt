package com.dornenex.ppbluetoothkit.protocol

/** What the current handshake received: the scale's nonce from its C1 frame. */
object AuthState {
    @JvmField var nonce: ByteArray = ByteArray(0)

    @JvmStatic
    fun reset() {
        nonce = ByteArray(0)
    }
}
