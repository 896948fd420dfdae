package com.dornenex.ppbluetoothkit.protocol

/** Steps of the auth handshake that the connection acts on. */
interface AuthListener {
    fun onAuthKeyResult(success: Boolean)

    fun onAuthResult(success: Boolean)

    fun startAuthToken()
}
