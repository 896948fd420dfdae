package com.dornenex.ppbluetoothkit.protocol

import com.norveto.ppscale.util.ByteUtil

/**
 * Wi-Fi and server frames a V4 scale is written, cut into 20-byte packets.
 */
object WifiCommandCodec {

    private const val PACKET_LEN = 20

    /**
     * SSID packets (0A) then password packets (0B): type, index (from 0), last index, chunk length, chunk (UTF-8), xor.
     * The scale acks each one in the same layout (ConfigWifiFrameParser).
     */
    fun codeBySSIDAndPassword1(ssid: String?, pwd: String?): List<ByteArray?> = code("0A", ssid) + code("0B", pwd)

    private fun code(type: String, text: String?): List<ByteArray?> {
        val chunks = (text ?: "").toByteArray().toList().chunked(PACKET_LEN - 5).ifEmpty { listOf(emptyList()) }
        return chunks.mapIndexed { i, chunk ->
            ByteUtil.getXor(ByteUtil.stringToBytes(type + hex(i) + hex(chunks.size - 1) + hex(chunk.size)) + chunk.toByteArray())
        }
    }

    /** Server domain: F800 command, as [buildCommand] lays it out. */
    fun codeByDomain(domain: String): List<ByteArray?> = splitPackets(buildCommand("F800", domain))

    /** Command (2 bytes), text length (1 byte), text (UTF-8). */
    fun buildCommand(cmd: String, text: String?): String {
        val textHex = ByteUtil.stringToHexString(text ?: "")
        return cmd + hex(textHex.length / 2) + textHex
    }

    fun splitPackets(hex: String): List<ByteArray?> = ByteUtil.subAccordToMTU(hex, PACKET_LEN)

    private fun hex(value: Int) = ByteUtil.longToHexAndSpecLen(value, 2)
}
