package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.util.ByteUtil

/** Frames the app sends for the auth handshake (see AuthFrameHandler). */
object SendCommands {
    object commands {
        val authStart: List<ByteArray> get() = listOf(byteArrayOf(0xC0.toByte(), 0))
        val authKey: List<ByteArray> get() = authStart

        /** C2 <len> <device MAC, 6 bytes> <the scale's nonce>. */
        val authToken: List<ByteArray>
            get() {
                val mac = ByteUtil.hexToByte(AuthSessions.session.deviceMac.orEmpty().replace(":", ""))
                return listOf(byteArrayOf(0xC2.toByte(), (mac.size + AuthState.nonce.size).toByte()) + mac + AuthState.nonce)
            }
    }
}
