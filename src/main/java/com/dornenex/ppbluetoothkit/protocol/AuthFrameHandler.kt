package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.util.Logger

/**
 * Handshake: the app sends C0 00 (SendCommands.commands.authStart / authKey); the scale answers C1 <status> <nonce>:
 * 00 -> startAuthToken (the app sends C2 <len> <MAC> <nonce>), else refused. C3 <status> answers the token -> onAuthResult;
 * C5 <status> answers a key on its own -> onAuthKeyResult. Status 00 = accepted.
 */
class AuthFrameHandler private constructor() {
    private var listener: AuthListener? = null

    fun setAuthListener(listener: AuthListener?) {
        this.listener = listener
    }

    fun handleFrame(frame: ByteArray) {
        // A frame shorter than two bytes counts as refused, so a bare C1 ends the handshake as
        // failed.
        val ok = frame.size > 1 && frame[1].toInt() == 0
        Logger.d("auth frame ${String.format("%02X", frame[0])} ok = $ok")
        // Masked because Kotlin bytes are signed: without it C1 reads as -63 and matches no
        // branch.
        when (frame[0].toInt() and 0xFF) {
            0xC1 -> if (ok) {
                // The nonce is every byte after the status; a two-byte C1 leaves it empty.
                AuthState.nonce = frame.copyOfRange(2, frame.size)
                listener?.startAuthToken()
            } else listener?.onAuthResult(false)
            0xC3 -> listener?.onAuthResult(ok)
            0xC5 -> listener?.onAuthKeyResult(ok)
        }
    }

    companion object {
        private val sharedInstance by lazy { AuthFrameHandler() }

        @JvmStatic
        fun getInstance(): AuthFrameHandler = sharedInstance
    }
}
