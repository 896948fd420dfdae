package com.dornenex.ppbluetoothkit.protocol

/** The device being authenticated. */
object AuthSessions {
    @JvmField val session = Session()

    class Session {
        var deviceMac: String? = null
    }
}
