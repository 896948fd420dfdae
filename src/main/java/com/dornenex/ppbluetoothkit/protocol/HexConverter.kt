package com.dornenex.ppbluetoothkit.protocol

import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.util.ByteUtil

/**
 * Numbers to the little-endian hex fields of the frames.
 */
object HexConverter {

    /** [value] as [hexLen] hex characters, low byte first; [label] names the field in the log. */
    fun toLittleEndianHex(value: Int, hexLen: Int, label: String): String {
        val hex = ByteUtil.hexToLittleEndianMode(value, hexLen)
        Logger.d("HexConverter $label $value -> $hex")
        return hex
    }
}
